package com.alletia.meemo.appwidget.pk

import com.alletia.meemo.utils.MMKVUtil

/** What each PK widget instance follows, as set in [PkConfigActivity]: the PK widget type's name first. */
object PkInfoReqService {
    private fun key(appWidgetId: Int) = "pk_player_info_$appWidgetId"

    fun savePKPlayerInfo(appWidgetId: Int, info: List<String>) {
        MMKVUtil.encodeString(key(appWidgetId), info.joinToString(","))
    }

    /** null when the widget was never set up. */
    fun getPKPlayerInfo(appWidgetId: Int): List<String>? = MMKVUtil.decodeString(key(appWidgetId)).ifEmpty { null }?.split(",")
}
