/*
 * Reports a launch event when an intent carries a cmd JSON string in its "extra" extra, gated by
 * remote config flags. handleLaunchIntent runs a chain of early returns: kill switch, empty cmd,
 * optional widget refresh, name whitelist, URI lookup and the from check, and only then builds and
 * sends the report map. Any throwable in the chain is logged and swallowed, so callers never see
 * an exception from it.
 */
package com.alletia.flutter.im

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.utils.UrlParamHelper
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.ReportUtil

/**
 * 小组件拉起游戏的启动事件上报
 */
object GameLaunchEventHandler {

    private fun isCollectAllLaunchEvent() = PBConfigMgr.getInstance().getBoolean("collect_all_game_launch_event", false)
    /**
     * Defaults to true, so when the config key is absent the whole handler returns at its first
     * check and reports nothing.
     */
    fun isLaunchEventDisabled() = PBConfigMgr.getInstance().getBoolean("disable_game_launch_event", true)

    /**
     * 解析 intent 中 extra 的 cmd json（含 name、uri），上报从小组件拉起的事件
     */
    fun handleLaunchIntent(context: Context, intent: Intent) {

        try {
            if (isLaunchEventDisabled()) {
                Log.i("GameLaunchEvent", "disable _game_launch_event")
                return
            }

            val intentCmd: String? = intent.getStringExtra("extra")
            if (intentCmd.isNullOrEmpty()) {
                TLog.e("GameLaunchEvent", "empty cmd")
                return
            }

            // -1 marks a missing position; the value is only logged and never goes into the
            // report.
            val intentItemPos: Int = intent.getIntExtra("item_pos", -1)
            TLog.d("GameLaunchEvent", "action:${intent.action} cmdJson:${intentCmd} openid:${UserMgr.getInstance().openid} posId:$intentItemPos")

            // 4. 配置开启时，拉起即触发小组件刷新
            // Refresh happens before the cmd is parsed and filtered, so it runs even when the
            // event is later not reported.
            if (PBConfigMgr.getInstance().getBoolean("launch_trigger_refresh", false)) {
                AppWidgetHelper.launchTriggerWidgetRefresh(context)
            }

            // 5. 解析 cmd json
            val cmdMap = Gson().fromJson(intentCmd, MutableMap::class.java) as Map<String, Any?>
            // A missing or null name becomes empty; a non-string name throws ClassCastException,
            // which the outer catch logs.
            val name: String = (cmdMap["name"] as String?) ?: ""

            // 6. name 需包含在配置的白名单中
            val whiteListed: String = PBConfigMgr.getInstance().getString("game_launch_event", "onCreate,onNewIntent")
            // A substring test on the comma-joined config string, not a list lookup: with the
            // default "onCreate,onNewIntent", the name "onNewIntent" passes and "onResume" returns
            // here.
            if (!whiteListed.contains(name)) {
                TLog.w("GameLaunchEvent", "parseWidgetLaunchEvent " + name + " not in white list: " + whiteListed)
                return
            }

            // intent 自带的 data 优先于 cmd 中的 uri
            val parsedUri: Uri? = UrlParamHelper.parseUri(cmdMap["uri"] as String?)
            val fullUri: Uri? = intent.data ?: parsedUri
            if (fullUri == null) {
                TLog.w("GameLaunchEvent", "parseWidgetLaunchEvent uri is null")
                return
            }
            // link中的from=xxx
            val from = fullUri.getQueryParameter("from")

            // 重点:只上报从"小组件"拉起的事件，除非配置了收集全部
            if (from != "app_widget" && !isCollectAllLaunchEvent()) {
                TLog.w("GameLaunchEvent", "parseWidgetLaunchEvent from: " + from)
                return
            }

            // 重点:hot_launch 是否是热启动, onNewIntent=1,热启动, 非热启动则是0
            val hotLaunch = if ("onNewIntent".equals(name, true)) "1" else "0"
            val urlStr: String = fullUri.toString()
            val pushType: String? = fullUri.getQueryParameter("type")
            val scene: String? = fullUri.getQueryParameter("scene")
            val extra: String? = fullUri.getQueryParameter("extra")
            // The Char '1' is written by Gson as a JSON string, so a cold launch gives
            // {"code":"1","hot_launch":"0"}.
            val descJsonStr = Gson().toJson(
                mapOf(
                    "code" to '1',
                    "hot_launch" to hotLaunch,
                )
            )
            TLog.d("GameLaunchEvent", "parseWidgetLaunchEvent launch from: " + from + " scene:" + scene + " extra:" + extra + " url:" + urlStr + " descJsonStr:" + descJsonStr)
            // toString() on an absent query value yields the text "null", so missing type, scene
            // or extra parameters are sent as "null" rather than left out.
            val event: Map<String, String> = mapOf(
                "name" to "launch_from_widget",
                "type" to pushType.toString(),
                "scence" to scene.toString(),
                "extra" to extra.toString(),
                "third_code" to "1",
                "desc" to descJsonStr,
            )
            // Reached only when every check above passed.
            ReportUtil.reportEvent("ei", event)
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e("GameLaunchEvent", "", t)
        }
    }

}
