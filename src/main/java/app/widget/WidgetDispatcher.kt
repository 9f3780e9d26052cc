/*
 * Decides whether a launch intent's "init_router" route is a widget install request, meaning its
 * path is "/add_widget_guide", and then either pins the widget directly or rewrites the route to
 * point at a guide page. tryDispatch is the entry point: it checks the universal-API config flag,
 * recognises the route with parseInstallRequest, then hands off to handleInstallRequest, which
 * reads type and scene via parseInstallParams and picks a branch. onInstallWidgetAction first
 * turns other routes into the guide protocol, then reuses tryDispatch. The intent is shared state:
 * guide branches overwrite its "init_router" extra, and only the direct pin branch returns true.
 */
package app.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.alletia.common.log.TLog
import com.alletia.flutter.utils.AuthUtil
import com.alletia.flutter.utils.UrlUtil
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.WidgetCommonType
import com.alletia.meemo.appwidget.util.WidgetInstallHelper
import com.alletia.meemo.utils.DeviceUtils
import com.alletia.meemo.utils.UrlParamHelper
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.ReportUtil

/**
 * 单一职责：路由分发决策。
 * 判断某个 URL 是否是 Widget 安装请求，并将其分发给正确的处理路径。
 */
object WidgetDispatcher {
    private const val TAG = "WidgetDispatcher"

    /** WidgetType 的全部枚举值，按 ordinal 索引 */
    private object WidgetTypeTable {
        /**
         * Indexed by ordinal in parseInstallParams, which range-checks against this list's size
         * before indexing.
         */
        val widgetTypes = WidgetCommonType.WidgetType.entries
    }

    /**
     * 尝试分发 Widget 安装请求。
     * @return true 表示已走直接安装分支，否则 false
     */
    fun tryDispatch(context: Context, intent: Intent): Boolean {
        // Any throwable, from config, parsing or dispatch, becomes false, the same result as "not
        // an install request".
        try {
            if (!isUniversalWidgetApi()) {
                TLog.d(TAG, "use old widget api")
                return false // 未开启通用组件接口
            }
            val initialRoute = intent.getStringExtra("init_router").orEmpty()
            val installUri = parseInstallRequest(initialRoute)
            if (installUri == null) {
                TLog.w(TAG, "not widget install request")
                return false
            }

            TLog.d(TAG, "to gameReqWidgetInstall: ${UrlUtil.toLogString(initialRoute)}")
            // handleInstallRequest reads "init_router" from the intent again rather than taking
            // installUri.
            return handleInstallRequest(context, intent)
        } catch (e: Throwable) {
            TLog.e(TAG, "isWidgetInstallRequest e:$e")
            return false
        }
    }

