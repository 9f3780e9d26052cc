/*
 * Sends analytics events about widgets: one when a page is launched from a widget, and a daily
 * count of installed widgets. reportLaunchFromWidget reads the intent's "url" extra and gets from,
 * type and scene from parseLaunchParams. It reports only when "from" is "app_widget", using either
 * a live-activity event name or the general launch event name. reportInstalledWidgets limits
 * itself to once per calendar day using a stored timestamp, which InstallTimeCallback updates only
 * after a successful report. Both report methods catch every throwable, so a failure never reaches
 * the caller.
 */
package app.widget

import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.utils.GameReInstallLogic
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.AppEnvInfo
import com.alletia.meemo.utils.NumberFormatUtil
import com.alletia.meemo.utils.UrlParamHelper
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.QAPMReport
import com.alletia.meemo.utils.report.ReportUtil

/**
 * 单一职责：Widget 相关自运营上报。
 * 覆盖：从 Widget 启动的上报、已安装 Widget 数量统计上报。
 */
object WidgetReportHelper {
    private const val TAG = "WidgetReportHelper"

    /**
     * 上报从插件/Widget 启动当前页面的事件。
     *
     * @param intent 包含 url 参数的 Intent
     */
    fun reportLaunchFromWidget(intent: Intent) {
        try {
            val initialRoute = intent.getStringExtra("url")
            val (from, type, scene) = parseLaunchParams(initialRoute)
            // The URL is parsed again here to read "extra" and "sub_type", which parseLaunchParams
            // does not return.
            var uri = UrlParamHelper.parseUri(initialRoute)
            TLog.d(TAG, "reportLaunchFromWidget url:$initialRoute")
            // A null or missing "from" also ends the method without reporting.
            if (from != "app_widget") {
                TLog.e(TAG, "reportLaunchFromWidget not launch from widget, return")
                return
            }

            // 上报事件
            val extra = uri?.getQueryParameter("extra").orEmpty()
            TLog.d(TAG, "reportLaunchFromWidget launch from widget, extra:$extra uri:$uri")
            val subType = uri?.getQueryParameter("sub_type").orEmpty()
            // A launch counts as live activity when either "sub_type" or scene equals
            // "live_activity". When the config flag is off, every widget launch is reported as
            // "launch_from_widget".
            if (PBConfigMgr.getInstance().getBoolean("sep_live_activity_launch", true) && (subType == "live_activity" || scene == "live_activity")) {
                TLog.d(TAG, "reportLaunchFromWidget push")
                ReportUtil.reportEvent(
                    "ei", HashMap<String, String>().apply {
                        put("name", "live_activity_launch")
                        put("type", type.orEmpty())
                        put("scence", scene.orEmpty())
                        put("extra", extra)
                    })
            } else {
                ReportUtil.reportEvent(
                    "ei", HashMap<String, String>().apply {
                        put("name", "launch_from_widget")
                        put("type", type.orEmpty())
                        put("scence", scene.orEmpty())
                        put("extra", extra)
                    })
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun reportInstalledWidgets(context: Context) {
        try {
            val lastInstallTime = MMKVUtil.decodeLong("last_report_install_time")
            val reportInstalledWidget = PBConfigMgr.getInstance().getBoolean("report_installed_widget", true)
            // 每天只上报一次安装 widget
            if (!reportInstalledWidget || DateUtils.isToday(lastInstallTime)) return

            val widgetTypes = AppWidgetHelper.getInstalledWidgetTypes(context)
            // A count of zero sends nothing and stores no timestamp, so the check runs again on
            // the next call.
            if (widgetTypes > 0) {
                val freeBytes = AppEnvInfo.getDataFreeBytes()
                // Converts bytes to MiB, for example 1572864 bytes gives 1.5, before formatting to
                // two decimals.
                val dis = freeBytes * 1.0 / (1024 * 1024)
                val freeSpaceSize = NumberFormatUtil.formatTwoDecimals(dis)
                val runtimeInstructionSet = AppEnvInfo.getRuntimeInstructionSet()
                val map = HashMap<String, String>().apply {
                    put("name", "installed_widget")
                    put("type", widgetTypes.toString())
                    put("code", freeSpaceSize)
                    put("desc", runtimeInstructionSet)
                    put("scence", GameReInstallLogic.getGameInstallFlag())
                }
                // The timestamp is written only by the callback on success, so a failed send is
                // retried on a later call the same day.
                ReportUtil.reportEvent("ei", map, callback = InstallTimeCallback("last_report_install_time"))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
        }
    }

    private class InstallTimeCallback(private val key: String) : QAPMReport.ReportCallback {
        override fun onResult(success: Boolean, message: String?) {
            if (success) {
                MMKVUtil.encodeLong(key, System.currentTimeMillis())
            }
        }
    }

    private fun parseLaunchParams(initialRoute: String?): Triple<String?, String?, String?> {
        val uri = UrlParamHelper.parseUri(initialRoute)

        var from = uri?.getQueryParameter("from")
        var type = uri?.getQueryParameter("type")
        var scene = uri?.getQueryParameter("scene")

        // Raw-string extraction is a fallback for when the Uri gives a blank or null value, such
        // as a URL that does not parse. The scene fallback looks for the key "scence", not
        // "scene".
        if (from.isNullOrBlank() && initialRoute?.contains("from=") == true) {
            from = UrlParamHelper.extractParam(initialRoute, "from")
        }
        if (type.isNullOrBlank() && initialRoute?.contains("type=") == true) {
            type = UrlParamHelper.extractParam(initialRoute, "type")
        }
        if (scene.isNullOrBlank() && initialRoute?.contains("scence=") == true) {
            scene = UrlParamHelper.extractParam(initialRoute, "scence")
        }
        TLog.d(TAG, "launch from: from: $from scene:$scene url:$initialRoute")
        return Triple(from, type, scene)
    }

}
