/*
 * Lets test broadcasts inject push operations, but only when isInjectAllowed passes. onReceive
 * flattens the intent extras into a string map, strips the op key and branches on it. cancel
 * parses the rest into a message and goes through LocalNotifier.cancelMessage, report_token
 * forwards a token, and anything else is wrapped as a widget_push event. Both forwarding paths
 * build a JSON payload and call MeemoSDK.event by reflection, and each stage catches and logs its
 * own exceptions.
 */
package com.alletia.meemo.appwidget.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alletia.common.log.TLog
import com.alletia.flutter.MeemoSDK
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.config.PBConfigMgr
import org.json.JSONObject

/**
 * 本地推送注入接口，用于测试
 * 仅在 dev 环境或 openid 命中白名单时生效
 *
 * 支持的 op：
 *   cancel       ：解析消息并取消对应通知
 *   report_token ：将 token 透传给 Flutter 层
 *   其他         ：包装成 widget_push 事件下发到 Flutter 层
 */
class PushTestReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return
        if (ACTION_TEST_PUSH != intent.action) return
        // 注入端开关：dev 环境直接放行；否则需 openid 命中白名单
        if (!isInjectAllowed()) {
            TLog.w("PushTestReceiver", "ignored: guard blocked, debug=false env=${UserMgr.instance.env} openid=${UserMgr.instance.openid}")
            return
        }
        try {
            val data = HashMap<String, String>()
            val extras = intent.extras
            if (extras != null) {
                for (key in extras.keySet()) {
                    // Each non-null extra is stored as its toString, so an Int extra 5 becomes
                    // "5"; null values are skipped.
                    val v = extras.get(key)
                    // 跳过值为 null 的项
                    val s = v?.toString() ?: continue
                    data[key] = s
                }
            }
            // op=cancel 走取消路径
            val op = data.remove("op")
            TLog.i("PushTestReceiver", "inject test push: op=$op data=$data")
            if (op == "cancel") {
                val canceled = LocalPushMessage.parse(data)
                if (canceled == null) {
                    TLog.w("PushTestReceiver", "cancel: parse null")
                } else {
                    LocalNotifier.cancelMessage(context, canceled)
                }
                return
            }
            // op=report_token 将 token 透传给 Flutter 层
            if (op == "report_token") {
                val token = data[TOKEN_KEY] ?: ""
                if (token.isBlank()) {
                    TLog.w("PushTestReceiver", "report_token: token blank, ignore")
                    return
                }
                reportPushToken(context, token)
                return
            }
            dispatchWidgetPush(context, data)
        } catch (t: Throwable) {
            TLog.e("PushTestReceiver", "onReceive error", t)
        }
    }

    /**
     * 将 token 回传到 Flutter 层（event action = report_push_token）
     * 通过反射调用 MeemoSDK.event(context, json)
     */
    private fun reportPushToken(context: Context, token: String) {
        try {
            val data = org.json.JSONObject()
            data.put(TOKEN_KEY, token)
            val payload = org.json.JSONObject()
            payload.put("action", ACTION_REPORT_PUSH_TOKEN)
            payload.put("data", data)
            // invoke passes null as the receiver, which works only if the resolved event method is
            // static; any lookup or call failure lands in the catch below.
            MeemoSDK.javaClass.getMethod("event", Context::class.java, String::class.java)
                .invoke(null, context, payload.toString())
            TLog.i("PushTestReceiver", "report_token dispatched, tokenLen=${token.length}")
        } catch (t: Throwable) {
            TLog.e("PushTestReceiver", "dispatchReportToken failed", t)
        }
    }

    /**
     * 将透传数据包装成 widget_push 事件下发到 Flutter 层
     */
    private fun dispatchWidgetPush(context: Context, data: Map<String, String>) {
        try {
            val dataJson = org.json.JSONObject()
            // All remaining entries go into data as strings, so the Flutter side receives exactly
            // the extras minus op.
            for ((k, v) in data) dataJson.put(k, v)
            val payload = org.json.JSONObject()
            payload.put("action", "widget_push")
            payload.put("data", dataJson)
            MeemoSDK.javaClass.getMethod("event", Context::class.java, String::class.java)
                .invoke(null, context, payload.toString())
        } catch (t: Throwable) {
            TLog.e("PushTestReceiver", "dispatchToMeemoSdk failed", t)
        }
    }

    companion object {
        const val ACTION_TEST_PUSH = "com.alletia.meemo.push.test"
        private const val TOKEN_KEY = "token"
        private const val ACTION_REPORT_PUSH_TOKEN = "report_push_token"
        /**
         * 注入开关判定
         * 允许的场景：dev 环境 / openid 命中配置 push_test_whitelist（逗号分隔）
         */
        fun isInjectAllowed(): Boolean {
            // A dev environment (isDev) passes outright. Otherwise the openid must equal one
            // trimmed entry of the comma-separated whitelist, so " a1, b2 " with openid "b2"
            // matches. Because an empty openid returns early, blank entries such as the one in
            // "a1,,b2" can never match.
            val um = UserMgr.instance
            if (um.isDev()) return true
            val openid = um.openid
            if (openid.isEmpty()) return false
            val list = PBConfigMgr.instance.getString("push_test_whitelist", "")
            if (list.isBlank()) return false
            return list.split(',').any { it.trim() == openid }
        }
    }
}
