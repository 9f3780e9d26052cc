/*
 * Turns a LocalPushMessage into an Android Notification, or null when every route fails. build is
 * the entry point. For live updates on API 36 and above it first tries a platform
 * Notification.Builder carrying a ProgressStyle created by reflection. A null result from that
 * route falls back to the compat builder, which either adds a progress bar or a message style. Any
 * exception thrown on the way is caught and retried once through a stripped-down builder. Every
 * route shares the same helpers for the status icon, bitmap loading and PendingIntents, whose
 * request codes are derived from notificationId so the content, action and delete intents of one
 * message stay distinct. The object keeps no mutable state.
 */
package com.alletia.meemo.appwidget.push

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat

import com.alletia.avif.CloudInfinite
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.utils.config.PBConfigMgr

import pushchannel.PushChannelManager

object PushNotifFactory {
    private const val TAG = "PushNotifFactory"

    /**
     * Has three levels of fallback. buildProgressStyle catches its own failures and returns null,
     * which sends the message to buildStandard. Exceptions from ensureChannels or buildStandard
     * land in the catch and go to buildMinimal. The result is null only when buildMinimal also
     * throws.
     */
    fun build(context: Context, msg: LocalPushMessage): Notification? {
        return try {
            // Runs before any builder is given the channel id from channelIdOf(msg).
            PushChannelManager.ensureChannels(context)
            // Only live updates on API 36 or higher take the ProgressStyle route. Every other
            // message, and a ProgressStyle attempt that yields null, uses the compat builder.
            if (msg.isLiveUpdate && Build.VERSION.SDK_INT >= 36) {
                buildProgressStyle(context, msg) ?: run {
                    TLog.w(TAG, "ProgressStyle build null, fallback to compat")
                    buildStandard(context, msg)
                }
            } else {
                buildStandard(context, msg)
            }
        } catch (t: Throwable) {
            TLog.e(TAG, "build failed, try minimal fallback", t)
            buildMinimal(context, msg)
        }
    }

    /**
     * Sets the fields shared by both compat variants, then hands the builder to exactly one
     * applier. Auto-cancel is off for live updates, so tapping a progress notification does not
     * remove it.
     */
    private fun buildStandard(context: Context, msg: LocalPushMessage): Notification {
        val builder = NotificationCompat.Builder(context, PushChannelManager.channelIdOf(msg))
            .setSmallIcon(resolveStatusIcon(context))
            .setContentTitle(msg.title)
            .setContentText(msg.body)
            .setAutoCancel(!msg.isLiveUpdate)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(createContentIntent(context, msg))
            .setDeleteIntent(createDeleteIntent(context, msg))

        if (msg.isLiveUpdate) {
            applyLiveUpdate(context, builder, msg)
        } else {
            applyMessageStyle(context, builder, msg)
        }

        return builder.build()
    }