    /**
     * 仅通过返回值告知调用方分发结果。
     * @return true = 直接安装分支；false = 引导页分支或出错
     */
    private fun handleInstallRequest(context: Context, intent: Intent): Boolean {
        try {
            val (initialRoute, widgetType, scene) = parseInstallParams(intent)
            // Install info is recorded before the branch is chosen, so every branch, guide or
            // direct, has it.
            WidgetInstallHelper.updateInstallInfo(widgetType, scene)
            val saveUserInfo = PBConfigMgr.getInstance().getBoolean("no_event", false)
            TLog.d(TAG, "saveUserInfo:$saveUserInfo scene:$scene")

            if (initialRoute != null && initialRoute.contains("env=0")) {
                TLog.d(TAG, "gameReqWidgetInstall final widgetType:$widgetType initRouter:${UrlUtil.toLogString(initialRoute)}")
            }

            // 存储游戏信息（openid）
            if (saveUserInfo && initialRoute != null && initialRoute.contains("openid", ignoreCase = true)) {
                AuthUtil.saveGameInfo(context, initialRoute)
            }

            // The dev-only toast is a warning only: processing continues, and an empty route is
            // used for the guide rewrite below.
            if (initialRoute.isNullOrEmpty() && UserMgr.getInstance().isDev()) {
                val showToast = PBConfigMgr.getInstance().getBoolean("show_illegal_toast", true)
                if (showToast) {
                    android.widget.Toast.makeText(context, "guide install request illegal", android.widget.Toast.LENGTH_SHORT).show()
                    TLog.e(TAG, "guide install request illegal initialRoute:${UrlUtil.toLogString(initialRoute)}")
                }
            }

            val dartAppType = AppWidgetHelper.getDartAppType(widgetType.ordinal)
            // True only for TYPE_FRIEND_SMALL while "small_widget_guide_only" is on, which is its
            // default.
            val smallWidgetGuideOnly = widgetType == WidgetCommonType.WidgetType.TYPE_FRIEND_SMALL
                    && PBConfigMgr.getInstance().getBoolean("small_widget_guide_only", true)

            // 白名单设备、需要权限引导或仅引导的小组件会走引导页
            val needGuidePage = DeviceUtils.isInWhitelist()
                    || DeviceUtils.needPermissionGuide(context)
                    || smallWidgetGuideOnly

            // "channel" carries needGuidePage as "true" or "false". It is only reported: the
            // branches below test their own conditions, and they add an Android O (API 26) check
            // that needGuidePage leaves out.
            ReportUtil.reportEvent(
                "ei", mapOf(
                    "name" to "game_install_widget",
                    "type" to widgetType.toString(),
                    "scence" to scene,
                    "channel" to needGuidePage.toString(),
                    "extra" to "1"
                )
            )

            // These params are set on the guide route in all three guide branches, replacing the
            // game's own type. For example, auto install on and Dart type 3 give needPerm=1&type=3.
            val params = mapOf(
                "needPerm" to if (PBConfigMgr.getInstance().getBoolean("guide_auto_install", true)) "1" else "0",
                "type" to dartAppType.toString()
            )

            // Branch order matters. The small-only case wins even on API 26+ non-whitelisted
            // devices. Direct pinning happens only on API 26+ for non-whitelisted devices that
            // need no permission guide. Every other device, including any below API 26, falls to
            // the last branch.
            if (smallWidgetGuideOnly) {
                // The rewritten route goes back into the intent, so the caller must read
                // "init_router" after this returns false to open the guide page with needPerm and
                // type set.
                val resultUri = UrlUtil.replaceQueryParams(UrlUtil.parseRoute(initialRoute.orEmpty()), params)
                intent.putExtra("init_router", resultUri.toString())
                TLog.d(TAG, "2x2 friend widget goes to guide page only, finalInitRoute:${UrlUtil.toLogString(resultUri.toString())}")
                WidgetInstallHelper.reportDispatch("dispatch_guide_small", widgetType.ordinal)
                return false // 引导页分支
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !DeviceUtils.isInWhitelist()) {
                if (DeviceUtils.needPermissionGuide(context)) {
                    // 需要权限引导
                    val resultUri = UrlUtil.replaceQueryParams(UrlUtil.parseRoute(initialRoute.orEmpty()), params)
                    intent.putExtra("init_router", resultUri.toString())
                    TLog.d(TAG, "needPermGuide finalInitRoute:${UrlUtil.toLogString(resultUri.toString())}")
                    WidgetInstallHelper.reportDispatch("dispatch_perm_guide", widgetType.ordinal)
                    return false // 引导页分支
                } else {
                    // The widget class comes from the widget type's ordinal. The Dart type is
                    // passed through convertWidgetTypeIfNeed before the pin request.
                    val widgetClass = AppWidgetHelper.getWidgetClass(widgetType.ordinal)
                    val finalDartAppWidgetType = AppWidgetHelper.convertWidgetTypeIfNeed(dartAppType)
                    TLog.d(TAG, "finalDartAppWidgetType:$finalDartAppWidgetType")
                    WidgetInstallHelper.reportDispatch("dispatch_direct", widgetType.ordinal)
                    WidgetInstallHelper.requestPinWidget(context, widgetClass, finalDartAppWidgetType)
                    return true // 直接安装分支
                }
            } else {
                val resultUri = UrlUtil.replaceQueryParams(UrlUtil.parseRoute(initialRoute.orEmpty()), params)
                intent.putExtra("init_router", resultUri.toString())
                TLog.d(TAG, "Cur device in whitelist, finalInitRoute:${UrlUtil.toLogString(resultUri.toString())}")
                // The SDK level goes in the extra so this report can be split by Android version.
                WidgetInstallHelper.reportDispatchWithExtra("dispatch_guide_whitelist", widgetType.ordinal, "sdk=${Build.VERSION.SDK_INT}")
                return false // 白名单引导页分支
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
            return false
        }
    }

    /** 解析安装请求参数：返回 (initialRoute, widgetType, scene) */
    fun parseInstallParams(intent: Intent): Triple<String?, WidgetCommonType.WidgetType, String> {
        val initialRoute = intent.getStringExtra("init_router")

        // -1 means the extra is absent, and only then is the type taken from the route.
        var widgetTypeInt = intent.getIntExtra("game_req_widget_type", -1)
        if (widgetTypeInt == -1) {
            // 未通过 extra 传入类型时，从 url 的 type 参数解析
            TLog.w(TAG, "widgetType is $widgetTypeInt, parse form initialRoute: ${UrlUtil.toLogString(initialRoute)}")
            try {
                // The route's "type" defaults to "0". If it is not numeric, toInt throws and
                // widgetTypeInt stays -1, so the range check below falls back to TYPE_FRIEND. For
                // example, "type=abc" gives TYPE_FRIEND.
                widgetTypeInt = UrlParamHelper.getQueryParam(initialRoute.orEmpty(), "type", "0").toInt()
                // When this flag is on, the route's type is read as a Dart type and mapped to a
                // widget type. Otherwise it is used directly as an ordinal.
                val enableDartTypeToWidgetType = PBConfigMgr.getInstance().getBoolean("enable_dartType_to_widgetType", false)
                if (enableDartTypeToWidgetType) {
                    widgetTypeInt = AppWidgetHelper.getWidgetTypeFromDartType(widgetTypeInt)
                }
            } catch (e: Exception) {
                TLog.e(TAG, "parse widgetType error: ${e.message} \ninitialRoute: ${UrlUtil.toLogString(initialRoute)}")
            }
        }

        // 非法类型回退为 TYPE_FRIEND
        if (widgetTypeInt < 0 || widgetTypeInt >= WidgetTypeTable.widgetTypes.size) {
            TLog.w(TAG, "unknown widgetType:$widgetTypeInt, fallback to TYPE_FRIEND")
            // Any value below 0, or at or above the number of entries, is replaced here, so the
            // index on the next line stays in range.
            widgetTypeInt = WidgetCommonType.WidgetType.TYPE_FRIEND.ordinal
        }

        val widgetType = WidgetTypeTable.widgetTypes[widgetTypeInt]
        // Scene comes from the "scene" extra first, then the route's "scene" parameter, then its
        // "game_scene" parameter.
        var scene: String? = intent.getStringExtra("scene")
        if (scene.isNullOrEmpty()) {
            scene = UrlParamHelper.getParamValue(initialRoute.orEmpty(), "scene")
        }
        if (scene.isEmpty()) {
            scene = UrlParamHelper.getParamValue(initialRoute.orEmpty(), "game_scene")
        }

        return Triple(initialRoute, widgetType, scene)
    }


    fun isUniversalWidgetApi(): Boolean {
        // A missing config key counts as enabled.
        return PBConfigMgr.getInstance().getBoolean("universal_widget_api", true)
    }

    /**
     * 将安装请求 URL 转换为引导页协议并写入 type 参数，再交给 tryDispatch 分发。
     *
     * @return 与 tryDispatch 一致
     */
    fun onInstallWidgetAction(applicationContext: Context, intent: Intent): Boolean {
        val initialRoute = intent.getStringExtra("init_router").orEmpty()
        // The default is 0 here, not -1, so a "type" value is always written into the route below.
        // If the intent has no "game_req_widget_type" extra, parseInstallParams later reads this
        // type back from the route.
        val widgetType = intent.getIntExtra("game_req_widget_type", 0)
        var uri = parseInstallRequest(initialRoute)
        try {
            if (uri == null) {
                // 不是安装请求时尝试转换为引导页协议
                TLog.w(TAG, "Not a launch widget guide, will convert to widget guide")
                // A route that is not already a guide request is converted. If conversion gives
                // null, the method logs and returns false.
                uri = UrlUtil.convertToWidgetGuide(initialRoute)
            }

            if (uri != null) {
                // 修改或添加 type 参数
                uri = UrlUtil.replaceQueryParams(uri, mapOf("type" to widgetType.toString()))
            }
            TLog.d(TAG, "after reassemble, newUrl: ${UrlUtil.toLogString(uri.toString())}")

            if (uri != null) {
                // tryDispatch reads the route from the intent, so it must be written back before
                // the call.
                intent.putExtra("init_router", uri.toString())
                // 复用 tryDispatch 的分发逻辑
                return tryDispatch(applicationContext, intent)
            } else {
                TLog.e(TAG, "ACTION_REQ_INSTALL_WIDGET null url, origin:$initialRoute")
            }
        } catch (e: Throwable) {
            TLog.e(TAG, "ACTION_REQ_INSTALL_WIDGET", e)
        }
        return false
    }

    /**
     * 解析是否是 Widget 安装请求。
     * @return 若是返回 Uri，否则返回 null
     */
    fun parseInstallRequest(url: String): Uri? {
        // An unparseable URL counts as "not an install request".
        val uri = UrlParamHelper.parseUri(url)
        if (uri == null) return null
        val path = uri.path
        val v = uri.getQueryParameter("type")
        TLog.i(TAG, "isWidgetInstallRequest path:$path type:$v")
        // Only an exact path match counts. The "type" query value is logged but does not affect
        // the result.
        return if (path == "/add_widget_guide") uri else null
    }

}
