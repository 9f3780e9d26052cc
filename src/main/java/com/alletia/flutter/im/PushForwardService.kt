/*
 * A bound service that receives push data maps as Messages and turns them into local notifications
 * on the main thread. Clients build messages with buildMessage, which puts each entry into a
 * Bundle under its own key. The handler unpacks the string values back into a map, reports the
 * forward, then hands the map to LocalNotifier. Errors during handling are logged and reported,
 * never rethrown to the looper.
 */
package com.alletia.flutter.im

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.push.LocalNotifier
import com.alletia.meemo.appwidget.push.LocalPushMessage
import com.alletia.meemo.appwidget.push.PushReporter
import crashreport.CrashReporter

/**
 * 推送转发服务：接收客户端转发的推送数据，交给本地通知处理
 */
class PushForwardService: Service() {
    companion object {
        private const val TAG = "PushForwardService"

        fun buildMessage(data: Map<String, String>): Message {
            val bundle = Bundle()
            data.forEach { (k, v) -> bundle.putString(k, v) }
            val msg = Message.obtain()
            // The handler below never checks what; every message is treated the same way.
            msg.what = 1
            msg.data = bundle
            return msg
        }

    }

    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            try {
                val data = msg.data ?: return
                val map = HashMap<String, String>()
                for (k in data.keySet()) {
                    // Non-string values are skipped, so a map built by buildMessage round-trips
                    // intact, while other kinds of extras are dropped.
                    val v = data.getString(k) ?: continue
                    map[k] = v
                }
                // A message with no string entries ends here, without a report or a notification.
                if (map.isEmpty()) {
                    TLog.w(TAG, "handleMessage: empty data, drop")
                    return
                }

                TLog.i(TAG, "handleMessage: keys=${map.keys}")

                // 1. 解析 payload 填充 msgId/type 字段，供上报使用（字段缺失时是 null）
                val pushMsg = LocalPushMessage.parse(map)

                // 2. 上报转发事件
                //    优先用解析后的固定字段；解析失败或字段缺失时从原始数据中取
                PushReporter.reportForward(
                    pushMsg?.msgId ?: (map["msg_id"] ?: map["msgId"] ?: map["id"]),
                    pushMsg?.type?.wire ?: map["type"]
                )

                // 3. 直接走本地手机通知管线
                val ctx = applicationContext
                LocalNotifier.handleData(ctx, map)
            } catch (t: Throwable) {
                TLog.e(TAG, "handleMessage err", t)
                CrashReporter.reportError("PushForwardService.handleMessage", t)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        TLog.i(TAG, "onBind action=${intent?.action}")
        return messenger.binder
    }

    /**
     * Declared after onBind but set at construction, before any bind can reach onBind.
     */
    private val messenger = Messenger(handler)

    override fun onCreate() {
        super.onCreate()
        TLog.i(TAG, "onCreate pid=${Process.myPid()}")
    }

    override fun onDestroy() {
        super.onDestroy()
        TLog.i(TAG, "onDestroy")
    }

    override fun onUnbind(intent: Intent?): Boolean {
        TLog.i(TAG, "onUnbind")
        // Returning false means onRebind is not called when clients bind again later.
        return false
    }
}
