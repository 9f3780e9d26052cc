package com.alletia.meemo.appwidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.ThreadPoolUtil
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Fetches one widget kind's data from the community server and keeps the answer; when it is kept,
 * the widget's provider is told to draw it (ACTION_WIDGET_DATA).
 */
abstract class BaseWidgetService {
    /** Whether answers are still handed to the widget; the request id marks the newest request. */
    val mNeedDispatchCallBack = AtomicBoolean(true)
    val mCallbackReqId = AtomicInteger()

    interface Callback {
        fun onResult(index: Int, success: Boolean, from: String)
    }

    abstract fun sendRequest(context: Context, syncLatch: CountDownLatch, reqFrom: String, index: Int, callback: Callback?, widgetType: WidgetType)

    abstract fun loadCachedResponse(index: Int): String

    abstract fun getWidgetType(): WidgetType

    abstract fun isWidgetAdded(context: Context): Boolean

    /** Fetches off the main thread for widget [appWidgetId]; waits up to 15 s for the answer. */
    fun refreshDataAsync(context: Context, appWidgetId: Int, from: String, extras: Bundle) {
        val app = context.applicationContext
        mCallbackReqId.incrementAndGet()
        ThreadPoolUtil.execute {
            val latch = CountDownLatch(1)
            sendRequest(app, latch, from, appWidgetId, object : Callback {
                override fun onResult(index: Int, success: Boolean, from: String) {
                    TLog.d("BaseWidgetService", "${getWidgetType()} data for $index success:$success from:$from")
                    if (!success) return
                    app.sendBroadcast(Intent(AppWidgetHelper.ACTION_WIDGET_DATA)
                        .setClass(app, AppWidgetHelper.getWidgetClass(getWidgetType().ordinal))
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, index)
                        .putExtra("from", from))
                }
            }, getWidgetType())
            if (!latch.await(15, TimeUnit.SECONDS)) TLog.w("BaseWidgetService", "${getWidgetType()} request timed out")
        }
    }
}
