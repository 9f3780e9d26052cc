/*
 * Fills a commercial app widget's RemoteViews from a CommercialReply. resolvePageIndex first picks
 * which of up to three tabs to show, then bindWidget draws the tab strip and the header, title,
 * item list and detail sections from that tab's PCWidgetInfo. bindRefreshButton separately sets
 * the refresh icon and its broadcast. The chosen tab index is shared state kept in MMKV under one
 * key and read back on alarm and update refreshes. Remote images load asynchronously through
 * CloudInfinite into the given view ids, with local drawables or hidden views when a URL is empty,
 * and clicks become PendingIntents whose request codes are offset by the widget id.
 */
package com.alletia.meemo.appwidget.commercial

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import com.google.gson.Gson
import com.alletia.avif.CloudInfinite
import com.alletia.avif.WidgetImageFailedScene
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.ColorRes
import com.alletia.meemo.appwidget.DateFormatter
import com.alletia.meemo.appwidget.DimenRes
import com.alletia.meemo.appwidget.DrawableRes
import com.alletia.meemo.appwidget.IdRes
import com.alletia.meemo.appwidget.LayoutIds
import com.alletia.meemo.appwidget.WidgetAlarmMgr
import com.alletia.meemo.appwidget.WidgetCommonType
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.appwidget.util.ColorUtil
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.report.ReportUtil

/**
 * Holds no state of its own. Every method only queues actions on the RemoteViews it is handed, and
 * nothing here calls AppWidgetManager to apply them.
 */
object CommercialHelper {
    private const val TAG = "CommercialHelper"
    /**
     * Used both as the MMKV key for the saved tab and as the intent extra that carries a tapped
     * tab. The key contains no widget id, so all commercial widget instances share one saved
     * index.
     */
    private const val KEY_WIDGET_TAB = "page_index"

    /**
     * 绑定 公共 模块化组件控制和点击事件
     */
    fun bindWidget(
        context: Context,
        appWidgetId: Int,
        views: RemoteViews,
        index: Int,
        action: String?,
        widgetReply: CommercialReply,
        curWidgetData: PCWidgetInfo
    ) {

        //更新时间打点
        if (UserMgr.getInstance().env == 0) {
            // The last successful request time for this widget id is shown only when UserMgr's env
            // is 0. Any other env hides the row with GONE, so it takes no space.
            val refreshTime = DateFormatter.timeOnly(
                WidgetAlarmMgr.getLastSucReqTime(
                    WidgetCommonType.WidgetInternalType.TYPE_COMMERCIAL,
                    appWidgetId
                )
            )
            views.setViewVisibility(IdRes.refreshTime, View.VISIBLE)
            views.setTextViewText(IdRes.refreshTime, refreshTime)
        } else {
            views.setViewVisibility(IdRes.refreshTime, View.GONE)
        }

        //处理tab的选中状态和红点显示
        curWidgetData.hasRedDot = false

        // curWidgetData's red-dot flag is cleared before the tabs read hasRedDot from reply.infos.
        // If curWidgetData is the same object as that tab's entry in infos, its dot renders
        // hidden.
        TLog.d(TAG, "before processTabSelectionAndRedDot")
        // Tab binding runs outside the try below, so an exception here reaches the caller. A null
        // action becomes "" and therefore never counts as a page action.
        processTabSelectionAndRedDot(context, views, widgetReply, index, action ?: "", appWidgetId)

        // 绑定业务逻辑
        try {
            TLog.d(TAG, "bindBizLogic")
            // Sections bind in order: header, title, items, detail. A throw in one is logged and
            // skips every section after it, leaving those views as they already were in the
            // RemoteViews.
            bindHeaderSection(
                context,
                appWidgetId,
                views,
                curWidgetData,
                index,
                widgetReply
            )
            bindTitleSection(context, appWidgetId, views, curWidgetData, index)
            bindItemList(context, appWidgetId, views, curWidgetData, index)
            bindDetailSection(
                context,
                appWidgetId,
                views,
                curWidgetData,
                index
            )
            TLog.d(TAG, "bindBizLogic end")
        } catch (ex: Throwable) {
            ex.printStackTrace()
            TLog.e(TAG, "bindConfigInfo error", ex)
        }
    }

