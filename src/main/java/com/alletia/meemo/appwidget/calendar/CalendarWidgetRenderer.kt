/*
 * Builds the RemoteViews for a month-calendar home-screen widget and for each row of its event
 * list. buildView binds the background, the header, the legend and the top bar. It then either
 * blanks the grid when there are no cells, or binds every cell, picks a day through CellSelector
 * and attaches a list adapter service for that day. buildItemView renders one event row: it
 * fetches cover and reward images synchronously, sets a status label and adds a fill-in intent
 * that is merged with the list's pending-intent template. A single-entry background bitmap cache
 * and per-widget request tokens are shared across all widgets, so a download that finishes after a
 * newer request only refreshes the cache.
 */
package com.alletia.meemo.appwidget.calendar

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.text.TextPaint
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.alletia.avif.CloudInfinite
import com.alletia.avif.WidgetImageFailedScene
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.ColorRes
import com.alletia.meemo.appwidget.DimenRes
import com.alletia.meemo.appwidget.DrawableRes
import com.alletia.meemo.appwidget.IdRes
import com.alletia.meemo.appwidget.LayoutIds
import com.alletia.meemo.appwidget.StringRes
import com.alletia.meemo.appwidget.util.ColorUtil
import com.alletia.meemo.utils.UrlParamHelper
import color.ColorMath
import calendarutil.CalendarDates
import calendarutil.CellSelector
import java.util.concurrent.ConcurrentHashMap

object CalendarWidgetRenderer {

    /**
     * Matches "from=" right after "?" or "&". hasFromParam uses it as a text fallback when URI
     * parsing yields no from value.
     */
    private val FROM_PARAM_REGEX = Regex("[?&]from=")
    private val statusColorDefault = ColorRes.statusDefault
    private val statusColorAlt = ColorRes.statusAlt
    private val selectedColor = ColorRes.selected
    private val todayColor = ColorRes.today

    /**
     * Parallel arrays indexed by grid position. bindCells and resetCells loop over cellBgIds.size
     * and index the text and badge arrays with the same index, so those arrays must be at least as
     * long.
     */
    private val cellBgIds = IdRes.cellBgs
    private val cellTextIds = IdRes.cellTexts

    private val cellBadgeIds = IdRes.cellBadges
    private val cellBadgeAltIds = IdRes.cellBadgeAlts

    /**
     * Seven weekday header views, filled at indices 0 through 6 by bindHeaderAndLegend.
     */
    private val headerTextIds = intArrayOf(
        IdRes.headerLabel1,
        IdRes.headerLabel2,
        IdRes.headerLabel3,
        IdRes.headerLabel4,
        IdRes.headerLabel5,
        IdRes.headerLabel6,
        IdRes.headerLabel7
    )

    @Volatile
    private var cachedBg: Pair<String, Bitmap>? = null
    /**
     * Maps a widget id to the nanoTime token of its most recent remote background request.
     * BgLoadCallback compares against this value to decide whether its bitmap is still wanted.
     */
    private val bgTokens = ConcurrentHashMap<Int, Long>()

    /**
     * After this call the next loadBackground with a remote URL downloads again instead of reusing
     * the bitmap.
     */
    fun clearCachedBg() {
        cachedBg = null
    }

    /**
     * Once the token is gone, a pending callback for this widget reads null, which never equals
     * its token, so its bitmap is not applied.
     */
    fun removeBgToken(appWidgetId: Int) {
        bgTokens.remove(appWidgetId)
    }

    /**
     * Carries the label text and the drawable used as the label background when the event has no
     * parseable descBgColor.
     */
    data class StatusStyle(
        val text: String,
        val bgRes: Int
    )

