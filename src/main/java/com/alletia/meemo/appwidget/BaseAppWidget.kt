package com.alletia.meemo.appwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.alletia.common.log.TLog
import com.alletia.flutter.utils.AuthUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.report.ReportUtil

/**
 * A widget over server data [T]. An update draws the kept answer at once (loading) and asks for
 * fresh data ([onSystemUpdateReq]); when the data service has kept the answer it sends
 * ACTION_WIDGET_DATA and the widget draws again. ACTION_WIDGET_REFRESH for this widget kind fetches
 * again. Without a signed-in user the no-auth view is drawn.
 */
abstract class BaseAppWidget<T> : AppWidgetProvider() {
    var context: Context? = null

    abstract fun getWidgetInternalType(): WidgetCommonType.WidgetInternalType
    abstract fun getWidgetType(): WidgetCommonType.WidgetType
    abstract fun getWidgetTypeStr(): String
    abstract fun onSystemUpdateReq(id: Int)
    abstract fun getCacheRsp(id: Int): String
    /** The fresh [content], else the kept answer. */
    open fun fallbackDefaultContent(content: String?, id: Int, from: String?): String? =
        if (!content.isNullOrEmpty()) content else getCacheRsp(id).ifEmpty { content }
    abstract fun deserializeReply(json: String?): T?
    abstract fun getRemoteViews(context: Context, isNoAuth: Boolean, id: Int, reply: T?, loading: Boolean, from: String?): RemoteViews
    abstract fun onBindRemoteViewEvent(hasReply: Boolean, loading: Boolean, remoteViews: RemoteViews, context: Context, id: Int, isNoAuth: Boolean, from: String?)

    override fun onReceive(context: Context, intent: Intent?) {
        this.context = context.applicationContext
        if (intent == null) return
        super.onReceive(context, intent)
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getIntExtra("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID))
        when (intent.action) {
            AppWidgetHelper.ACTION_WIDGET_DATA -> if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                WidgetAlarmMgr.markSucReq(getWidgetInternalType(), id)
                draw(context, id, intent.getStringExtra("from"), false)
            }
            AppWidgetHelper.ACTION_WIDGET_REFRESH -> {
                if (intent.getIntExtra("widget_type_ordinal", -1) != getWidgetInternalType().ordinal) return
                val ids = if (id != AppWidgetManager.INVALID_APPWIDGET_ID) intArrayOf(id)
                    else AppWidgetManager.getInstance(context).getAppWidgetIds(android.content.ComponentName(context, javaClass))
                ids.forEach { draw(context, it, intent.getStringExtra("from"), true); onSystemUpdateReq(it) }
            }
            AppWidgetHelper.ACTION_WIDGET_PINNED -> ReportUtil.reportEvent(
                "ei", mapOf("name" to "widget_pinned", "type" to intent.getIntExtra("type", -1).toString(), "from" to getWidgetTypeStr())
            )
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        this.context = context.applicationContext
        for (id in appWidgetIds) {
            draw(context, id, "update_widget_data", true)
            onSystemUpdateReq(id)
        }
    }

    /** Draws widget [id] from the kept answer; [loading] while fresh data is on its way. */
    fun draw(context: Context, id: Int, from: String?, loading: Boolean) {
        try {
            val user = UserMgr.getInstance()
            if (user.openid.isEmpty()) AuthUtil.getSnsInfo()?.let { user.init(it) }
            val noAuth = user.openid.isEmpty()
            val reply = deserializeReply(fallbackDefaultContent(null, id, from))
            val views = getRemoteViews(context, noAuth, id, reply, loading, from)
            onBindRemoteViewEvent(reply != null, loading, views, context, id, noAuth, from)
            AppWidgetManager.getInstance(context).updateAppWidget(id, views)
        } catch (t: Throwable) {
            TLog.e("BaseAppWidget", "${getWidgetTypeStr()} draw failed id=$id", t)
        }
    }
}
