/*
 * Handles the two broadcasts sent when a push notification is closed. An explicit dismiss cancels
 * the notification itself, while a swipe-delete leaves that to the system. Both release the
 * msgId's duplicate record through LocalNotifier and report the event with the passed-through push
 * type.
 */
package com.alletia.meemo.appwidget.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.alletia.common.log.TLog

/**
 * 接收通知被关闭的广播，清除 msgId 防重 + 上报 dismiss 事件 + 取消通知
 * dismiss：通知关闭按钮主动关闭
 * deleted：用户侧滑移除（不取消通知）
 * 入参包含 push_type，上报时一并透传 type
 */
class PushDismissReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return
        val action = intent.action ?: return
        if (action != ACTION_DISMISS && action != ACTION_DELETED) return

        // Missing extras fall back to -1 and an empty msgId. Only the dismiss path rejects a
        // negative id, and an empty msgId skips forgetShown but is still reported.
        val notifId = intent.getIntExtra(EXTRA_NOTIF_ID, -1)
        val msgId = intent.getStringExtra(EXTRA_MSG_ID) ?: ""
        val type = intent.getStringExtra(EXTRA_PUSH_TYPE)

        try {
            // A return inside these branches leaves onReceive entirely; type may be null, in which
            // case the report omits the type field.
            when (action) {
                ACTION_DISMISS -> {
                    if (notifId < 0) {
                        TLog.w("PushDismiss", "dismiss: invalid notifId=$notifId")
                        return
                    }
                    // 主动关闭：取消通知 + 释放防重状态
                    NotificationManagerCompat.from(context.applicationContext).cancel(notifId)
                    if (msgId.isNotEmpty()) {
                        LocalNotifier.forgetShown(msgId)
                    }
                    TLog.i("PushDismiss", "dismissed notifId=$notifId msgId=$msgId type=$type")
                    PushReporter.reportDismiss(msgId, type)
                }
                ACTION_DELETED -> {
                    // 侧滑移除：不手动 cancel，仅释放防重状态
                    if (msgId.isNotEmpty()) {
                        LocalNotifier.forgetShown(msgId)
                    }
                    TLog.i("PushDismiss", "swipe deleted notifId=$notifId msgId=$msgId type=$type")
                    PushReporter.reportSwipeDismiss(msgId, type)
                }
            }
        } catch (t: Throwable) {
            TLog.e("PushDismiss", "onReceive failed action=$action notifId=$notifId", t)
        }
    }

    companion object {
        const val ACTION_DISMISS = "com.alletia.meemo.push.dismiss"
        // 侧滑移除通知时触发
        const val ACTION_DELETED = "com.alletia.meemo.push.deleted"
        /**
         * These are the extra keys onReceive reads, so the intents that fire these actions must
         * put their values under the same names.
         */
        const val EXTRA_NOTIF_ID = "notif_id"
        const val EXTRA_MSG_ID = "msg_id"
        // 推送类型
        const val EXTRA_PUSH_TYPE = "push_type"
    }
}
