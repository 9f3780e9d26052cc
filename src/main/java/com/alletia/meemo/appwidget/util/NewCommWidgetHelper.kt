package com.alletia.meemo.appwidget.util

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.RemoteViews
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.IdRes
import com.alletia.meemo.appwidget.LayoutIds
import com.alletia.meemo.appwidget.WidgetCommonType

/** The widgets' empty states and their clicks. */
object NewCommWidgetHelper {
    /** The signed-out view of a widget. */
    fun noAuthViews(context: Context, appWidgetId: Int, type: WidgetCommonType.WidgetInternalType): RemoteViews {
        val views = RemoteViews(context.packageName, LayoutIds.widgetNoAuth)
        views.setViewVisibility(IdRes.noAuthContainer, View.VISIBLE)
        bindExceptionStateRefreshEvent(context, appWidgetId, views, false, true, type)
        return views
    }

    /**
     * Signed out: a tap opens the game to sign in. Offline ([prepared]): a tap asks the widget to
     * fetch again.
     */
    fun bindExceptionStateRefreshEvent(
        context: Context,
        appWidgetId: Int,
        views: RemoteViews,
        prepared: Boolean,
        noAuth: Boolean,
        type: WidgetCommonType.WidgetInternalType
    ) {
        if (noAuth) {
            views.setOnClickPendingIntent(IdRes.noAuthContainer, AppWidgetHelper.getOpenIntent(context, appWidgetId + 404000, null, false))
            return
        }
        if (!prepared) return
        val refresh = AppWidgetHelper.getRefreshIntent(context, type)
            .putExtra("from", "manual")
            .putExtra("widgetId", appWidgetId)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        views.setOnClickPendingIntent(
            IdRes.exceptionStateContainer,
            PendingIntent.getBroadcast(context, appWidgetId + 405000, refresh, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        )
    }
}
