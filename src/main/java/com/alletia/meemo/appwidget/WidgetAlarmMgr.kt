package com.alletia.meemo.appwidget

import com.alletia.meemo.utils.MMKVUtil

/** Times of the last successful data request of each widget instance. */
object WidgetAlarmMgr {
    private fun key(type: WidgetCommonType.WidgetInternalType, widgetId: Int) = "widget_suc_req_time_${type.name}_$widgetId"

    fun getLastSucReqTime(type: WidgetCommonType.WidgetInternalType, widgetId: Int): Long = MMKVUtil.decodeLong(key(type, widgetId))

    fun markSucReq(type: WidgetCommonType.WidgetInternalType, widgetId: Int) {
        MMKVUtil.encodeLong(key(type, widgetId), System.currentTimeMillis())
    }
}
