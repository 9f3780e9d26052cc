package com.alletia.meemo.utils

import com.alletia.meemo.appwidget.R

/** Icons of the SDK's own notifications. */
object NotificationRes {
    val largeIcon = R.drawable.meemo_notification_large
    val smallIcon = R.drawable.ic_push_notification
}