    /**
     * Binds the background and the header first, so empty or null replies still show them. Only a
     * non-empty cell list leads to day selection and a list adapter.
     */
    fun buildView(
        context: Context,
        appWidgetId: Int,
        reply: CalendarWidgetReply?,
        isLoading: Boolean
    ): RemoteViews {
        /**
         * A null reply or null cells both become an empty list and take the early-return branch.
         */
        val cells = reply?.cells.orEmpty()
        val views = RemoteViews(context.packageName, LayoutIds.calendarLayout)

        loadBackground(context, views, appWidgetId, reply)
        bindHeaderAndLegend(context, views, reply)

        if (cells.isEmpty()) {
            TLog.i(
                "",
                "build with empty cells, loading=$isLoading" +
                        "$appWidgetId"
            )
            // Passing a null cell makes the top bar fall back to today.
            bindTopBar(context, views, appWidgetId, null)
            resetCells(context, views, appWidgetId, isLoading)
            return views
        }

        /**
         * If CellSelector returns an index outside the list, getOrNull yields null: no cell is
         * highlighted and no list adapter is bound.
         */
        val selectedIndex = CellSelector.selectIndex(appWidgetId, cells)
        val selectedCell = cells.getOrNull(selectedIndex)
        bindTopBar(context, views, appWidgetId, selectedCell)
        /**
         * reply cannot be null at this point, because cells came from it and are non-empty.
         */
        bindCells(context, views, appWidgetId, reply!!, cells, selectedIndex)
        selectedCell?.let { bindListAdapter(context, views, appWidgetId, it) }
        return views
    }

    /**
     * Renders one list row. When preloaded is true, image fetches get a 1000 ms timeout instead of
     * 3000 ms, and the flag is also passed as isAllow.
     */
    fun buildItemView(
        context: Context,
        event: CalendarWidgetEvent,
        position: Int,
        source: String?,
        fallbackPage: String?,
        preloaded: Boolean
    ): RemoteViews {
        val views = RemoteViews(context.packageName, LayoutIds.itemLayout)

        views.setTextViewText(IdRes.titleText, event.name)

        bindCover(context, views, event, preloaded)
        bindRewardIcon(context, views, event, preloaded)

        // The same label text is shown here and measured by bindDescLabel to size the custom label
        // bitmap.
        val labelStyle = resolveStatusStyle(context, event)
        views.setTextViewText(IdRes.labelText, labelStyle.text)
        bindDescLabel(context, views, event, labelStyle)

        // These extras and data are merged into the template set by bindItemClickTemplate. When
        // buildJumpUri returns null, no data is set on the fill-in.
        val fillInIntent = Intent().apply {
            val assembledUri = buildJumpUri(event, source, fallbackPage)
            if (assembledUri != null) {
                data = assembledUri
            }
            putExtra("item_position", position)
            putExtra("item_title", event.name)
            putExtra("", event.aid)
        }
        views.setOnClickFillInIntent(IdRes.itemRoot, fillInIntent)
        return views
    }

    /**
     * Points the event list at CalendarListWidgetService for the selected day and installs the row
     * click template.
     */
    private fun bindListAdapter(
        context: Context,
        views: RemoteViews,
        appWidgetId: Int,
        selectedCell: CalendarWidgetCell
    ) {
        val serviceIntent = Intent(context, CalendarListWidgetService::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            putExtra("selected_cell_id", selectedCell.id)
            // A data URI unique to each widget/day pair makes intents for different days compare
            // as unequal, so the platform does not reuse the adapter of another day.
            data = Uri.parse("$appWidgetId/${selectedCell.id}")
        }

        views.setRemoteAdapter(IdRes.eventList, serviceIntent)
        views.setEmptyView(IdRes.eventList, IdRes.emptyView)
        bindItemClickTemplate(context, views, appWidgetId)
    }

