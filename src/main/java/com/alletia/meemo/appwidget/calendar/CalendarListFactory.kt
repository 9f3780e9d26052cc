/*
 * Supplies the rows of the widget's event list for one selected calendar cell. On creation and on
 * every data change the host signals, loadData reads the widget id and the selected cell id from
 * the intent the factory was built with, finds that cell in the cached reply, and keeps its events
 * together with the reply's stat cookie and default jump. It then blocks the calling thread for up
 * to four seconds while cover and reward images are fetched on a thread pool, and passes the
 * resulting preloadDone flag to the renderer with each row. getCount, getViewAt and getItemId all
 * read the same events list, which only loadData and onDestroy replace.
 */
package com.alletia.meemo.appwidget.calendar

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import com.alletia.avif.CloudInfinite
import com.alletia.avif.WidgetImageFailedScene
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.DimenRes
import com.alletia.meemo.appwidget.LayoutIds
import com.alletia.meemo.utils.ThreadPoolUtil

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 日历列表数据工厂：持有「当前选中 cell」的 events 列表。
 */
internal class CalendarListFactory(
    private val context: Context,
    private val intent: Intent
) : RemoteViewsService.RemoteViewsFactory {

    companion object {
        private const val TAG = "CalendarListFactory"
    }

    private var events: List<CalendarWidgetEvent> = emptyList()
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
    private var statCookie: String = ""
    private var defaultJump: String = ""
    /**
     * Set false at the start of each preload and true once the wait ends, whether or not every
     * image finished; also set true at once when there are no image URLs at all.
     */
    private var preloadDone: Boolean = false

    override fun onCreate() { loadData() }
    override fun onDataSetChanged() { loadData() }
    override fun onDestroy() { events = emptyList() }
    override fun getLoadingView(): RemoteViews? = null
    override fun getViewTypeCount(): Int = 1
    /**
     * Stable ids fit here because getItemId derives each id from the event's aid rather than from
     * its position.
     */
    override fun hasStableIds(): Boolean = true

    override fun getCount(): Int = events.size

    override fun getViewAt(position: Int): RemoteViews {
        // A position outside the list, for example one asked for after a reload shrank it, gets
        // the empty-item layout instead of throwing.
        if (position !in events.indices) return RemoteViews(context.packageName, LayoutIds.calendarEmptyItem)
        return CalendarWidgetRenderer.buildItemView(
            context, events[position], position, statCookie, defaultJump, preloadDone
        )
    }

    /**
     * Uses the hash of the event's aid as the row id, and falls back to the position itself when
     * no event exists at that position.
     */
    override fun getItemId(position: Int): Long = events.getOrNull(position)?.aid?.hashCode()?.toLong() ?: position.toLong()

    private fun loadData() {
        // The same intent is reread on every reload, so the cell shown stays the one chosen when
        // the factory was built; -1 is the default when the extra is absent.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // 按 cellId 在 reply.cells 中定位选中的 cell，再取其 events
        val cellId = intent.getLongExtra("selected_cell_id", -1L)
        val reply = ActivityWidgetReqService.readCachedReply()
        // Without a cached reply the events, cookie and jump are all reset, so nothing from an
        // earlier load is shown.
        if (reply == null) {
            TLog.w(TAG, "no cached reply, empty list. id=$appWidgetId cellId=$cellId")
            events = emptyList()
            statCookie = ""
            defaultJump = ""
            return
        }
        statCookie = reply.statCookie
        defaultJump = reply.config?.defaultJump.orEmpty()
        // If several cells share an id the first one wins; a null cells list behaves like a cell
        // that is not found.
        val selectedCell = reply.cells?.firstOrNull { it.id == cellId }
        // 选中的 cell 不在缓存中时为空列表
        events = selectedCell?.let { reply.eventsOf(it) } ?: run {
            TLog.w(TAG, "cellId=$cellId not in current window, fallback empty")
            emptyList()
        }
        TLog.i(TAG, "loadData id=$appWidgetId cellId=$cellId size=${events.size}")

        // 预加载封面与奖励图
        preloadImages()
    }

    /**
     * 通过 CloudInfinite.syncGetBitmapV2 预加载所有封面/奖励图，最多等待 4 秒。
     */
    private fun preloadImages() {
        preloadDone = false
        // The flag picks the square reward-icon size over the cover width and height when the task
        // runs.
        val urls = mutableListOf<Pair<String, Boolean>>()  // url to isReward
        events.forEach { ev ->
            if (ev.bgImg.isNotEmpty()) urls.add(ev.bgImg to false)
            if (ev.rewardIcon.isNotEmpty()) urls.add(ev.rewardIcon to true)
        }
        // No images to fetch, so the method returns before touching the thread pool or creating a
        // latch.
        if (urls.isEmpty()) {
            preloadDone = true
            return
        }

        // 预加载尺寸按像素计算
        val iconSize = context.resources.getDimensionPixelSize(DimenRes.rewardIconSize)
        val coverWidthPx = context.resources.getDimensionPixelSize(DimenRes.coverWidth)
        val coverHeightPx = context.resources.getDimensionPixelSize(DimenRes.coverHeight)

        val startMs = System.currentTimeMillis()
        // One count per URL; each task counts down in finally, so a failed or throwing load still
        // releases the wait.
        val latch = CountDownLatch(urls.size)
        urls.forEach { (url, isReward) ->
            ThreadPoolUtil.execute {
                try {
                    val targetW = if (isReward) iconSize else coverWidthPx
                    val targetH = if (isReward) iconSize else coverHeightPx
                    CloudInfinite.syncGetBitmapV2(
                        context,
                        url,
                        targetW,
                        targetH,
                        false,
                        WidgetImageFailedScene.NOT_SET,
                        null,
                        3000,
                        isReward
                    )
                } catch (e: Throwable) {
                    TLog.w(TAG, "preload failed url=$url ${e.message}")
                } finally {
                    latch.countDown()
                }
            }
        }
        // 最多等待 4 秒，不等全部完成
        try {
            // Returns false on timeout; tasks still running go on in the pool after this returns,
            // and latch.count in the log shows how many are left.
            val completed = latch.await(4000L, TimeUnit.MILLISECONDS)
            TLog.i(TAG, "preload done all=$completed remain=${latch.count} count=${urls.size} cost=${System.currentTimeMillis() - startMs}ms")
        } catch (e: InterruptedException) {
            TLog.w(TAG, "preload interrupted")
            // Restores the interrupt flag that await cleared, so code further up can still see it.
            Thread.currentThread().interrupt()
        }
        preloadDone = true
    }
}
