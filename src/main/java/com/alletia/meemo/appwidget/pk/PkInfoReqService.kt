package com.alletia.meemo.appwidget.pk

import a9.CacheStore
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import com.alletia.meemo.appwidget.BaseWidgetService
import com.alletia.meemo.appwidget.WidgetSwitch
import com.alletia.meemo.appwidget.WidgetType
import com.alletia.meemo.appwidget.base.BaseWidgetINetCallback
import com.alletia.meemo.appwidget.base.BaseWidgetReply
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.net.CoreNet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * What each PK widget instance follows, as set in [PkConfigActivity]: the PK widget type's name first.
 * Its data: requests "widget/pk" for that type and keeps the answer per user and widget.
 */
class PkInfoReqService : BaseWidgetService() {
    companion object {
        private fun key(appWidgetId: Int) = "pk_player_info_$appWidgetId"
        private fun rspKey(index: Int) = "key_rsp_${WidgetType.TYPE_PK}_${UserMgr.getInstance().uid}_$index"
        private fun md5Key(index: Int) = "key_rsp_md5_${WidgetType.TYPE_PK}_${UserMgr.getInstance().uid}_$index"

        fun savePKPlayerInfo(appWidgetId: Int, info: List<String>) {
            MMKVUtil.encodeString(key(appWidgetId), info.joinToString(","))
        }

        /** null when the widget was never set up. */
        fun getPKPlayerInfo(appWidgetId: Int): List<String>? = MMKVUtil.decodeString(key(appWidgetId)).ifEmpty { null }?.split(",")

        /** The PK widget type widget [appWidgetId] follows; a popularity PK until it is set up. */
        fun getPkWidgetType(appWidgetId: Int): PK.PKWidgetType =
            PK.PKWidgetType.valueOf(getPKPlayerInfo(appWidgetId)?.get(0) ?: PK.PKWidgetType.FOR_POPULARITY_PK.name)

        fun readCachedRsp(index: Int): String = CacheStore.getCache(rspKey(index))
    }

    override fun sendRequest(context: Context, syncLatch: CountDownLatch, reqFrom: String, index: Int, callback: Callback?, widgetType: WidgetType) {
        val md5 = if (readCachedRsp(index).isEmpty()) "" else CacheStore.getString(md5Key(index), "")
        val params = mapOf("pkWidgetType" to getPkWidgetType(index).name)
        CoreNet.get().request(
            "widget/pk",
            if (WidgetSwitch.isWidgetMd5Enable) params + ("md5" to md5) else params,
            ReplyCallback(context, syncLatch, reqFrom, callback, widgetType, index, md5, mNeedDispatchCallBack, mCallbackReqId),
            true
        )
    }

    override fun loadCachedResponse(index: Int): String = readCachedRsp(index)

    override fun getWidgetType(): WidgetType = WidgetType.TYPE_PK

    override fun isWidgetAdded(context: Context): Boolean =
        AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, MeemoPkWidget::class.java)).isNotEmpty()

    class ReplyCallback(
        context: Context, syncLatch: CountDownLatch, reqFrom: String, callback: Callback?, widgetType: WidgetType,
        index: Int, rspMd5: String, requestStatus: AtomicBoolean, reqId: AtomicInteger
    ) : BaseWidgetINetCallback<PK.PKWidgetReply>(context, syncLatch, reqFrom, callback, widgetType, index, rspMd5, requestStatus, reqId) {
        override fun saveResponse(index: Int, rsp: String) = CacheStore.putString(rspKey(index), rsp)

        override fun saveMd5(index: Int, reply: BaseWidgetReply?) = CacheStore.putString(md5Key(index), reply?.md5 ?: "")

        override fun readCachedResponse(widgetType: WidgetType, index: Int): String = readCachedRsp(index)
    }
}
