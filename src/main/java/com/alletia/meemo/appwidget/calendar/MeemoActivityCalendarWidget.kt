/*
 * Provider for the activity calendar widget that answers host callbacks and installs the
 * RemoteViews built by CalendarWidgetRenderer. Fresh data is requested through
 * ActivityWidgetReqService.refreshDataAsync, while day taps, back-to-today and size changes redraw
 * locally from the single cached response that getCacheRsp returns for every widget id. Per-widget
 * selection lives in CellSelector; the broadcast handler updates it, and then rerenderFromCache
 * rebuilds the views and notifies the event list so the collection's factory reloads. Removing the
 * last instance clears the shared cache and the background cache, while each individual delete
 * clears only that widget's selection and background token.
 */
package com.alletia.meemo.appwidget.calendar

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews

import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.BaseAppWidget
import com.alletia.meemo.appwidget.IdRes
import com.alletia.meemo.appwidget.LayoutIds
import com.alletia.meemo.appwidget.WidgetCommonType
import com.alletia.meemo.appwidget.util.NewCommWidgetHelper
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.report.ReportUtil

import calendarutil.CellSelector

/**
 * 活动日历小部件：处理宿主回调与 RemoteViews 装配；数据由 [ActivityWidgetReqService] 提供，
 * 视图由 [CalendarWidgetRenderer] 构建。
 */
class MeemoActivityCalendarWidget : BaseAppWidget<CalendarWidgetReply>() {

    companion object {
        private const val TAG = "MeemoActivityCalendarWidget"
    }

    override fun getWidgetInternalType(): WidgetCommonType.WidgetInternalType =
        WidgetCommonType.WidgetInternalType.TYPE_ACTIVITY

    override fun getWidgetType(): WidgetCommonType.WidgetType = WidgetCommonType.WidgetType.TYPE_ACTIVITY