    /**
     * Uses one of three paths: the local drawable when there is no URL, the cached bitmap when the
     * URL matches, or an asynchronous download tagged with a fresh token.
     */
    private fun loadBackground(
        context: Context,
        views: RemoteViews,
        appWidgetId: Int,
        reply: CalendarWidgetReply?
    ) {
        val bgUrl = reply?.config?.bigBackground.orEmpty()
        if (bgUrl.isEmpty()) {
            TLog.d("", "use local bg id=$appWidgetId hasUrl=${bgUrl.isNotEmpty()}")
            views.setImageViewResource(
                IdRes.bgImage,
                DrawableRes.defaultCalendarBg
            )
            // Dropping the token makes any earlier download still in flight for this widget
            // discard its result instead of overwriting the local drawable.
            bgTokens.remove(appWidgetId)
            return
        }

        // Only the most recent request for this widget may apply its downloaded bitmap.
        val token = System.nanoTime()
        // The token is recorded before the cache check, so even a cache hit supersedes older
        // pending downloads for this widget.
        bgTokens[appWidgetId] = token
        // The same size is passed as the download width and, in the callback, as the second
        // argument of getRoundedCornerBitmap.
        val bgSize = context.resources.getDimensionPixelSize(DimenRes.bgSize)

        // Reading the volatile field once keeps the URL comparison and the bitmap use on the same
        // pair.
        val cache = cachedBg
        if (cache != null && cache.first == bgUrl) {
            TLog.d("", "bg memory cache hit id=$appWidgetId url=${cache.first}")
            views.setImageViewBitmap(IdRes.bgImage, cache.second)
            return
        }

        TLog.d("", "async download calendar bg id=$appWidgetId url=$bgUrl")
        CloudInfinite.downloadBgAsync(
            context = context,
            url = bgUrl,
            views = views,
            width = bgSize,
            viewId = IdRes.bgImage,
            widgetId = appWidgetId,
            scene = WidgetImageFailedScene.CALENDAR_BG,
            callback = BgLoadCallback(bgUrl, bgSize, appWidgetId, token)
        )
    }

    /**
     * Captures the URL, size, widget id and token at request time, so each download is judged
     * against the state it was started for.
     */
    private class BgLoadCallback(
        private val url: String,
        private val bgSize: Int,
        private val appWidgetId: Int,
        private val token: Long
    ) : CloudInfinite.BgLoadListener {
        override fun onLoaded(bitmap: Bitmap): Boolean {
            val rounded = CloudInfinite.getRoundedCornerBitmap(bitmap, bgSize)
            // The cache is updated even for a stale result, so a later build with the same URL
            // hits the cache.
            cachedBg = url to rounded
            val latestToken = bgTokens[appWidgetId]
            // Example: request A stores token 100, then request B stores 200. A's callback sees
            // latest 200 ≠ 100 and returns false, while B's returns true.
            val shouldApply = latestToken == token
            if (!shouldApply) {
                TLog.d(
                    "",
                    "drop stale calendar bg id=$appWidgetId token=$token latest=$latestToken"
                )
            }
            return shouldApply
        }

        /**
         * A failure only logs. The cache and the token stay unchanged.
         */
        override fun onLoadFailed() {
            TLog.w(
                "",
                "calendar bg load failed id=$appWidgetId url=$url"
            )
        }
    }

    /**
     * Sets the month title, the weekday headers and the two legend labels from meta, with local
     * fallbacks when meta is missing.
     */
    private fun bindHeaderAndLegend(context: Context, views: RemoteViews, reply: CalendarWidgetReply?) {
        val meta = reply?.meta
        val month = resolveMonth(meta)
        views.setTextViewText(IdRes.monthTitle, CalendarDates.monthName(context, month))

        val headerList = meta?.tableHeader.orEmpty()
        val fallbackHeaders = CalendarDates.weekdayHeaders(context)
        // Each header falls back per index. Example: tableHeader ["Mon", ""] uses "Mon" at 0 and
        // the fallback entries for indices 1 through 6.
        repeat(7) { index ->
            val header = headerList.getOrNull(index)
                ?.takeIf(String::isNotBlank)
                ?: fallbackHeaders.getOrNull(index).orEmpty()
            views.setTextViewText(headerTextIds[index], header)
        }

        val legendList = meta?.legend.orEmpty()
        // Only the first legend entry with a matching status is used. If none matches, the label
        // is set to an empty string.
        val newLegend = legendList.firstOrNull { it.status == CalendarWidgetEventStatus.EVENT_STATUS_NEW_TODAY }
        views.setTextViewText(IdRes.legendNew, newLegend?.name.orEmpty())

        val endingLegend = legendList.firstOrNull { it.status == CalendarWidgetEventStatus.EVENT_STATUS_ENDING }
        views.setTextViewText(IdRes.legendEnding, endingLegend?.name.orEmpty())
    }

