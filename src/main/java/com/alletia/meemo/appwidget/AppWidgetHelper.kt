package com.alletia.meemo.appwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.calendar.MeemoActivityCalendarWidget
import com.alletia.meemo.appwidget.commercial.MeemoCommercialWidget
import com.alletia.meemo.appwidget.friend.MeemoFriendWidget
import com.alletia.meemo.appwidget.pk.MeemoPkWidget
import com.alletia.meemo.appwidget.util.WidgetInstallHelper
import com.google.gson.Gson

/**
 * What the widgets share: their provider classes, the game-opening and refresh intents, jump links,
 * and the widget types as the Dart side numbers them (the widget ordinal plus one).
 */
object AppWidgetHelper {
    private const val TAG = "AppWidgetHelper"
    const val ACTION_WIDGET_DATA = "com.alletia.meemo.appwidget.data"
    const val ACTION_WIDGET_REFRESH = "com.alletia.meemo.appwidget.refresh"
    const val ACTION_WIDGET_PINNED = "com.alletia.meemo.appwidget.pinned"

    /** Asks every widget of the app to update itself. */
    fun launchTriggerWidgetRefresh(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        for (type in WidgetType.entries.map { getWidgetClass(it.ordinal) }.distinct()) {
            val ids = manager.getAppWidgetIds(ComponentName(context, type))
            if (ids.isEmpty()) continue
            TLog.d(TAG, "launchTriggerWidgetRefresh ${type.simpleName} ids:${ids.size}")
            context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, type)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        }
    }

    /** Opens the game (its launch activity) on [uri]; [mutable] lets a list item fill in the link. */
    fun getOpenIntent(context: Context, requestCode: Int, uri: Any?, mutable: Boolean): PendingIntent? {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        when (uri) {
            is Uri -> intent.data = uri
            is String -> if (uri.isNotEmpty()) intent.data = Uri.parse(uri)
        }
        val mutability = if (mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE
            else if (mutable) 0 else PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or mutability)
    }

    fun bindOnOnClick(context: Context, views: RemoteViews, viewId: Int, requestCode: Int, uri: Uri?) {
        views.setOnClickPendingIntent(viewId, getOpenIntent(context, requestCode, uri, false))
    }

    /**
     * The link a widget opens: [appUrl] with the report parameters added (those it lacks), the
     * stat cookie, and [extraParam] as JSON in "extra". null for a blank link.
     */
    fun getFinalJumpUri(
        appUrl: String,
        dispatchJumpType: String?,
        extraParam: Map<String, String>?,
        urlReportParams: Map<String, String>? = null
    ): Uri? {
        if (appUrl.isBlank()) return null
        val uri = Uri.parse(appUrl)
        if (uri.isOpaque) return uri
        val builder = uri.buildUpon()
        urlReportParams?.forEach { (k, v) -> if (uri.getQueryParameter(k) == null) builder.appendQueryParameter(k, v) }
        if (!dispatchJumpType.isNullOrEmpty()) builder.appendQueryParameter("stat_cookie", dispatchJumpType)
        if (!extraParam.isNullOrEmpty()) builder.appendQueryParameter("extra", Gson().toJson(extraParam))
        return builder.build()
    }

    fun isNetworkDisConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return true
        return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** A broadcast that makes the widgets of [type] fetch their data again (extras name the widget). */
    fun getRefreshIntent(context: Context, type: WidgetCommonType.WidgetInternalType): Intent =
        Intent(ACTION_WIDGET_REFRESH).setPackage(context.packageName).putExtra("widget_type_ordinal", type.ordinal)

    fun isFriendWidgetAdded(context: Context): Boolean =
        AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, MeemoFriendWidget::class.java)).isNotEmpty()

    fun getDartAppType(widgetOrdinal: Int): Int = widgetOrdinal + 1

    fun getWidgetTypeFromDartType(dartType: Int): Int = dartType - 1

    /** The small friend widget is pinned as the friend widget where the launcher cannot size it (remote "small_widget_enable"). */
    fun convertWidgetTypeIfNeed(dartType: Int): Int {
        val small = getDartAppType(WidgetType.TYPE_FRIEND_SMALL.ordinal)
        val enabled = com.alletia.meemo.utils.config.PBConfigMgr.getInstance().getBoolean("small_widget_enable", true)
        return if (dartType == small && !enabled) getDartAppType(WidgetType.TYPE_FRIEND.ordinal) else dartType
    }

    /** The provider class of a widget type. */
    fun getWidgetClass(widgetOrdinal: Int): Class<*> = when (WidgetType.entries.getOrNull(widgetOrdinal)) {
        WidgetType.TYPE_ACTIVITY -> MeemoActivityCalendarWidget::class.java
        WidgetType.TYPE_COMMERCIAL -> MeemoCommercialWidget::class.java
        WidgetType.TYPE_PK -> MeemoPkWidget::class.java
        else -> MeemoFriendWidget::class.java
    }

    /** A bit per widget type (1 shl ordinal) with at least one instance on the home screen. */
    fun getInstalledWidgetTypes(context: Context): Int {
        val manager = AppWidgetManager.getInstance(context)
        var bits = 0
        for (type in WidgetType.entries) {
            if (manager.getAppWidgetIds(ComponentName(context, getWidgetClass(type.ordinal))).isNotEmpty()) bits = bits or (1 shl type.ordinal)
        }
        return bits
    }

    /** Asks the launcher to pin the widget the Dart side names. */
    fun installWidgetFromDartType(context: Context, dartType: Int) {
        val ordinal = getWidgetTypeFromDartType(dartType)
        WidgetInstallHelper.requestPinWidget(context, getWidgetClass(ordinal), convertWidgetTypeIfNeed(dartType))
    }
}
