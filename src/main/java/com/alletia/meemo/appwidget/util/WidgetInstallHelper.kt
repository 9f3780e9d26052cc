package com.alletia.meemo.appwidget.util

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.WidgetType
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.report.ReportUtil

/** The game's widget install requests: what was asked for, the reports, and the pin request to the launcher. */
object WidgetInstallHelper {
    private const val TAG = "WidgetInstallHelper"

    /** Keeps the requested type and scene, so the pin result can be reported against them. */
    fun recordInstallRequest(widgetType: WidgetType, scene: String) {
        updateInstallInfo(widgetType, scene)
        ReportUtil.reportEvent("ei", mapOf("name" to "widget_install_request", "type" to widgetType.ordinal.toString(), "scence" to scene))
    }

    fun updateInstallInfo(widgetType: WidgetType, scene: String) {
        MMKVUtil.encodeInt("widget_install_type", widgetType.ordinal)
        MMKVUtil.encodeString("widget_install_scene", scene)
    }

    fun reportDispatch(name: String, widgetType: Int) {
        ReportUtil.reportEvent("ei", mapOf("name" to name, "type" to widgetType.toString()))
    }

    fun reportDispatchWithExtra(name: String, widgetType: Int, extra: String) {
        ReportUtil.reportEvent("ei", mapOf("name" to name, "type" to widgetType.toString(), "extra" to extra))
    }

    /** Asks the launcher to pin a widget of [provider]; the provider hears back with [dartType] once it is placed. */
    fun requestPinWidget(context: Context, provider: Class<*>, dartType: Int): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val manager = AppWidgetManager.getInstance(context)
        if (!manager.isRequestPinAppWidgetSupported) {
            TLog.w(TAG, "launcher cannot pin widgets")
            return false
        }
        val callback = PendingIntent.getBroadcast(
            context, dartType,
            Intent(AppWidgetHelper.ACTION_WIDGET_PINNED).setClass(context, provider).putExtra("type", dartType),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val ok = manager.requestPinAppWidget(ComponentName(context, provider), null, callback)
        TLog.i(TAG, "requestPinWidget ${provider.simpleName} type:$dartType ok:$ok")
        return ok
    }
}