    /**
     * Walks every grid slot. Cells past the grid size are ignored, and slots past the cell list
     * are blanked.
     */
    private fun bindCells(
        context: Context,
        views: RemoteViews,
        appWidgetId: Int,
        reply: CalendarWidgetReply,
        cells: List<CalendarWidgetCell>,
        selectedIndex: Int
    ) {
        val month = resolveMonth(reply.meta)
        repeat(cellBgIds.size) { index ->
            val layoutId = cellBgIds[index]
            val textId = cellTextIds[index]
            val cell = cells.getOrNull(index)

            // A missing cell clears its background to 0. An invalid cell below keeps the normal
            // background but loses its text, badges and click.
            if (cell == null) {
                views.setTextViewText(textId, "")
                views.setInt(layoutId, "setBackgroundResource", 0)
                views.setViewVisibility(cellBadgeIds[index], View.GONE)
                views.setViewVisibility(cellBadgeAltIds[index], View.GONE)
                views.setOnClickPendingIntent(layoutId, null)
                return@repeat
            }

            if (!cell.isValid()) {
                views.setTextViewText(textId, "")
                views.setViewVisibility(cellBadgeIds[index], View.GONE)
                views.setViewVisibility(cellBadgeAltIds[index], View.GONE)
                views.setOnClickPendingIntent(layoutId, null)
                views.setInt(layoutId, "setBackgroundResource", DrawableRes.cellNormal)
                return@repeat
            }

            views.setTextViewText(textId, cell.desc)

            // This selection is positional and separate from the cell's own isSelected field,
            // which only affects text color.
            val isSelected = index == selectedIndex
            views.setInt(
                layoutId,
                "setBackgroundResource",
                if (isSelected) DrawableRes.cellSelected else DrawableRes.cellNormal
            )

            // Precedence: a positional selection gets the selected color. A cell whose isSelected
            // field is true gets the status color and ignores descColor. Otherwise descColor is
            // used if it parses, with the status color as the fallback.
            val textColor = when {
                isSelected -> ContextCompat.getColor(context, selectedColor)
                cell.isSelected -> resolveStatusColor(context, cell, month)
                else -> parseColorOrNull(cell.descColor) ?: resolveStatusColor(context, cell, month)
            }
            views.setTextColor(textId, textColor)

            bindCountBadges(context, views, index, cell)

            val clickIntent = Intent(context, MeemoActivityCalendarWidget::class.java).apply {
                action = "com.alletia.meemo.calendar.select_day"
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                putExtra("day_index", index)
                putExtra("cell_id", cell.id)
                // Data keyed on widget and index keeps each cell's intent distinct alongside its
                // request code.
                data = Uri.parse("$appWidgetId/$index")
            }
            // Request code example: index 3 on widget 15 gives 3*1000 + 200000 + 15 = 203015.
            views.setOnClickPendingIntent(
                layoutId,
                createBroadcast(context, index * 1000 + 200000 + appWidgetId, clickIntent)
            )
        }
    }

