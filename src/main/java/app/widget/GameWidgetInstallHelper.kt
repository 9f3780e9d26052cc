/*
 * Handles a game's request to put a widget on the home screen. The method parses the intent, saves
 * login info when the config allows, and records the request. It then either asks the launcher to
 * pin the widget directly or opens the club at an add_widget_guide route, and reports which path
 * was taken.
 */
package app.widget

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import com.alletia.common.log.TLog
import com.alletia.flutter.MeemoSDK
import com.alletia.flutter.utils.AuthUtil
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.util.WidgetInstallHelper
import com.alletia.meemo.utils.DeviceUtils
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.ReportUtil

/**
 * 处理游戏侧发起的桌面挂件安装请求
 */
internal object GameWidgetInstallHelper {
    private const val TAG = "GameWidgetInstallHelper"

    /**
     * 将参数拼成 add_widget_guide 路由并拉起 club
     */
    private fun launchPinWidgetRequest(context: Context, widgetType: Int, initRoute: String) {
        // The result always begins "/add_widget_guide?&". Example: type 3 with initRoute
        // "openid=a" gives "/add_widget_guide?&type=3&needPerm=1&openid=a". A route that already
        // has "type=" keeps its own value.
        val confValue = StringBuilder("/add_widget_guide?")
        if (!initRoute.contains("type=")) {
            confValue.append("&type=$widgetType")
        }
        confValue.append("&needPerm=1&$initRoute")
        val finalInitialRoute = confValue.toString()
        TLog.d(
            TAG, "pin_widget_request hasOpenid:${
                finalInitialRoute.contains(
                    "openid",
                    ignoreCase = true
                )
            }" +
                    " hasTicket:${finalInitialRoute.contains("ticket", ignoreCase = true)}" +
                    " finalInitialRoute:$finalInitialRoute"
        )
        MeemoSDK.launchClub(context, finalInitialRoute)
    }

    fun installWidgetFromIntent(applicationContext: Context, intent: Intent) {
        val (initRouter, widgetType, extraInfo) = WidgetDispatcher.parseInstallParams(intent)
        try {
            // Login info is saved only when the no_event flag is on and the route contains
            // "openid" in any letter case. Errors here do not stop the install.
            val saveUserInfo = PBConfigMgr.getInstance().getBool("no_event", false)
            TLog.d(TAG, "saveUserInfo:$saveUserInfo")
            if (initRouter?.contains("env=0") == true) {
                Log.d(TAG, "ACTION_REQ_INSTALL_WIDGET widgetType:$widgetType initRouter:$initRouter")
            }
            if (saveUserInfo && initRouter?.contains("openid", ignoreCase = true) == true) {
                AuthUtil.saveGameInfo(applicationContext, initRouter)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "pin_widget_request", t)
        }
        // Recorded before the install path is chosen, so the record is kept even if the later
        // steps fail.
        WidgetInstallHelper.recordInstallRequest(widgetType, extraInfo)

        try {
            val dartWidgetType = AppWidgetHelper.getDartAppType(widgetType.ordinal)
            val needPerm = DeviceUtils.needPinPermission(applicationContext)
            TLog.i(TAG, "needPerm:$needPerm manu:${Build.MANUFACTURER}")
            // Reported as the channel: true whenever the guide page or the pin permission applies.
            val isOfficialWidget = DeviceUtils.useGuidePage() || needPerm
            // A direct launcher pin happens only on API 26+ with no guide page and no permission
            // needed. Every other case opens the guide route in the club.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !DeviceUtils.useGuidePage()) { // 新机型
                if (needPerm) {
                    launchPinWidgetRequest(
                        applicationContext,
                        dartWidgetType,
                        AuthUtil.getLegalSnsParam(initRouter)
                    )
                } else {
                    WidgetInstallHelper.requestPinWidget(
                        applicationContext,
                        AppWidgetHelper.getWidgetClass(widgetType.ordinal),
                        AppWidgetHelper.convertWidgetTypeIfNeed(dartWidgetType)
                    )
                }
            } else { // 老机型
                launchPinWidgetRequest(
                    applicationContext,
                    dartWidgetType,
                    AuthUtil.getLegalSnsParam(initRouter)
                )
            }
            ReportUtil.reportEvent(
                "ei", hashMapOf(
                    "name" to "game_install_widget",
                    "type" to "$widgetType",
                    "scence" to extraInfo,
                    "channel" to isOfficialWidget.toString()
                )
            )
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "", t)
        }
    }
}
