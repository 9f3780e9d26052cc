package com.alletia.meemo.appwidget.commercial

import a9.CacheStore
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import com.alletia.meemo.appwidget.BaseWidgetService
import com.alletia.meemo.appwidget.WidgetSwitch
import com.alletia.meemo.appwidget.WidgetType
import com.alletia.meemo.appwidget.base.BaseWidgetINetCallback
import com.alletia.meemo.appwidget.base.BaseWidgetReply
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.net.CoreNet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** Data of the commercial (campaign) widget: requests "widget/commercial" and keeps the answer per user. */
class CommercialReqService : BaseWidgetService() {
    companion object {
        private fun rspKey() = "key_rsp_${WidgetType.TYPE_COMMERCIAL}_${UserMgr.getInstance().uid}"
        private fun md5Key() = "key_rsp_md5_${WidgetType.TYPE_COMMERCIAL}_${UserMgr.getInstance().uid}"

        fun readCachedRsp(): String = CacheStore.getCache(rspKey())
    }

    override fun sendRequest(context: Context, syncLatch: CountDownLatch, reqFrom: String, index: Int, callback: Callback?, widgetType: WidgetType) {
        val md5 = if (readCachedRsp().isEmpty()) "" else CacheStore.getString(md5Key(), "")
        CoreNet.get().request(
            "widget/commercial",
            if (WidgetSwitch.isWidgetMd5Enable) mapOf("md5" to md5) else emptyMap(),
            ReplyCallback(context, syncLatch, reqFrom, callback, widgetType, index, md5, mNeedDispatchCallBack, mCallbackReqId),
            true
        )
    }

    override fun loadCachedResponse(index: Int): String = readCachedRsp()

    override fun getWidgetType(): WidgetType = WidgetType.TYPE_COMMERCIAL

    override fun isWidgetAdded(context: Context): Boolean =
        AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, MeemoCommercialWidget::class.java)).isNotEmpty()

    class ReplyCallback(
        context: Context, syncLatch: CountDownLatch, reqFrom: String, callback: Callback?, widgetType: WidgetType,
        index: Int, rspMd5: String, requestStatus: AtomicBoolean, reqId: AtomicInteger
    ) : BaseWidgetINetCallback<CommercialReply>(context, syncLatch, reqFrom, callback, widgetType, index, rspMd5, requestStatus, reqId) {
        override fun saveResponse(index: Int, rsp: String) = CacheStore.putString(rspKey(), rsp)

        override fun saveMd5(index: Int, reply: BaseWidgetReply?) = CacheStore.putString(md5Key(), reply?.md5 ?: "")

        override fun readCachedResponse(widgetType: WidgetType, index: Int): String = readCachedRsp()
    }
}