    /**
     * The two badges differ only in background drawable and counted status. Both use todayColor
     * for their text.
     */
    private fun bindCountBadges(
        context: Context,
        views: RemoteViews,
        index: Int,
        cell: CalendarWidgetCell
    ) {
        val badgeId = cellBadgeIds[index]

        val newCount = cell.countOf(CalendarWidgetEventStatus.EVENT_STATUS_NEW_TODAY)
        setCountBadge(
            context = context,
            views = views,
            viewId = badgeId,
            count = newCount,
            bgRes = DrawableRes.countBadgeDefault,
            textColorRes = todayColor
        )

        val endingCount = cell.countOf(CalendarWidgetEventStatus.EVENT_STATUS_ENDING)
        setCountBadge(
            context = context,
            views = views,
            viewId = cellBadgeAltIds[index],
            count = endingCount,
            bgRes = DrawableRes.countBadgeAlt,
            textColorRes = todayColor
        )
    }

    /**
     * A count of zero or less hides the badge. Otherwise it shows the number with the given
     * background and text color.
     */
    private fun setCountBadge(
        context: Context,
        views: RemoteViews,
        viewId: Int,
        count: Int,
        bgRes: Int,
        textColorRes: Int
    ) {
        if (count <= 0) {
            views.setViewVisibility(viewId, View.GONE)
            return
        }
        views.setViewVisibility(viewId, View.VISIBLE)
        views.setTextViewText(viewId, count.toString())
        views.setInt(viewId, "setBackgroundResource", bgRes)
        views.setTextColor(viewId, ContextCompat.getColor(context, textColorRes))
    }

    /**
     * Blanks every cell and disables its click. The row click template is bound only when not
     * loading.
     */
    private fun resetCells(context: Context, views: RemoteViews, appWidgetId: Int, isLoading: Boolean) {
        repeat(cellBgIds.size) { index ->
            views.setTextViewText(cellTextIds[index], "")
            views.setInt(cellBgIds[index], "setBackgroundResource", 0)
            views.setViewVisibility(cellBadgeIds[index], View.GONE)
            views.setViewVisibility(cellBadgeAltIds[index], View.GONE)
            views.setOnClickPendingIntent(cellBgIds[index], null)
        }
        views.setEmptyView(IdRes.eventList, IdRes.emptyView)
        if (!isLoading) {
            bindItemClickTemplate(context, views, appWidgetId)
        }
    }

    /**
     * Request code 403000 + widget id. If AppWidgetHelper returns null, no template is set and the
     * error is logged.
     */
    private fun bindItemClickTemplate(context: Context, views: RemoteViews, appWidgetId: Int) {
        val openIntent = AppWidgetHelper.getOpenIntent(context, appWidgetId + 403000, null, true)
        if (openIntent == null) {
            Log.e("", "bindItemClickTemplate failed: no launch intent for ${context.packageName}")
            return
        }
        views.setPendingIntentTemplate(IdRes.eventList, openIntent)
    }