    /**
     * Alarm refreshes, and system update broadcasts whose source is empty or "update_widget_data",
     * reuse the saved index. Any other source reads the page_index extra, which defaults to 0 when
     * the intent or extra is missing. When WidgetConfigMgr.useSvrTab() is on and the reply has
     * topInfo, the server enum's ordinal wins. Example: from "page_action" with extra 2 and
     * useSvrTab off returns 2 and stores 2 for the next alarm.
     */
    fun resolvePageIndex(reply: CommercialReply?, from: String, intent: Intent?): Int {
        val svrPageIndex = reply?.topInfo
        val isAppWidgetUpdate = intent?.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE &&
                (from.isEmpty() || from == "update_widget_data")

        val localIndex = when {
            from == "alarm" || isAppWidgetUpdate -> readPageIndex()
            else -> {
                intent?.getIntExtra(KEY_WIDGET_TAB, 0) ?: 0
            }
        }

        // The switch is reported with the locally resolved tab, before any server override, so the
        // event records the tab that was tapped. msgId comes from that tab's entry, or is null
        // when the index lies outside reply.infos.
        if (isPageAction(from)) {
            val msgId = getInfoAt(reply, localIndex).items?.msgId
            reportSwitchTab(localIndex, msgId)
        }

        TLog.d(
            TAG, " getFinalPageIndex svrPageIndex:${svrPageIndex?.ordinal}" +
                    " local pageIndex:$localIndex"
        )

        // Neither source is range checked. An index above 2 matches none of the three tabs in
        // processTabSelectionAndRedDot, and getInfoAt turns it into an empty PCWidgetInfo.
        val finalResult: Int =
            if (WidgetConfigMgr.useSvrTab() && svrPageIndex != null) {
                svrPageIndex.ordinal
            } else {
                localIndex
            }
        // 保存页面索引
        savePageIndex(finalResult)
        return finalResult
    }

    private fun isPageAction(from: String): Boolean {
        return from == "page_action"
    }