    /**
     * Calls ensureChannels again because the failure that led here may have come from that call.
     * Drops styles, images and actions, so fewer calls can throw. A blank title is replaced with a
     * fixed word.
     */
    private fun buildMinimal(context: Context, msg: LocalPushMessage): Notification? {
        return try {
            PushChannelManager.ensureChannels(context)
            NotificationCompat.Builder(context, PushChannelManager.channelIdOf(msg))
                .setSmallIcon(resolveStatusIcon(context))
                .setContentTitle(msg.title.ifBlank { "Notification" })
                .setContentText(msg.body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(createContentIntent(context, msg))
                .setDeleteIntent(createDeleteIntent(context, msg))
                .build()
        } catch (t: Throwable) {
            TLog.e(TAG, "buildMinimal failed", t)
            null
        }
    }

    /**
     * Uses the platform builder rather than NotificationCompat, because the reflected
     * ProgressStyle is a platform Notification.Style and the compat setStyle does not accept it.
     */
    private fun buildProgressStyle(context: Context, msg: LocalPushMessage): Notification? {
        return try {
            TLog.i(
                TAG,
                "buildProgressStyle: msgId=${msg.msgId} progress=${msg.progress}/${msg.progressMax} " +
                    "finished=${msg.finished} indeterminate=${msg.isIndeterminate} segs=${msg.segments}"
            )

            val channelId = PushChannelManager.channelIdOf(msg)
            // Falls back to a fixed ARGB colour when the message has none, so setColor and the
            // progress segments always get a value.
            val colorArgb = msg.colorArgb() ?: 0xFF4C8DFF.toInt()

            val raw = Notification.Builder(context, channelId)
                .setSmallIcon(resolveStatusIcon(context))
                .setContentTitle(msg.title)
                .setContentText(msg.statusText ?: msg.body)
                .setContentIntent(createContentIntent(context, msg))
                .setDeleteIntent(createDeleteIntent(context, msg))
                .setOnlyAlertOnce(true)
                .setOngoing(msg.ongoing)
                .setAutoCancel(false)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setColor(colorArgb)
                .setColorized(true)

            // Requests the large icon at 256x256. If the icon is missing or fails to load,
            // loadBitmap returns null and the icon is skipped.
            loadBitmap(context, msg.largeIcon, 256, 256)?.let { raw.setLargeIcon(it) }

            // Shows at most three actions. Each one reuses the status icon, and its index feeds
            // createActionIntent so that every action gets its own request code.
            msg.actions.take(3).forEachIndexed { idx, action ->
                val icon = Icon.createWithResource(context, resolveStatusIcon(context))
                raw.addAction(
                    Notification.Action.Builder(
                        icon,
                        action.label,
                        createActionIntent(context, msg, action, idx)
                    ).build()
                )
            }

            val style = createReflectiveProgressStyle(context, msg, colorArgb) ?: return null
            // The reflected instance has to be a Notification.Style, or setStyle cannot take it.
            // Returning null sends build back to the compat builder.
            if (style !is Notification.Style) {
                TLog.w(TAG, "ProgressStyle not a Notification.Style, class=${style::class.java.name}, fallback to compat")
                return null
            }

            raw.setStyle(style)

            // callReflectively does nothing when no matching method exists, so these two calls are
            // optional extras. The critical text prefers statusText. When statusText is null, a
            // finished message uses its title and an unfinished one with progress 45 shows "45%".
            callReflectively(raw, arrayOf("requestPromotedOngoing", "setRequestPromotedOngoing"), true, Boolean::class.javaPrimitiveType)

            val critical = if (msg.finished) msg.statusText ?: msg.title else msg.statusText ?: "${msg.progress}%"
            callReflectively(raw, arrayOf("setShortCriticalText"), critical, String::class.java)

            raw.build()
        } catch (t: Throwable) {
            TLog.w(TAG, "buildProgressStyle failed: ${t.message}")
            null
        }
    }

    /**
     * Handles plain messages: high priority, the message category and DEFAULT_ALL alerting, unlike
     * the only-alert-once live updates.
     */
    private fun applyMessageStyle(context: Context, builder: NotificationCompat.Builder, msg: LocalPushMessage) {
        builder.setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_MESSAGE).setDefaults(NotificationCompat.DEFAULT_ALL)
        msg.subText?.let { builder.setSubText(it) }

        loadBitmap(context, msg.largeIcon, 256, 256)?.let { builder.setLargeIcon(it) }

        // The big image is requested at 1024x512. It doubles as the large icon only when no
        // largeIcon URL was given. A URL that was given but failed to load leaves no large icon.
        // bigLargeIcon(null) hides the large icon in the expanded view.
        loadBitmap(context, msg.bigImage, 1024, 512)?.let { image ->
            if (msg.largeIcon.isNullOrBlank()) {
                builder.setLargeIcon(image)
            }
            val largePicStyle = NotificationCompat.BigPictureStyle()
                .bigPicture(image)
                .setBigContentTitle(msg.title)
                .setSummaryText(msg.body)
                .bigLargeIcon(null as Bitmap?)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                largePicStyle.showBigPictureWhenCollapsed(true)
            }
            builder.setStyle(largePicStyle)
        } ?: run {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(msg.body))
        }

        msg.actions.take(3).forEachIndexed { idx, action ->
            builder.addAction(
                NotificationCompat.Action.Builder(
                    resolveStatusIcon(context),
                    action.label,
                    createActionIntent(context, msg, action, idx)
                ).build()
            )
        }
    }

    /**
     * Compat progress path, used below API 36 and as the fallback from ProgressStyle. The colour
     * and colorized flag are set only when the message supplies a colour.
     */
    private fun applyLiveUpdate(context: Context, builder: NotificationCompat.Builder, msg: LocalPushMessage) {
        builder
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setOnlyAlertOnce(true)
            .setOngoing(msg.ongoing)

        msg.colorArgb()?.let {
            builder.setColor(it)
            builder.setColorized(true)
        }

        TLog.i(TAG, "applyLiveUpdate: msgId=${msg.msgId} progress=${msg.progress}/${msg.progressMax} finished=${msg.finished} indeterminate=${msg.isIndeterminate}")

        // finished is tested first, so a finished message shows a full bar even when it is also
        // flagged indeterminate. For example, max 100 and progress 40 with no statusText give a
        // bar at 40 with subtext "40%". Progress 130 is drawn at 100.
        when {
            msg.finished -> {
                builder.setProgress(msg.progressMax, msg.progressMax, false)
                msg.statusText?.let { builder.setContentText(it) }
            }
            msg.isIndeterminate -> {
                builder.setProgress(0, 0, true)
                msg.statusText?.let { builder.setContentText(it) }
            }
            else -> {
                builder.setProgress(msg.progressMax, msg.progress.coerceIn(0, msg.progressMax), false)
                builder.setSubText(msg.statusText ?: "${msg.progress}%")
            }
        }

        loadBitmap(context, msg.largeIcon, 256, 256)?.let { builder.setLargeIcon(it) }

        msg.actions.take(3).forEachIndexed { idx, action ->
            builder.addAction(
                NotificationCompat.Action.Builder(
                    resolveStatusIcon(context),
                    action.label,
                    createActionIntent(context, msg, action, idx)
                ).build()
            )
        }

        // Promotion is requested only on API 36 and higher, through reflection that tolerates the
        // method being absent.
        if (Build.VERSION.SDK_INT >= 36) {
            promoteOngoing(builder)
        }
    }

    /**
     * Looks for a public method with either name that takes a single primitive boolean, and calls
     * it with true. If no such method exists, the log shows applied=false. Any reflection error is
     * logged and ignored.
     */
    private fun promoteOngoing(builder: NotificationCompat.Builder) {
        try {
            val target = builder.javaClass.methods.firstOrNull {
                (it.name == "setRequestPromotedOngoing" || it.name == "requestPromotedOngoing") &&
                    it.parameterTypes.size == 1 && it.parameterTypes[0] == Boolean::class.javaPrimitiveType
            }
            target?.invoke(builder, true)
            TLog.d(TAG, "promoteOngoing applied=${target != null}")
        } catch (t: Throwable) {
            TLog.w(TAG, "promoteOngoing skip: ${t.message}")
        }
    }

    /**
     * Matches the first public method whose name is in the list and whose single parameter type
     * equals argClass exactly. A primitive boolean class therefore does not match a
     * java.lang.Boolean parameter. No match is a silent no-op, and only exceptions are logged,
     * using the last name in the list.
     */
    private fun callReflectively(target: Any, methodNames: Array<String>, arg: Any, argClass: Class<*>?) {
        try {
            val method = target.javaClass.methods.firstOrNull {
                it.name in methodNames &&
                    it.parameterTypes.size == 1 &&
                    it.parameterTypes[0] == argClass
            }
            method?.invoke(target, arg)
        } catch (t: Throwable) {
            TLog.w(TAG, "reflective call ${methodNames.last()} skip: ${t.message}")
        }
    }

    /**
     * Prefers the package's own launch intent, with a non-blank deeplink set as its data. Without
     * a launch intent, it builds an ACTION_VIEW intent restricted to this package, using the
     * deeplink or a fixed fallback URI, and adds NEW_TASK.
     */
    private fun createLaunchIntent(context: Context, deeplink: String?): Intent {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (intent != null) {
            if (!deeplink.isNullOrBlank()) intent.data = Uri.parse(deeplink)
            return intent
        }
        return Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(deeplink.takeIf { !it.isNullOrBlank() } ?: "igamesdk://meemo/home")
            setPackage(context.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    private fun createContentIntent(context: Context, msg: LocalPushMessage): PendingIntent {
        val intent = createLaunchIntent(context, msg.deeplink)
        // From Android 12 (S) a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
        // added there.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE
        } else 0
        // The request code is notificationId. FLAG_UPDATE_CURRENT makes a repost for the same
        // notification refresh the existing PendingIntent instead of keeping stale data.
        return PendingIntent.getActivity(context, msg.notificationId, intent, flags)
    }

    private fun createActionIntent(
        context: Context,
        msg: LocalPushMessage,
        action: LocalPushMessage.PushAction,
        index: Int
    ): PendingIntent {
        val intent = createLaunchIntent(context, action.deeplink)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE
        } else 0
        // Spreads action request codes out from notificationId. For id 5, actions 0 to 2 get 81,
        // 82 and 83, while the content intent uses 5.
        return PendingIntent.getActivity(context, msg.notificationId * 16 + index + 1, intent, flags)
    }

    private fun createDeleteIntent(context: Context, msg: LocalPushMessage): PendingIntent {
        // An explicit broadcast to PushDismissReceiver. It carries the notification id, message id
        // and wire type, so the receiver can tell which push was swiped away.
        val intent = Intent(context, PushDismissReceiver::class.java).apply {
            action = PushDismissReceiver.ACTION_DELETED
            putExtra(PushDismissReceiver.EXTRA_NOTIF_ID, msg.notificationId)
            putExtra(PushDismissReceiver.EXTRA_MSG_ID, msg.msgId)
            putExtra(PushDismissReceiver.EXTRA_PUSH_TYPE, msg.type.wire)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE
        } else 0
        // Request code kept apart from the content and action intents
        return PendingIntent.getBroadcast(
            context,
            msg.notificationId or 0x10000,
            intent,
            flags
        )
    }

    /**
     * Reads a drawable name from PBConfigMgr with an empty default and resolves it in this
     * package. getIdentifier returns 0 when nothing matches, which leads to the bundled icon, as
     * do an empty name and any exception. It is called for every builder and every action.
     */
    private fun resolveStatusIcon(context: Context): Int {
        return try {
            val configuredName = PBConfigMgr.getInstance()
                .getString("game_noti_icon_name", "")
            if (configuredName.isNotEmpty()) {
                val configuredResId = context.resources.getIdentifier(
                    configuredName,
                    "drawable",
                    context.packageName
                )
                if (configuredResId != 0) return configuredResId
            }
            R.drawable.ic_push_notification
        } catch (t: Throwable) {
            TLog.w(TAG, "resolve host status icon failed: ${t.message}")
            R.drawable.ic_push_notification
        }
    }

    /**
     * Returns null without loading for a null or blank URL. qw and qh are the requested width and
     * height. Any exception is logged and turned into null, so callers simply skip the image.
     */
    private fun loadBitmap(
        context: Context,
        url: String?,
        qw: Int,
        qh: Int
    ): Bitmap? {
        if (url.isNullOrBlank()) return null
        return try {
            CloudInfinite.syncGetBitmapV2(
                context,
                url,
                qw,
                qh,
                roundPx = null,
                writeToCache = true
            )
        } catch (t: Throwable) {
            TLog.w(TAG, "loadBitmap failed: ${t.message}")
            null
        }
    }

    /**
     * Trims the value and returns null if it is null or blank. A value starting with "http" in any
     * case, which includes https, is loaded as a 96x96 bitmap. Any other text, such as an emoji,
     * is drawn into an icon.
     */
    private fun resolveStageIcon(context: Context, value: String?): Icon? {
        val normalized = value?.trim()?.takeIf { it.isNotBlank() } ?: return null
        return try {
            when {
                normalized.startsWith("http", ignoreCase = true) -> {
                    loadBitmap(context, normalized, 96, 96)?.let(Icon::createWithBitmap)
                }
                else -> createEmojiIcon(normalized)
            }
        } catch (t: Throwable) {
            TLog.w(TAG, "resolveStageIcon failed: ${t.message}")
            null
        }
    }

    /**
     * Draws the text on a 96px square with the default paint colour, at a size of 96 × 0.78 ≈
     * 74.9px. The text is centred horizontally by Align.CENTER. The baseline y centres the glyph
     * box vertically: with ascent -70 and descent 18 it is 48 + 26 = 74. Text wider than the
     * square is clipped.
     */
    private fun createEmojiIcon(text: String): Icon? {
        return try {
            val size = 96
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = size * 0.78f
                textAlign = Paint.Align.CENTER
            }
            val x = size / 2f
            val y = size / 2f - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
            canvas.drawText(text, x, y, paint)
            Icon.createWithBitmap(bitmap)
        } catch (t: Throwable) {
            TLog.w(TAG, "emojiIcon failed: ${t.message}")
            null
        }
    }

    // Notification.ProgressStyle and its Segment/Point types are created and configured by reflection
    private fun createReflectiveProgressStyle(context: Context, msg: LocalPushMessage, colorArgb: Int): Any? {
        // Failure to find the class or its no-argument constructor, as on platforms without
        // ProgressStyle, falls to the catch and returns null. Setters that may be missing are
        // wrapped in runCatching so one failure still leaves a usable style.
        return try {
            val styleClass = Class.forName("android.app.Notification\$ProgressStyle")
            TLog.i(TAG, "reflective ProgressStyle: class loaded, ctors=${styleClass.constructors.size}")
            val style = styleClass.getConstructor().newInstance()
            TLog.i(TAG, "reflective ProgressStyle: instance created")

            // An indeterminate, unfinished message gets only the indeterminate flag and no
            // segments, points or stage icons. A finished message is never treated as
            // indeterminate.
            if (msg.isIndeterminate && !msg.finished) {
                TLog.i(TAG, "reflective ProgressStyle: indeterminate branch")
                styleClass.getMethod("setProgressIndeterminate", Boolean::class.javaPrimitiveType)
                    .invoke(style, true)
                return style
            }

            runCatching {
                styleClass.getMethod("setStyledByProgress", Boolean::class.javaPrimitiveType)
                    .invoke(style, true)
            }.onFailure { TLog.w(TAG, "reflective ProgressStyle: setStyledByProgress failed: ${it.message}") }

            // A finished message shows a full bar. Otherwise progress is clamped, so max 100 with
            // progress 140 gives 100 and -5 gives 0.
            val progress = if (msg.finished) msg.progressMax else msg.progress.coerceIn(0, msg.progressMax)

            val segmentClass = Class.forName("android.app.Notification\$ProgressStyle\$Segment")
            val segmentCtor = segmentClass.getConstructor(Int::class.javaPrimitiveType)
            val segmentSetColor = segmentClass.getMethod("setColor", Int::class.javaPrimitiveType)

            val segments = ArrayList<Any>()
            // Each parsed pair is used as a length for the Segment constructor and a colour, in
            // the order given.
            val parsedSegments = msg.parseSegments()
            if (parsedSegments.isNotEmpty()) {
                parsedSegments.forEach { seg ->
                    val s = segmentCtor.newInstance(seg.first)
                    segmentSetColor.invoke(s, seg.second)
                    segments.add(s)
                }
            } else {
                // A split bar is drawn only with a track colour and progress strictly between 0
                // and max. For example, max 100 and progress 30 give a 30 segment in the main
                // colour and a 70 segment in the track colour. Otherwise a single full-length
                // segment uses the main colour.
                val trackColor = msg.trackColorArgb()
                if (trackColor != null && progress in 1..<msg.progressMax) {
                    segments.add(segmentCtor.newInstance(progress).also { segmentSetColor.invoke(it, colorArgb) })
                    segments.add(segmentCtor.newInstance(msg.progressMax - progress).also { segmentSetColor.invoke(it, trackColor) })
                } else {
                    segments.add(segmentCtor.newInstance(msg.progressMax).also { segmentSetColor.invoke(it, colorArgb) })
                }
            }
            runCatching {
                styleClass.getMethod("setProgressSegments", List::class.java).invoke(style, segments)
            }.onFailure { TLog.w(TAG, "reflective ProgressStyle: setProgressSegments failed: ${it.message}") }
            runCatching {
                styleClass.getMethod("setProgress", Int::class.javaPrimitiveType).invoke(style, progress)
            }.onFailure { TLog.w(TAG, "reflective ProgressStyle: setProgress failed: ${it.message}") }

            TLog.i(TAG, "reflective ProgressStyle: styled, prog=$progress segCount=${segments.size}")

            val pointClass = Class.forName("android.app.Notification\$ProgressStyle\$Point")
            val pointCtor = pointClass.getConstructor(Int::class.javaPrimitiveType)
            val pointSetColor = pointClass.getMethod("setColor", Int::class.javaPrimitiveType)
            val pointPositions = msg.parsePoints()
            val points = ArrayList<Any>()

            // Explicit points are clamped into 0..progressMax and keep their own colours.
            if (pointPositions.isNotEmpty()) {
                pointPositions.forEach { point ->
                    points.add(
                        pointCtor.newInstance(point.first.coerceIn(0, msg.progressMax)).also {
                            pointSetColor.invoke(it, point.second)
                        }
                    )
                }
            } else {
                // With parsed segments, a point is placed at each inner boundary and none after
                // the last segment. Lengths 20, 30 and 50 give points at 20 and 50. Without
                // segments, a single point sits at the current progress, and only when a tracker
                // colour is set.
                val defaultPointColor = msg.trackerColorArgb() ?: colorArgb
                if (parsedSegments.isNotEmpty()) {
                    var boundary = 0
                    for (index in 0 until parsedSegments.lastIndex) {
                        boundary += parsedSegments[index].first
                        points.add(
                            pointCtor.newInstance(boundary.coerceIn(0, msg.progressMax)).also {
                                pointSetColor.invoke(it, defaultPointColor)
                            }
                        )
                    }
                } else if (msg.trackerColorArgb() != null) {
                    points.add(
                        pointCtor.newInstance(progress).also { pointSetColor.invoke(it, defaultPointColor) }
                    )
                }
            }

            // setProgressPoints is skipped entirely when there are no points.
            if (points.isNotEmpty()) {
                runCatching {
                    styleClass.getMethod("setProgressPoints", List::class.java).invoke(style, points)
                }.onFailure { TLog.w(TAG, "reflective ProgressStyle: setProgressPoints failed: ${it.message}") }
                TLog.i(TAG, "reflective ProgressStyle: pointCount=${points.size}")
            }

            // Each stage icon is resolved and applied on its own. Unlike the other setters,
            // failures here are swallowed without a log.
            resolveStageIcon(context, msg.startIcon)?.let {
                runCatching {
                    styleClass.getMethod("setProgressStartIcon", Icon::class.java).invoke(style, it)
                }
            }
            resolveStageIcon(context, msg.trackerIcon)?.let {
                runCatching {
                    styleClass.getMethod("setProgressTrackerIcon", Icon::class.java).invoke(style, it)
                }
            }
            resolveStageIcon(context, msg.endIcon)?.let {
                runCatching {
                    styleClass.getMethod("setProgressEndIcon", Icon::class.java).invoke(style, it)
                }
            }
            // The style is returned untyped, and the caller checks that it really is a
            // Notification.Style.
            style
        } catch (t: Throwable) {
            TLog.w(TAG, "reflective ProgressStyle failed: ${t.javaClass.simpleName}: ${t.message}", t)
            null
        }
    }
}