    override fun getWidgetTypeStr(): String = "calendar"

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // 最后一个实例被删：清缓存
        ActivityWidgetReqService.clearCache()
        // 释放背景图缓存
        CalendarWidgetRenderer.clearCachedBg()
    }

    override fun onReceive(context: Context, intent: Intent?) {
        super.onReceive(context, intent)
        // A null intent, or one without an action, stops here after super has handled it; only the
        // two calendar actions go further.
        val action = intent?.action ?: return
        if (action != "com.alletia.meemo.calendar.select_day" && action != "com.alletia.meemo.calendar.back_to_today") return

        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // Both actions act on one specific widget, so a broadcast without a valid id is ignored.
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) return

        when (action) {
            "com.alletia.meemo.calendar.select_day" -> {
                val index = intent.getIntExtra("day_index", -1)
                val cellId = intent.getLongExtra("cell_id", -1L)
                // A missing day_index (-1) drops the tap, but a missing cell_id is still passed on
                // as -1.
                if (index < 0) return
                TLog.i(TAG, "SELECT_DAY id=$id index=$index cellId=$cellId")
                // The selection is stored before the shared rerender at the end of this method
                // runs.
                CellSelector.setSelectedIndex(id, index, cellId)
                reportViewEvent("select_day", index, cellId)
            }
            "com.alletia.meemo.calendar.back_to_today" -> {
                TLog.i(TAG, "BACK_TO_TODAY id=$id")
                CellSelector.clearSelectedIndex(id)
                // 缓存为空时改为发起刷新，不在本地重绘
                if (getCacheRsp(id).isEmpty()) {
                    TLog.i(TAG, "empty cache, trigger refresh instead id=$id")
                    // Returning here skips both the report and the rerender; the rerender would
                    // have done nothing anyway, because an empty cache string ends up as a reply
                    // with no cells.
                    ActivityWidgetReqService().refreshDataAsync(context, id, "update_widget_data", Bundle.EMPTY)
                    return
                }
                reportViewEvent("back_to_today", -1, -1L)
            }
        }

        // Reached by select_day, and by back_to_today only when the cache is not empty.
        rerenderFromCache(context, id)
    }

    /**
     * 点击事件上报（name=view_activity）：desc 为选中的天序号（回今天为 -1），extra 为 cell_id。
     */
    private fun reportViewEvent(from: String, desc: Int, cellId: Long) {
        // All values are sent as strings; for example, choosing day index 3 of cell 42 sends desc
        // "3" and extra "42".
        ReportUtil.reportEvent("ei", hashMapOf(
            "name" to "view_activity",
            "from" to from,
            "desc" to desc.toString(),
            "extra" to cellId.toString()
        ))
    }

    /** 系统刷新请求：异步拉取数据 */
    override fun onSystemUpdateReq(id: Int) {
        // Without a context there is nothing to refresh with, so the request is dropped.
        val context = this.context ?: return
        ActivityWidgetReqService().refreshDataAsync(context, id, "update_widget_data", Bundle.EMPTY)
    }

    /**
     * 用缓存数据在本地重绘；缓存中没有 cells 时保留当前视图。
     */
    private fun rerenderFromCache(context: Context, id: Int) {
        runCatching {
            val cacheStr = getCacheRsp(id)
            // An empty cache string becomes null, which deserializeReply returns as null without
            // calling Gson.
            val reply = deserializeReply(cacheStr.ifEmpty { null })
            if (reply?.cells.isNullOrEmpty()) {
                TLog.w(TAG, "rerender skipped: no cached cells id=$id (keep current views so the widget stays clickable)")
                // Because runCatching is inline, this return leaves rerenderFromCache itself, and
                // the failure handler does not run.
                return
            }
            val views = CalendarWidgetRenderer.buildView(context, id, reply, false)
            AppWidgetManager.getInstance(context).updateAppWidget(id, views)
            // Pushes the new frame first, then tells the host that the event list's data changed,
            // so its factory reloads the events for the current selection.
            AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(id, IdRes.eventList)
        }.onFailure { e ->
            TLog.e(TAG, "rerenderFromCache failed id=$id", e)
        }
    }

    // ==================== cache ====================

    override fun getCacheRsp(id: Int): String =
        ActivityWidgetReqService.readCachedRsp()

    /**
     * Server content wins when present; otherwise the shared cached response is used, and with no
     * cache the original null or empty content is returned unchanged.
     */
    override fun fallbackDefaultContent(content: String?, id: Int, from: String?): String? {
        if (!content.isNullOrEmpty()) return content
        val cacheStr = getCacheRsp(id)
        if (cacheStr.isEmpty()) return content
        // Logged only when the user environment is 0.
        if (UserMgr.getInstance().env == 0) TLog.d(TAG, "${getWidgetTypeStr()} use cached reply for $id len:${cacheStr.length}")
        return cacheStr
    }

    /**
     * Any parse error, including malformed JSON, is logged and turned into null, so callers treat
     * it like a missing reply.
     */
    override fun deserializeReply(json: String?): CalendarWidgetReply? {
        if (json == null) return null
        return try {
            Gson().fromJson(json, CalendarWidgetReply::class.java)
        } catch (e: Throwable) {
            TLog.e(TAG, "deserializeReply failed", e)
            null
        }
    }

    // ==================== RemoteViews 装配（统一入口） ====================

    override fun getRemoteViews(
        context: Context,
        isNoAuth: Boolean,
        id: Int,
        reply: CalendarWidgetReply?,
        loading: Boolean,
        from: String?
    ): RemoteViews {
        TLog.d(TAG, "getRemoteViews id=$id noAuth=$isNoAuth loading=$loading from=$from cells=${reply?.cells?.size ?: 0}")

        // 未登录 / 断网空态
        if (isNoAuth) return buildStateViews(context, id, prepared = false, noAuth = true)
        val disconnected = AppWidgetHelper.isNetworkDisConnected(context)
        // The offline page appears only when nothing is loading and there is no reply; a reply
        // that is already present is still rendered while offline.
        if (!loading && disconnected && reply == null) {
            return buildStateViews(context, id, prepared = true, noAuth = false)
        }

        // Unlike the state pages, this path also notifies the event list so its rows reload.
        val views = CalendarWidgetRenderer.buildView(context, id, reply, loading)
        AppWidgetManager.getInstance(context).updateAppWidget(id, views)
        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(id, IdRes.eventList)
        return views
    }

    /**
     * Left empty; within this class, only buildStateViews binds events, through
     * NewCommWidgetHelper.
     */
    override fun onBindRemoteViewEvent(
        hasReply: Boolean,
        loading: Boolean,
        remoteViews: RemoteViews,
        context: Context,
        id: Int,
        isNoAuth: Boolean,
        from: String?
    ) {
    }

    /* 未登录 / 断网等异常状态页：显示对应状态视图并绑定刷新事件 */
    private fun buildStateViews(context: Context, id: Int, prepared: Boolean, noAuth: Boolean): RemoteViews {
        // noAuth picks both the layout and the container to show, while prepared is only passed on
        // to the refresh binding.
        val layout = if (noAuth) LayoutIds.widgetNoAuth else LayoutIds.widgetExceptionState
        val loadingVisibilityId = if (noAuth) IdRes.noAuthContainer else IdRes.exceptionStateContainer
        val views = RemoteViews(context.packageName, layout)
        views.setViewVisibility(loadingVisibilityId, View.VISIBLE)
        NewCommWidgetHelper.bindExceptionStateRefreshEvent(
            context, id, views, prepared, noAuth, WidgetCommonType.WidgetInternalType.TYPE_ACTIVITY
        )
        AppWidgetManager.getInstance(context).updateAppWidget(id, views)
        return views
    }

    /**
     * options 变化：记录尺寸，并用缓存数据在本地重绘。
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        id: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, manager, id, newOptions)
        // -1 marks a size the host did not supply; the sizes are only logged, and the redraw uses
        // cached data rather than a network fetch.
        val minW = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1)
        val maxW = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, -1)
        val minH = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1)
        val maxH = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, -1)
        TLog.i(TAG, "SIZE_PROBE id=$id minW=${minW}dp maxW=${maxW}dp minH=${minH}dp maxH=${maxH}dp")
        rerenderFromCache(context, id)
    }

    /** 实例被删：清选中态与背景缓存 */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Clears only per-instance state; the shared response cache stays until onDisabled runs.
        appWidgetIds.forEach { widgetId ->
            CellSelector.clearSelectedIndex(widgetId)
            CalendarWidgetRenderer.removeBgToken(widgetId)
        }
    }
}
