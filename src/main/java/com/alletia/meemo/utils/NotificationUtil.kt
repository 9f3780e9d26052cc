/*
 * Moves a Service into the foreground with a fixed title and text. It first creates the
 * notification channel on Android O and later. On Android 14 and later it passes the short-service
 * foreground type. buildNotification supplies the notification, binding it to the same channel id
 * and loading icons from NotificationRes.
 */
package com.alletia.meemo.utils

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.ServiceCompat

object NotificationUtil {

    private const val CHANNEL_ID = "meemo_sdk_notify_channel_id"
    private const val NOTIFICATION_ID = 273

    /**
     * Any failure, such as a missing foreground-service permission or an undeclared service type,
     * is caught and logged as just "e", so callers can't tell whether the service reached the
     * foreground. Calling again with the same notificationId replaces the shown notification.
     */
    @JvmStatic
    @SuppressLint("NewApi")
    fun startForegroundNotification(
        service: Service,
        channel: String = CHANNEL_ID,
        channelName: String = "PUBG Club",
        notificationId: Int = NOTIFICATION_ID,
    ) {
        try {
            val notificationManager =
                service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This local NotificationChannel shadows the String parameter only inside this
                // block; the later calls to buildNotification get the String channel id again.
                val channel = NotificationChannel(
                    channel,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT,
                )
                notificationManager.createNotificationChannel(channel)
            }

            // From API 34 a foreground service must state a type that matches its manifest
            // declaration. The short-service type also limits how long it may stay in the
            // foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceCompat.startForeground(
                    service,
                    notificationId,
                    buildNotification(service, channel),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
                )
            } else {
                service.startForeground(notificationId, buildNotification(service, channel))
            }
        } catch (tx: Throwable) {
            Log.e("NotificationUtil", "e")
        }
    }

    @JvmStatic
    private fun buildNotification(context: Context, channelId: String): Notification {
        val nb = Notification.Builder(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nb.setChannelId(channelId)
        }
        nb.setDefaults(Notification.DEFAULT_ALL)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, NotificationRes.largeIcon))
            .setSmallIcon(NotificationRes.smallIcon)
            .setContentTitle("PUBG MOBILE CLUB")
            .setContentText("You are visiting the CLUB...")
        return nb.build()
    }
}
