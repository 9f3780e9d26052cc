package pushchannel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.push.LocalPushMessage

/** Notification channels of local pushes: one for messages, one (high importance) for live updates. */
object PushChannelManager {
    private const val CHANNEL_MESSAGE = "meemo_push_message"
    private const val CHANNEL_LIVE_UPDATE = "meemo_push_live_update"

    fun ensureChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_MESSAGE, context.getString(R.string.alletia_push_channel_message), NotificationManager.IMPORTANCE_DEFAULT)
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_LIVE_UPDATE, context.getString(R.string.alletia_push_channel_live), NotificationManager.IMPORTANCE_HIGH)
        )
    }

    fun channelIdOf(msg: LocalPushMessage): String = if (msg.isLiveUpdate) CHANNEL_LIVE_UPDATE else CHANNEL_MESSAGE
}