    /**
     * Titles come from the selected cell's id, or today's id when there is no cell. The back
     * button always broadcasts back_to_today with request code 402000 + widget id.
     */
    private fun bindTopBar(context: Context, views: RemoteViews, appWidgetId: Int, selectedCell: CalendarWidgetCell?) {
        val dayId = selectedCell?.id ?: CalendarDates.todayId()
        views.setTextViewText(IdRes.backTitle, CalendarDates.title(context, dayId))
        views.setTextViewText(IdRes.backSubtitle, CalendarDates.subtitle(context, dayId))

        val backIntent = Intent(context, MeemoActivityCalendarWidget::class.java).apply {
            action = "com.alletia.meemo.calendar.back_to_today"
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            data = Uri.parse("$appWidgetId")
        }
        views.setOnClickPendingIntent(
            IdRes.backButton,
            createBroadcast(context, appWidgetId + 402000, backIntent)
        )
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
     * FLAG_IMMUTABLE prevents senders from filling in the intent.
     */
    private fun createBroadcast(context: Context, requestCode: Int, intent: Intent): PendingIntent {
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Blocks on a bitmap fetch sized to the cover dimensions. On an empty URL or a failed fetch
     * the cover view is left untouched.
     */
    private fun bindCover(
        context: Context,
        views: RemoteViews,
        event: CalendarWidgetEvent,
        preloaded: Boolean
    ) {
        if (event.bgImg.isEmpty()) {
            TLog.d("", "${event.aid}")
            return
        }
        val coverWidth = context.resources.getDimensionPixelSize(DimenRes.coverWidth)
        val coverHeight = context.resources.getDimensionPixelSize(DimenRes.coverHeight)
        val radius = context.resources.getDimensionPixelSize(DimenRes.coverCorner)
        val bitmap = CloudInfinite.syncGetBitmapV2(
            context = context,
            url = event.bgImg,
            sizeX = coverWidth,
            sizeY = coverHeight,
            isAllow = preloaded,
            failedScene = WidgetImageFailedScene.NOT_SET,
            null,
            timeout = if (preloaded) 1000 else 3000,
        )
        if (bitmap == null) {
            TLog.w("", "cover load failed aid=${event.aid} url=${event.bgImg}")
            return
        }
        // The cover is rounded with the coverCorner radius before it is set.
        views.setImageViewBitmap(IdRes.coverImage, CloudInfinite.getRoundedCornerBitmap(bitmap, radius))
    }

    /**
     * Works like bindCover but with a square icon size, no rounding and useUrlQuery set.
     */
    private fun bindRewardIcon(
        context: Context,
        views: RemoteViews,
        event: CalendarWidgetEvent,
        preloaded: Boolean
    ) {
        if (event.rewardIcon.isEmpty()) return
        val iconSize = context.resources.getDimensionPixelSize(DimenRes.rewardSize)
        val bitmap = CloudInfinite.syncGetBitmapV2(
            context = context,
            url = event.rewardIcon,
            sizeX = iconSize,
            sizeY = iconSize,
            isAllow = preloaded,
            failedScene = WidgetImageFailedScene.NOT_SET,
            null,
            timeout = if (preloaded) 1000 else 3000,
            useUrlQuery = true
        )
        if (bitmap == null) {
            TLog.w("", "reward icon load failed aid=${event.aid} url=${event.rewardIcon}")
            return
        }
        views.setImageViewBitmap(IdRes.rewardImage, bitmap)
    }

    /**
     * When descBgColor parses, draws a label bitmap sized to the text and picks a contrasting text
     * color. Otherwise the StatusStyle drawable is used and the text color is left as is.
     */
    private fun bindDescLabel(
        context: Context,
        views: RemoteViews,
        event: CalendarWidgetEvent,
        labelStyle: StatusStyle
    ) {
        val bgColor = ColorUtil.parseColor(event.descBgColor)
        if (bgColor == null) {
            views.setImageViewResource(IdRes.labelImage, labelStyle.bgRes)
            return
        }

        val res = context.resources
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = res.getDimensionPixelSize(DimenRes.labelTextSize).toFloat()
        }
        val metrics = textPaint.fontMetrics

        val paddingV = res.getDimensionPixelSize(DimenRes.labelPaddingV)
        val paddingH = res.getDimensionPixelSize(DimenRes.labelPaddingH)
        // Example: ascent −20 and descent 5 give 25, and with paddingV 4 the height is 33. Text
        // measuring 50.3 rounds up to 51, and with paddingH 8 the natural width is 67. A minWidth
        // of 80 makes the final width 80.
        val height = (metrics.descent - metrics.ascent).let { kotlin.math.ceil(it).toInt() } + paddingV * 2
        val naturalWidth = kotlin.math.ceil(textPaint.measureText(labelStyle.text)).toInt() + paddingH * 2
        val minWidth = res.getDimensionPixelSize(DimenRes.labelMinWidth)
        val width = kotlin.math.max(minWidth, naturalWidth)

        val bitmap = ColorUtil.createCornerLabelBitmap(
            width,
            height,
            bgColor,
            res.getDimensionPixelSize(DimenRes.labelRadius),
            res.getDimensionPixelSize(DimenRes.labelOffset)
        )
        views.setImageViewBitmap(IdRes.labelImage, bitmap)

        // A background luminance above 0.45 selects ColorRes.textLight; 0.45 or below selects
        // ColorRes.textDark.
        val textColor = if (ColorMath.luminance(bgColor) > 0.45) {
            ContextCompat.getColor(context, ColorRes.textLight)
        } else {
            ContextCompat.getColor(context, ColorRes.textDark)
        }
        views.setTextColor(IdRes.labelText, textColor)
    }

    /**
     * Uses the event's landingPage, or fallbackPage when that is empty. Returns null only when
     * both are empty, in which case the row's fill-in carries no data.
     */
    private fun buildJumpUri(event: CalendarWidgetEvent, source: String?, fallbackPage: String?): Uri? {
        val targetPage = event.landingPage.ifEmpty { fallbackPage.orEmpty() }
        if (targetPage.isEmpty()) {
            Log.w("", "itemJumpUri: empty landingPage aid=${event.aid}, will open game home")
            return null
        }
        val extra = mapOf(
            "scene" to "calendar_activity",
            "type" to "2",
            "" to event.aid
        )
        val urlReportParams = mutableMapOf(
            "scene" to "calendar_activity",
            "type" to "2",
        )
        // "from" is added only when the target URL does not already carry one.
        if (!hasFromParam(targetPage)) {
            urlReportParams["from"] = "app_widget"
        }
        return AppWidgetHelper.getFinalJumpUri(
            appUrl = targetPage,
            dispatchJumpType = source,
            extraParam = extra,
            urlReportParams = urlReportParams
        )
    }

    /**
     * Example: "page?a=1&from=x" returns true, from either the parsed query or the regex. Parsing
     * exceptions are swallowed by runCatching.
     */
    private fun hasFromParam(url: String): Boolean {
        val uriFrom = runCatching { UrlParamHelper.parseUri(url)?.getQueryParameter("from") }.getOrNull()
        if (!uriFrom.isNullOrEmpty()) {
            return true
        }
        return FROM_PARAM_REGEX.containsMatchIn(url)
    }

    /**
     * A non-empty event desc overrides the default status string. The drawable depends only on
     * status, with any unknown status mapped to the "other" style.
     */
    fun resolveStatusStyle(context: Context, event: CalendarWidgetEvent): StatusStyle {
        return when (event.status) {
            CalendarWidgetEventStatus.EVENT_STATUS_NEW_TODAY -> StatusStyle(
                event.desc.ifEmpty { context.getString(StringRes.statusNewToday) },
                DrawableRes.newStyle
            )

            CalendarWidgetEventStatus.EVENT_STATUS_ENDING -> StatusStyle(
                event.desc.ifEmpty {
                    context.getString(StringRes.statusEnding)
                },
                DrawableRes.endingStyle
            )

            else -> StatusStyle(
                event.desc.ifEmpty { context.getString(StringRes.statusOther) },
                DrawableRes.otherStyle
            )
        }
    }

    /**
     * Cells in the displayed month get statusColorDefault. Cells from other months shown in the
     * grid get statusColorAlt.
     */
    private fun resolveStatusColor(context: Context, cell: CalendarWidgetCell, month: Int): Int {
        val colorRes = if (CalendarDates.monthOf(cell.id) == month) {
            statusColorDefault
        } else {
            statusColorAlt
        }
        return ContextCompat.getColor(context, colorRes)
    }

    /**
     * Color.parseColor throws IllegalArgumentException on an unknown format, which runCatching
     * turns into null.
     */
    private fun parseColorOrNull(value: String?): Int? {
        if (value.isNullOrBlank()) return null
        return runCatching { Color.parseColor(value) }.getOrNull()
    }

    /**
     * Treats meta.title as a month number. A null title or a value outside 1..12, such as 13,
     * falls back to the current month.
     */
    private fun resolveMonth(meta: CalendarWidgetMeta?): Int {
        val month = meta?.title
        if (month == null || month !in 1..12) {
            return CalendarDates.monthOf(CalendarDates.todayId())
        }
        return month
    }
}