    /**
     * 绑定刷新按钮
     */
    fun bindRefreshButton(
        context: Context,
        appWidgetId: Int,
        views: RemoteViews,
        index: Int,
        isLoading: Boolean,
        reply: CommercialReply?,
        isDarkMode: Boolean
    ) {
        // 创建刷新Intent
        val refreshIntent = AppWidgetHelper.getRefreshIntent(
            context,
            WidgetCommonType.WidgetInternalType.TYPE_COMMERCIAL
        ).apply {
            // The broadcast carries the widget id, type ordinal and current tab, so the refresh
            // can redraw the same tab. The "extra" JSON holds msg_id, and a missing msgId is sent
            // as the text "null" through Kotlin's nullable toString.
            putExtra("from", "manual")
            putExtra("widgetId", appWidgetId)
            putExtra("widget_type_ordinal", WidgetCommonType.WidgetInternalType.TYPE_COMMERCIAL.ordinal)
            putExtra("page_index", index)
            putExtra("type", "32")
            putExtra(
                "extra",
                Gson().toJson(
                    mapOf(
                        "origin" to "normal",
                        "msg_id" to getInfoAt(reply, index).items?.msgId.toString(),
                        "tab_type" to "$index"
                    )
                )
            )
        }

        // The request code is appWidgetId + 11113, for example 11118 for widget 5, so each widget
        // has its own refresh PendingIntent. FLAG_CANCEL_CURRENT drops any previous one so the new
        // extras, such as page_index, take effect.
        val refreshPendingIntent =
            PendingIntent.getBroadcast(
                context,
                appWidgetId + 11113,
                refreshIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        showRefreshStatus(context, views, isLoading, isDarkMode)

        // While loading, the click is cleared with a null PendingIntent, so taps during a refresh
        // do nothing.
        if (isLoading) {
            views.setOnClickPendingIntent(IdRes.refreshContainer, null)
        } else {
            views.setOnClickPendingIntent(IdRes.refreshContainer, refreshPendingIntent)
        }

        TLog.e(
            TAG,
            "bindNormalLayoutRefresh isLoading: $isLoading pageIndex: $index"
        )
    }

    // =============================================
// 公共方法
// =============================================
    private fun getInfoAt(reply: CommercialReply?, index: Int): PCWidgetInfo {
        // A null reply, null infos, or a negative or too-large index all yield a fresh empty
        // PCWidgetInfo, so callers need no bounds check. Example: index 3 with three infos returns
        // PCWidgetInfo().
        val infos = reply?.infos
        return if (infos != null && index >= 0 && index < infos.size) {
            infos[index]
        } else {
            PCWidgetInfo()
        }
    }

    private fun readPageIndex(): Int {
        // Falls back to tab 0 when nothing has been saved yet.
        return MMKVUtil.decodeInt(KEY_WIDGET_TAB, 0)
    }

    private fun savePageIndex(index: Int) {
        MMKVUtil.encodeInt(KEY_WIDGET_TAB, index)
    }

    /**
     * 处理tab选中状态和红点显示
     */
    private fun processTabSelectionAndRedDot(
        context: Context,
        remoteViews: RemoteViews,
        reply: CommercialReply,
        pageIndex: Int,
        action: String,
        appWidgetId: Int
    ) {
        // A tab tap arrives with action "page_action". That flag only changes red-dot handling for
        // the selected tab.
        val isPageAction = isPageAction(action)
        // 绑定第一个tab
        bindTab(
            context, remoteViews, appWidgetId,
            getInfoAt(reply, 0), IdRes.tabIndicator0, IdRes.tabIcon0, IdRes.tabRedDot0,
            DrawableRes.tabIcon0, DrawableRes.tabIcon0Selected,
            pageIndex == 0, isPageAction, pageIndex
        )

        // 绑定第二个tab
        bindTab(
            context, remoteViews, appWidgetId,
            getInfoAt(reply, 1), IdRes.tabIndicator1, IdRes.tabIcon1, IdRes.tabRedDot1,
            DrawableRes.tabIcon1, DrawableRes.tabIcon1Selected,
            pageIndex == 1, isPageAction, pageIndex
        )

        // 绑定第三个tab
        bindTab(
            context, remoteViews, appWidgetId,
            getInfoAt(reply, 2), IdRes.tabIndicator2, IdRes.tabIcon2, IdRes.tabRedDot2,
            DrawableRes.tabIcon2, DrawableRes.tabIcon2Selected,
            pageIndex == 2, isPageAction, pageIndex
        )

        // A tap on a tab asks this widget to draw that tab as a "page_action". The data URI keeps
        // one PendingIntent per widget and tab, and the explicit class lets it past the filter.
        listOf(IdRes.tabIcon0, IdRes.tabIcon1, IdRes.tabIcon2).forEachIndexed { tab, viewId ->
            val tabIntent = AppWidgetHelper.getRefreshIntent(context, WidgetCommonType.WidgetInternalType.TYPE_COMMERCIAL)
                .setClass(context, MeemoCommercialWidget::class.java)
                .setData(Uri.parse("meemo-widget://commercial/$appWidgetId/tab/$tab"))
                .putExtra("from", "page_action").putExtra("widgetId", appWidgetId).putExtra(KEY_WIDGET_TAB, tab)
            // All three tabs share request code appWidgetId. FLAG_UPDATE_CURRENT updates the
            // extras of a matching PendingIntent instead of replacing it.
            remoteViews.setOnClickPendingIntent(viewId,
                PendingIntent.getBroadcast(context, appWidgetId, tabIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
    }

    /**
     *  用户使用 Campaign 的 tab 切换事件上报
     */
    private fun reportSwitchTab(tabType: Int, msgId: String?) {
        // A null msgId becomes the text "null" in the reported JSON.
        val reportExtra = mapOf(
            "msg_id" to msgId.toString(),
            "tab_type" to "$tabType"
        )
        val extraStr = Gson().toJson(reportExtra);
        ReportUtil.reportEvent(
            "ei",
            mapOf(
                "name" to "switch_tab",
                "type" to "32",
                "extra" to extraStr
            )
        )
    }

    /**
     * 绑定单个tab的状态
     */
    private fun bindTab(
        context: Context, remoteViews: RemoteViews, appWidgetId: Int,
        info: PCWidgetInfo,
        containerViewId: Int, iconViewId: Int, redDotViewId: Int,
        iconUnselectedRes: Int, iconSelectedRes: Int,
        isSelected: Boolean, isPageAction: Boolean, pageIndex: Int
    ) {
        // pageIndex passed here is the selected tab, not this tab's position, so the icon log and
        // callback record the current page for all three tabs.
        updateTab(context, remoteViews, pageIndex, info, isSelected, appWidgetId, iconViewId, iconSelectedRes, iconUnselectedRes)
        setTabSelected(remoteViews, containerViewId, isSelected)
        setRedDotVisibility(context, remoteViews, redDotViewId, isSelected, info.hasRedDot, isPageAction)
    }

    /**
     * 设置tab选中指示
     */
    private fun setTabSelected(
        remoteViews: RemoteViews,
        viewId: Int,
        isSelected: Boolean,
    ) {
        // INVISIBLE rather than GONE keeps the indicator's space, so the tab row keeps the same
        // layout whichever tab is selected.
        remoteViews.setViewVisibility(viewId, if (isSelected) View.VISIBLE else View.INVISIBLE)
    }

    /**
     * 更新单个tab的图标
     */
    private fun updateTab(
        context: Context, remoteViews: RemoteViews,
        index: Int, info: PCWidgetInfo, isSelected: Boolean,
        appWidgetId: Int, iconRes: Int, selectedIconRes: Int, unselectedIconRes: Int
    ) {
        // The server sends separate URLs for the selected and unselected states. An empty URL for
        // the current state falls back to the matching local drawable.
        val iconUrl =
            if (isSelected)
                info.tabIconSelected
            else
                info.tabIcon
        TLog.d(
            TAG,
            "to updateTab for pageIndex:$index isSelected:$isSelected ${context.resources.getResourceEntryName(iconRes)} url=$iconUrl"
        )
        if (iconUrl.isNotEmpty()) {
            // Loads asynchronously into iconRes for this widget at tabIconSize in both dimensions.
            // The callback only logs success.
            CloudInfinite.downloadBgAsync(
                context,
                iconUrl,
                remoteViews,
                0,
                iconRes,
                appWidgetId,
                WidgetImageFailedScene.COMMERCIAL_ICON,
                context.resources.getDimensionPixelSize(DimenRes.tabIconSize),
                context.resources.getDimensionPixelSize(DimenRes.tabIconSize),
                cb = TabIconCallback(isSelected, index)
            )
        } else {
            remoteViews.setImageViewResource(
                iconRes,
                if (isSelected) selectedIconRes else unselectedIconRes
            )
        }
    }

    /**
     * 显示刷新状态
     */
    private fun showRefreshStatus(
        context: Context,
        remoteViews: RemoteViews,
        isLoading: Boolean,
        isDarkMode: Boolean
    ) {
        try {
            // Dark mode uses separate drawables for both the loading and idle states.
            val loadingIconRes = if (isDarkMode) DrawableRes.refreshLoadingDark else DrawableRes.refreshLoading
            val normalIconRes = if (isDarkMode) DrawableRes.refreshNormalDark else DrawableRes.refreshNormal
            TLog.d(
                TAG,
                "showRefreshStatus isLoading: $isLoading isDarkMode: $isDarkMode resIcon: ${
                    context.resources.getResourceEntryName(
                        loadingIconRes
                    )
                }"
            )

            if (isLoading) {
                // Loading only swaps the icon and keeps whatever layout the container already has.
                remoteViews.setImageViewResource(IdRes.refreshIcon, loadingIconRes)
            } else {
                val resLayoutId = if (isDarkMode) LayoutIds.refreshLayoutDark else LayoutIds.refreshLayout
                val refreshView = RemoteViews(
                    context.packageName,
                    resLayoutId
                )
                // The container's children are replaced with a freshly inflated refresh layout for
                // the current theme. Because RemoteViews actions apply in order, the idle icon is
                // set after that layout is added.
                remoteViews.removeAllViews(IdRes.refreshContainer)
                remoteViews.addView(IdRes.refreshContainer, refreshView)
                remoteViews.setImageViewResource(IdRes.refreshIcon, normalIconRes)
            }
        } catch (t: Throwable) {
            // Any failure is logged and swallowed, and the actions already queued on remoteViews
            // stay in place.
            TLog.e(TAG, "", t)
            t.printStackTrace()
        }
    }

    /**
     * 更新tab的红点显示
     */
    private fun setRedDotVisibility(
        context: Context,
        remoteViews: RemoteViews,
        redDotViewId: Int,
        isSelected: Boolean,
        hasRedDot: Boolean,
        isPageAction: Boolean
    ) {
        // 当前选中的tab在切换操作时不显示红点
        val showRedDot = !isSelected || !isPageAction
        // The server flag is still required. Example: the selected tab with hasRedDot shows its
        // dot on an alarm refresh but hides it after a tap on it. INVISIBLE keeps the dot's slot.
        remoteViews.setViewVisibility(
            redDotViewId,
            if (showRedDot && hasRedDot) View.VISIBLE else View.INVISIBLE
        )
    }

    // =============================================
// 内部类 - 统一回调处理
// =============================================
    private class TabIconCallback(
        private val isSelected: Boolean,
        private val index: Int
    ) : CloudInfinite.BgDownloadCallback {
        /**
         * Keeps selection state and page index only for the success log.
         */
        override fun onSuccess(scene: String, actualUrl: String, bitmap: Bitmap) {
            TLog.d(
                TAG,
                "downloadBgAsync -> success for pageIndex:$index isSelected:$isSelected"
            )
        }

        override fun onFail(scene: String, actualUrl: String, ex: Exception) {

        }
    }

    /**
     * This and the callbacks below carry the page index only for their success log line.
     */
    private class ProgressIconCallback (
        private val pageIndex: Int
    ): CloudInfinite.BgDownloadCallback {
        override fun onSuccess(scene: String, actualUrl: String, bitmap: Bitmap) {
            TLog.d(TAG, "downloadBgAsync -> success for pageIndex:$pageIndex")
        }

        override fun onFail(scene: String, actualUrl: String, ex: Exception) {

        }
    }

    private class CenterImageCallback (
        private val pageIndex: Int
    ): CloudInfinite.BgDownloadCallback {
        override fun onSuccess(scene: String, actualUrl: String, bitmap: Bitmap) {
            TLog.d(TAG, "downloadBgAsync -> success for pageIndex:$pageIndex")
        }

        override fun onFail(scene: String, actualUrl: String, ex: Exception) {

        }
    }

    private class PlayerAvatarCallback (
        private val pageIndex: Int
    ): CloudInfinite.BgDownloadCallback {
        override fun onSuccess(scene: String, actualUrl: String, bitmap: Bitmap) {
            TLog.d(TAG, "downloadBgAsync -> success for pageIndex:$pageIndex")
        }

        override fun onFail(scene: String, actualUrl: String, ex: Exception) {

        }
    }

    private class SubtitleIconCallback (
        private val pageIndex: Int
    ): CloudInfinite.BgDownloadCallback {
        override fun onSuccess(scene: String, actualUrl: String, bitmap: Bitmap) {
            TLog.d(TAG, "downloadBgAsync -> success for pageIndex:$pageIndex")
        }

        override fun onFail(scene: String, actualUrl: String, ex: Exception) {

        }
    }

    private class ItemImageCallback(
                                     private val context: Context,
                                     private val viewId: Int,
                                    private val pageIndex: Int): CloudInfinite.BgDownloadCallback {
        override fun onSuccess(scene: String, actualUrl: String, bitmap: Bitmap) {
            TLog.d(TAG, "downloadBgAsync -> success for pageIndex:$pageIndex")
        }

        override fun onFail(scene: String, actualUrl: String, ex: Exception) {

        }
    }

    private class ItemBgCallback(private val pageIndex: Int): CloudInfinite.BgDownloadCallback {
        override fun onSuccess(scene: String, actualUrl: String, bitmap: Bitmap) {
            TLog.d(TAG, "downloadBgAsync -> success for pageIndex:$pageIndex")
        }

        override fun onFail(scene: String, actualUrl: String, ex: Exception) {

        }
    }

    private class HeaderBgCallback(
        private val pageIndex: Int
    ):  CloudInfinite.BgDownloadCallback {
        override fun onSuccess(scene: String, actualUrl: String, bitmap: Bitmap) {
            TLog.d(TAG, "downloadBgAsync -> success for pageIndex:$pageIndex")
        }

        override fun onFail(scene: String, actualUrl: String, ex: Exception) {

        }
    }

    /**
     * 绑定 header 区域（背景、logo、按钮、点击事件
     */
    private fun bindHeaderSection(
        context: Context, appWidgetId: Int, rv: RemoteViews,
        data: PCWidgetInfo, index: Int, reply: CommercialReply
    ) {
        // 绑定背景
        val bgUrl = data.bgImage
        val width = context.resources.getDimensionPixelSize(DimenRes.headerBgWidth)
        // Without a URL, the default depends on the tab. Tabs 0 and 2 have their own drawables,
        // and every other index, including 1 and out-of-range values, uses headerBgDefault1.
        if (bgUrl.isNotEmpty()) {
            CloudInfinite.downloadBgAsync(
                context,
                bgUrl,
                rv,
                width,
                IdRes.headerBg,
                appWidgetId,
                WidgetImageFailedScene.COMMERCIAL_BG,
                cb = HeaderBgCallback(index)
            )
        } else {
            TLog.e(TAG, "set default bgImage for pageIndex: $index")
            // fallback to default
            val defaultImg = when (index) {
                0 -> DrawableRes.headerBgDefault0
                2 -> DrawableRes.headerBgDefault2
                else -> DrawableRes.headerBgDefault1
            }
            rv.setImageViewResource(IdRes.headerBg, defaultImg)
        }

        // 绑定 logo + 按钮文字
        val btn = data.launchButton
        // Logo and launch button are shown together, and only when the button text is non-empty.
        // INVISIBLE keeps their space so the header does not reflow.
        if (btn != null && btn.text.isNotEmpty()) {
            rv.setTextViewText(IdRes.launchButtonText, btn.text)
            rv.setViewVisibility(IdRes.launchButton, View.VISIBLE)
            rv.setViewVisibility(IdRes.logo, View.VISIBLE)
        } else {
            rv.setViewVisibility(IdRes.launchButton, View.INVISIBLE)
            rv.setViewVisibility(IdRes.logo, View.INVISIBLE)

        }

        // 绑定点击事件
        this.bindJumpClick(
            context,
            rv,
            IdRes.logo,
            appWidgetId + 11111,
            appWidgetId,
            data,
            data.launchButton?.jump ?: "",
            "logo",
            index,
            reply
        )
        // The logo click uses launchButton.jump, or "" when there is no button, and is bound even
        // when the logo is hidden. bindJumpClick adds appWidgetId to each base code, so for widget
        // 5 the logo gets 5+11111+5=11121, the left area 11115 and the other area 11117.
        this.bindJumpClick(
            context,
            rv,
            IdRes.leftArea,
            11110,
            appWidgetId,
            data,
            data.items?.jump ?: "",
            "left",
            index,
            reply
        )
        this.bindJumpClick(
            context,
            rv,
            IdRes.otherArea,
            11112,
            appWidgetId,
            data,
            data.jump,
            "other",
            index,
            reply
        )
    }


    private fun bindJumpClick(
        context: Context,
        rv: RemoteViews,
        viewId: Int,
        reqCode: Int,
        appWidgetId: Int,
        data: PCWidgetInfo,
        jumpUrl: String,
        scene: String,
        index: Int,
        reply: CommercialReply,
    ) {
        // getFinalJumpUri adds the reply's stat cookie and the tracking params to the jump URL.
        // msg_id becomes the text "null" when items or msgId is missing.
        val finalUri = AppWidgetHelper.getFinalJumpUri(
            jumpUrl, reply.statCookie,
            mapOf(
                "scene" to scene,
                "msg_id" to data.items?.msgId.toString(),
                "activity_id" to data.activityId,
                "tab_type" to "$index"
            )
        )
        // When getFinalJumpUri returns null, the safe-call chain yields null, and that null is
        // what bindOnOnClick receives.
        val finalWithType =
            finalUri?.buildUpon()?.appendQueryParameter(
                "type",
                "32"
            )?.build()

        AppWidgetHelper.bindOnOnClick(
            context,
            rv,
            viewId,
            reqCode + appWidgetId,
            finalWithType
        )
    }

    /**
     * 绑定 item 区域 最多4个item（复用 bindItemRow）
     */
    private fun bindItemList(
        context: Context, appWidgetId: Int, rv: RemoteViews, data: PCWidgetInfo, index: Int
    ) {
        // displayCount both chooses the row slot and stops the loop at four. Example: six items
        // fill rows 0 to 3 and skip the rest, while two items leave rows 2 and 3 with no actions
        // from this call.
        var displayCount = 0
        val itemList = data.items?.itemList ?: emptyList()
        for (item in itemList) {
            when (displayCount) {
                0 -> this.bindItemRow(
                    context,
                    appWidgetId,
                    rv,
                    data,
                    item,
                    IdRes.itemBg0,
                    IdRes.itemImage0,
                    IdRes.itemClaimed0,
                    IdRes.itemNum0,
                    IdRes.itemClaimable0,
                    IdRes.itemDesc0,
                    IdRes.itemProgress0,
                    IdRes.itemLevel0,
                    index
                )

                1 -> this.bindItemRow(
                    context,
                    appWidgetId,
                    rv,
                    data,
                    item,
                    IdRes.itemBg1,
                    IdRes.itemImage1,
                    IdRes.itemClaimed1,
                    IdRes.itemNum1,
                    IdRes.itemClaimable1,
                    IdRes.itemDesc1,
                    IdRes.itemProgress1,
                    IdRes.itemLevel1,
                    index
                )

                2 -> this.bindItemRow(
                    context,
                    appWidgetId,
                    rv,
                    data,
                    item,
                    IdRes.itemBg2,
                    IdRes.itemImage2,
                    IdRes.itemClaimed2,
                    IdRes.itemNum2,
                    IdRes.itemClaimable2,
                    IdRes.itemDesc2,
                    IdRes.itemProgress2,
                    IdRes.itemLevel2,
                    index
                )

                3 -> this.bindItemRow(
                    context,
                    appWidgetId,
                    rv,
                    data,
                    item,
                    IdRes.itemBg3,
                    IdRes.itemImage3,
                    IdRes.itemClaimed3,
                    IdRes.itemNum3,
                    IdRes.itemClaimable3,
                    IdRes.itemDesc3,
                    IdRes.itemProgress3,
                    IdRes.itemLevel3,
                    index
                )
            }

            displayCount++
            if (displayCount == 4) break
        }

        // The more indicator shows once four rows are filled, which happens with exactly four
        // items as well as with more.
        rv.setViewVisibility(
            IdRes.itemMore,
            if (displayCount == 4) View.VISIBLE else View.INVISIBLE
        )
    }

    /**
     * 单个 item 行绑定（背景、图片、领取标记、数量、按钮、描述、进度、等级）
     */
    private fun bindItemRow(
        context: Context, appWidgetId: Int, rv: RemoteViews, data: PCWidgetInfo, item: PCWidgetItem,
        bgId: Int, imgId: Int, claimFlagId: Int, numId: Int, clickBtnId: Int,
        descId: Int, progressId: Int, levelId: Int, index: Int
    ) {
        // isAchievable and mode come from the tab's data, not from the item, so they are the same
        // for every row.
        val items = data.items
        val isAchievable = items?.isAchievable ?: false
        val isActivityStartMode = data.mode == 1

        // 背景图
        var itemBgUrl = item.itemBgImage
        // Both the background and the foreground image are requested as itemImageSize squares.
        val itemWidth =
            context.resources.getDimensionPixelSize(DimenRes.itemImageSize)
        itemBgUrl.let {
            if (it.isNotEmpty()) {
                CloudInfinite.downloadBgAsync(
                    context,
                    it,
                    rv,
                    0,
                    bgId,
                    appWidgetId,
                    WidgetImageFailedScene.COMMERCIAL_LIST,
                    itemWidth,
                    itemWidth,
                    cb = ItemBgCallback(index)
                )
                rv.setViewVisibility(bgId, View.VISIBLE)
            } else {
                rv.setViewVisibility(bgId, View.INVISIBLE)
            }
        }

        // 前景图
        item.itemImage.let {
            if (it.isNotEmpty()) {
                CloudInfinite.downloadBgAsync(
                    context,
                    it,
                    rv,
                    0,
                    imgId,
                    appWidgetId,
                    WidgetImageFailedScene.COMMERCIAL_LIST,
                    itemWidth,
                    itemWidth,
                    cb = ItemImageCallback(
                        context, imgId, index
                    )
                )
                rv.setViewVisibility(imgId, View.VISIBLE)
            } else {
                rv.setViewVisibility(imgId, View.INVISIBLE)
            }
        }

        // 已领取标记
        rv.setViewVisibility(
            claimFlagId,
            if (item.claimStat == 1) View.VISIBLE else View.INVISIBLE
        )

        // 数量角标
        val num = item.itemNum
        // Above this, claimStat 1 showed the claimed mark; below, 2 shows the claim button, and
        // any other value hides both. The count text is always written but is visible only above
        // 0.
        rv.setTextViewText(numId, num.toString())
        rv.setViewVisibility(numId, if (num > 0) View.VISIBLE else View.INVISIBLE)

        // 点击领取按钮
        rv.setViewVisibility(
            clickBtnId,
            if (item.claimStat == 2) View.VISIBLE else View.INVISIBLE
        )

        // 进度描述
        val desc = item.itemDesc
        // Colour priority is highlight first, then the started colour when mode is 1, otherwise
        // primary. An empty description is GONE, freeing its space.
        val descColorRes = if (item.shouldHighlight)
            ColorRes.textHighlight
        else if (isActivityStartMode)
            ColorRes.textPrimaryStarted
        else
            ColorRes.textPrimary
        rv.setTextViewText(descId, desc)
        rv.setViewVisibility(descId, if (desc.isNotEmpty()) View.VISIBLE else View.GONE)
        rv.setTextColor(descId, context.resources.getColor(descColorRes))

        // 进度条
        rv.setViewVisibility(
            progressId,
            if (isAchievable) View.VISIBLE else View.GONE
        )
        // With a max of 1 the bar is either full when achieved or empty. It is shown only when the
        // tab's items are achievable.
        rv.setProgressBar(
            progressId, 1, if (item.hasAchieved) 1 else 0, false
        )

        // 等级文字
        item.levelText.let { levelText ->
            rv.setTextViewText(levelId, levelText)
            // Level text uses primary colours when nothing is achievable or the item is already
            // achieved, and secondary colours while it is still pending. Mode 1 swaps in the
            // started variants.
            rv.setViewVisibility(
                levelId,
                if (levelText.isNotEmpty()) View.VISIBLE else View.GONE
            )

            // 设置颜色
            val levelColorRes = if (!isAchievable || item.hasAchieved) {
                if (isActivityStartMode) ColorRes.textPrimaryStarted else ColorRes.textPrimary
            } else {
                if (isActivityStartMode) ColorRes.textSecondaryStarted else ColorRes.textSecondary
            }
            rv.setTextColor(levelId, context.resources.getColor(levelColorRes))
        }
    }

    /**
     * 绑定 title 区域（标题、副标题、标签颜色、icon、文本）
     */
    private fun bindTitleSection(
        context: Context, appWidgetId: Int, rv: RemoteViews,
        data: PCWidgetInfo, index: Int
    ) {
        val items = data.items
        val isActivityStartMode = data.mode == 1

        // 主标题
        rv.setImageViewResource(
            IdRes.titleIcon,
            if (isActivityStartMode) DrawableRes.titleIconStarted else DrawableRes.titleIconNormal
        )
        // A null items passes null text, which the TextView shows as empty.
        rv.setTextViewText(IdRes.title, items?.title)
        val titleColorRes = if (isActivityStartMode) ColorRes.textPrimaryStarted else ColorRes.textPrimary
        rv.setTextColor(IdRes.title, context.resources.getColor(titleColorRes))
        // setMaxWidth is called on the title by name. titleMaxWidthWithExt applies when extText is
        // non-empty, titleMaxWidth otherwise.
        rv.setInt(
            IdRes.title,
            "setMaxWidth",
            context.resources.getDimensionPixelSize(
                if (items?.extText?.isNotEmpty() == true)
                    DimenRes.titleMaxWidthWithExt else DimenRes.titleMaxWidth
            )
        )

        // 副标题
        rv.setTextViewText(IdRes.extText, items?.extText)
        val extColorRes = if (isActivityStartMode) ColorRes.textSecondaryStarted else ColorRes.textSecondary
        rv.setTextColor(IdRes.extText, context.resources.getColor(extColorRes))

        // 默认标签背景色（带圆角）
        val defaultBgColorRes = if (isActivityStartMode) ColorRes.tagBgStarted else ColorRes.tagBg
        // A rounded-rectangle bitmap is built on every bind from the tag dimens and the colour for
        // the current mode.
        rv.setImageViewBitmap(
            IdRes.tagBg,
            ColorUtil.createRoundedRectBitmap(context.resources.getDimensionPixelSize(DimenRes.tagBgWidth),
                context.resources.getDimensionPixelSize(DimenRes.tagBgHeight),
                context.resources.getColor(defaultBgColorRes),
                context.resources.getDimensionPixelSize(DimenRes.tagBgRadius))
        )

        // 副标题标签icon
        val iconUrl = items?.subtitleIcon ?: ""
        // An empty icon URL, including a null items, falls back to the local default subtitle
        // icon.
        if (iconUrl.isNotEmpty()) {
            CloudInfinite.downloadBgAsync(
                context,
                iconUrl,
                rv,
                0,
                IdRes.subtitleIcon,
                appWidgetId,
                WidgetImageFailedScene.COMMERCIAL_ICON,
                context.resources.getDimensionPixelSize(DimenRes.subtitleIconSize),
                context.resources.getDimensionPixelSize(DimenRes.subtitleIconSize),
                cb = SubtitleIconCallback(index)
            )
        } else {
            rv.setImageViewResource(IdRes.subtitleIcon, DrawableRes.subtitleIconDefault)
        }

        // 副标题标签背景色（带圆角）
        val iconBgColorStr = items?.subtitleIconColor ?: ""
        // The let block ends with setViewVisibility, which returns Unit, so the elvis branch runs
        // only when parseColor returns null, and that case hides the background.
        ColorUtil.parseColor(iconBgColorStr)?.let {
            rv.setImageViewBitmap(
                IdRes.subtitleIconBg,
                ColorUtil.createRoundedRectBitmap(
                    context.resources.getDimensionPixelSize(DimenRes.subtitleIconBgWidth),
                    context.resources.getDimensionPixelSize(DimenRes.tagBgHeight),
                    it,
                    context.resources.getDimensionPixelSize(DimenRes.tagBgRadius)
                )
            )
            rv.setViewVisibility(IdRes.subtitleIconBg, View.VISIBLE)
        } ?: rv.setViewVisibility(IdRes.subtitleIconBg, View.INVISIBLE)

        // 副标题文字
        val dateColorRes = if (isActivityStartMode) ColorRes.textPrimaryStarted else ColorRes.textPrimary
        // Subtitle colour follows mode only. Null items leaves the text empty.
        rv.setTextViewText(IdRes.subtitle, items?.subtitle)
        rv.setTextColor(IdRes.subtitle, context.resources.getColor(dateColorRes))
    }

    /**
     * 绑定 detail 区域
     */
    private fun bindDetailSection(
        context: Context, appWidgetId: Int, rv: RemoteViews,
        data: PCWidgetInfo, index: Int
    ) {
        // A null details hides the container, but the fields below are still bound with empty or
        // default values.
        val details = data.details

        // 详情容器显示/隐藏
        rv.setViewVisibility(
            IdRes.detailContainer,
            if (details != null) View.VISIBLE else View.INVISIBLE
        )

        // 头像
        val avatarUrl = details?.playerAvatar ?: ""
        // The avatar is GONE without a URL, so it gives up its space to the name. The images below
        // use INVISIBLE and keep theirs.
        if (avatarUrl.isNotEmpty()) {
            rv.setViewVisibility(IdRes.playerAvatar, View.VISIBLE)
            CloudInfinite.downloadBgAsync(
                context,
                avatarUrl,
                rv,
                0,
                IdRes.playerAvatar,
                appWidgetId,
                WidgetImageFailedScene.COMMERCIAL_ICON,
                context.resources.getDimensionPixelSize(DimenRes.avatarSize),
                context.resources.getDimensionPixelSize(DimenRes.avatarSize),
                cb = PlayerAvatarCallback(index)
            )
        } else {
            rv.setViewVisibility(IdRes.playerAvatar, View.GONE)
        }

        // 昵称
        rv.setTextViewText(IdRes.playerName, details?.playerName)

        // 中心图
        val centerImgUrl = details?.centerImage ?: ""
        if (centerImgUrl.isNotEmpty()) {
            CloudInfinite.downloadBgAsync(
                context,
                centerImgUrl,
                rv,
                0,
                IdRes.centerImage,
                appWidgetId,
                WidgetImageFailedScene.COMMERCIAL_ICON,
                context.resources.getDimensionPixelSize(DimenRes.centerImageSize),
                context.resources.getDimensionPixelSize(DimenRes.centerImageSize),
                cb = CenterImageCallback(index)
            )
            rv.setViewVisibility(IdRes.centerImage, View.VISIBLE)
        } else {
            rv.setViewVisibility(IdRes.centerImage, View.INVISIBLE)
        }

        // 进度icon
        val iconUrl = details?.progress?.icon ?: ""
        if (iconUrl.isNotEmpty()) {
            CloudInfinite.downloadBgAsync(
                context,
                iconUrl,
                rv,
                0,
                IdRes.progressIcon,
                appWidgetId,
                WidgetImageFailedScene.COMMERCIAL_ICON,
                context.resources.getDimensionPixelSize(DimenRes.progressIconSize),
                context.resources.getDimensionPixelSize(DimenRes.progressIconSize),
                cb = ProgressIconCallback(index)
            )
            rv.setViewVisibility(IdRes.progressIcon, View.VISIBLE)
        } else {
            rv.setViewVisibility(IdRes.progressIcon, View.INVISIBLE)
        }

        // 进度条
        rv.setViewVisibility(
            IdRes.detailProgress,
            if (details?.progress != null) View.VISIBLE else View.GONE
        )
        // Missing progress binds max 1 and value 0. The bar is then GONE anyway, so only a present
        // progress with its total and stat is visible.
        rv.setProgressBar(
            IdRes.detailProgress,
            details?.progress?.total ?: 1,
            details?.progress?.stat ?: 0,
            false
        )

        // 限时标识
        val isTimeLimited = details?.timeLimited == 1
        // The badge shows only for timeLimited equal to 1. Null details or any other value hides
        // it.
        rv.setViewVisibility(IdRes.timeLimited, if (isTimeLimited) View.VISIBLE else View.INVISIBLE)
        TLog.d(
            TAG,
            "bindRightInfo final index: $index  limited:${details?.timeLimited}"
        )
    }

}
