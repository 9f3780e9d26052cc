/*
 * Turns parsed push data into system notifications after three filters: notification permission,
 * OS level for live updates, and a per-msgId duplicate check. Messages that pass are posted on a
 * worker thread. handleData parses the data and reports receipt, then hands the message to
 * notifyMessage, and showNotification builds the notification, posts it and reports show. The
 * duplicate check uses one bounded map that cancelMessage and forgetShown also share; they remove
 * entries so the same msgId can be shown again.
 */
package com.alletia.meemo.appwidget.push

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.ThreadPoolUtil

/**
 * 本地通知显示器
 * 接收推送消息后，构造通知并交由系统展示
 *
 * 防重：以 msgId 为键，进程内保留最近 20 个已展示的 msgId，重复消息直接丢弃。
 */
object LocalNotifier {

    /**
     * accessOrder=true keeps entries in least-recently-used order, and a put on an existing key
     * refreshes it. Once a 21st distinct msgId is added, the stalest entry is evicted, so at most
     * 20 are remembered and an evicted msgId can be shown again.
     */
    private class ShownOnceMap : LinkedHashMap<String, Boolean>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean {
            return size > 20
        }
    }

    /** 以 msgId 为键，防止同一消息重复展示 */
    private val shownOnce: MutableMap<String, Boolean> = ShownOnceMap()

    /**
     * 处理一条原始推送 data 字段
     * 解析失败则忽略
     */
    fun handleData(context: Context, data: Map<String, String>) {
        val msg = LocalPushMessage.parse(data)
        if (msg == null) {
            TLog.w("LocalNotifier", "handleData: parse null, drop")
            return
        }
        // Receipt is reported before any permission, OS-level or duplicate check, so messages
        // dropped later still count as received.
        PushReporter.reportReceive(msg)
        notifyMessage(context, msg)
    }

    fun notifyMessage(context: Context, msg: LocalPushMessage) {
        val appCtx = context.applicationContext
        if (!isNotificationAllowed(appCtx)) {
            TLog.w("LocalNotifier", "notify: POST_NOTIFICATIONS not granted, drop msgId=${msg.msgId}")
            return
        }
        // Live Update 仅在 SDK 36 及以上展示，低于 36 直接丢弃
        if (msg.isLiveUpdate && Build.VERSION.SDK_INT < 36) {
            TLog.i("LocalNotifier", "notify: skip live update on os<36 (SDK_INT=${Build.VERSION.SDK_INT}) msgId=${msg.msgId}")
            return
        }
        // 常规消息按 msgId 防重，Live Update 不参与防重
        if (!msg.isLiveUpdate) {
            // put returns the previous value, so a non-null result means the msgId was already
            // recorded. The id is recorded before the notification is built, so a later build or
            // post failure still leaves it marked until forgetShown or cancelMessage clears it.
            val dup = synchronized(shownOnce) {
                shownOnce.put(msg.msgId, true) != null
            }
            if (dup) {
                TLog.i("LocalNotifier", "notify: duplicate msgId=${msg.msgId}, skip")
                return
            }
        }
        ThreadPoolUtil.execute {
            showNotification(appCtx, msg)
        }
    }

    private fun isNotificationAllowed(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return false
        }
        // Reached on every API level; below 33 only the app-level notification switch is
        // consulted.
        return try {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        } catch (t: Throwable) {
            // 查询失败时按允许处理
            true
        }
    }

    private fun showNotification(context: Context, msg: LocalPushMessage) {
        try {
            val notification = PushNotifFactory.build(context, msg)
            if (notification == null) {
                TLog.e("LocalNotifier", "notify: build null, msgId=${msg.msgId}")
                return
            }
            NotificationManagerCompat.from(context).notify(msg.notificationId, notification)
            TLog.i("LocalNotifier", "notify success id=${msg.notificationId} type=${msg.type} msgId=${msg.msgId}")
            // 展示成功后上报 show 事件
            PushReporter.reportShow(msg)
        } catch (t: Throwable) {
            TLog.e("LocalNotifier", "notify exception msgId=${msg.msgId}", t)
        }
    }

    fun cancelNotification(context: Context, id: Int) {
        try {
            NotificationManagerCompat.from(context.applicationContext).cancel(id)
            TLog.i("LocalNotifier", "cancel id=$id")
        } catch (t: Throwable) {
            TLog.e("LocalNotifier", "cancel failed id=$id", t)
        }
    }

    fun cancelMessage(context: Context, msg: LocalPushMessage) {
        synchronized(shownOnce) {
            shownOnce.remove(msg.msgId)
        }
        PushReporter.reportCancel(msg)
        cancelNotification(context, msg.notificationId)
    }

    /**
     * 清除 msgId 的防重状态，允许同 msgId 再次展示
     */
    fun forgetShown(msgId: String) {
        synchronized(shownOnce) {
            shownOnce.remove(msgId)
        }
    }
}
