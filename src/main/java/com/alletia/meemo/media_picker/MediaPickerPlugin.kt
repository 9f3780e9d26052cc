/*
 * Bridges a Flutter method channel to the Android system media picker. A "pick" call stores its
 * limits and its pending Result in fields, then launches either the Photo Picker or the document
 * picker. onActivityResult later claims that Result, copies the limits into locals, resets the
 * fields, and hands the returned uris to a single-thread executor. On that thread every uri is
 * read for size, duration and name, and the whole batch is checked against the limits; only a
 * passing batch is copied into the cache directory, and the reply is posted back on the UI thread.
 * The same executor also runs the age-based cache cleanup, so cleanup and copying run one after
 * another, never at the same time.
 */
package com.alletia.meemo.media_picker

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 媒体选择器原生侧实现（仅 Android）。
 *
 * 职责：
 *  1. 调用系统图库（PhotoPicker / SAF）拉起用户原生 APP 选择器（多选、限制类型）
 *  2. 系统图库返回 uri 后完成本地校验
 *  3. 把选中的文件复制到 App 私有 cacheDir，返回 cacheDir 中的绝对路径
 *  4. 绑定 Activity 时及每次拉起选择器前清理 1 小时前的缓存文件（防止累积）
 *
 * 选择器规则：
 *   - Android 13+ 优先用 MediaStore.ACTION_PICK_IMAGES（Photo Picker，无需存储权限）
 *   - 兜底用 ACTION_OPEN_DOCUMENT（SAF）多选
 *   - 多选上限为 maxCount，并限制在 MediaStore.getPickImagesMaxLimit()（默认 100）以内，通过 EXTRA_PICK_IMAGES_MAX 传入
 *   - 兜底 SAF 用 EXTRA_ALLOW_MULTIPLE，并不支持 maxCount 上限
 *
 * 错误码约定：
 *   - "CONSTRAINT_IMAGE_COUNT_EXCEED"     图片数超限
 *   - "CONSTRAINT_VIDEO_COUNT_EXCEED"     视频数超限
 *   - "CONSTRAINT_VIDEO_DURATION_EXCEED"  视频时长超限
 *   - "CONSTRAINT_MIX_NOT_ALLOWED"        不允许混合选择图片和视频
 *   - "PICK_IN_PROGRESS"                  已有挑选请求进行中
 *   - "NO_ACTIVITY"                       Activity 已分离
 */
class MediaPickerPlugin : FlutterPlugin, ActivityAware, MethodCallHandler,
    ActivityResultListener {

    /**
     * Assigned in onAttachedToEngine; as a lateinit property it must be set there before
     * onDetachedFromEngine reads it.
     */
    private lateinit var channel: MethodChannel
    /**
     * Null between an activity detach and the next attach; both the "pick" call and result
     * handling check it before use.
     */
    private var activity: Activity? = null
    /**
     * Non-null only while a pick is outstanding, which is what makes a second "pick" fail with
     * PICK_IN_PROGRESS. Every path that replies clears it first, so each Result is answered at
     * most once.
     */
    private var pendingResult: Result? = null

    /**
     * These limits are written by "pick", read once in onActivityResult, and put back to their
     * defaults by resetPickState. For the max fields, a value of 0 means no limit, because
     * validateConstraints only checks values above 0.
     */
    private var pickType: Int = 0
    private var maxImageCount: Int = 0
    private var maxVideoCount: Int = 0
    private var maxVideoDurationSec: Int = 0
    private var alreadyImageCount: Int = 0
    private var alreadyVideoCount: Int = 0

    /**
     * 单线程 IO 池：元数据读取、文件复制与缓存清理都在此排队执行。
     * 仅在 onDetachedFromEngine 时 shutdown。
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    companion object {
        private const val CHANNEL = "sirius.media_picker/system_picker"
        // onActivityResult returns false for any other request code, so results meant for other
        // listeners pass through untouched.
        private const val REQUEST_CODE_PICK = 0x51AC71

        // Any pickType other than these three matches no branch in launchSystemPicker, so neither
        // intent gets a MIME type set from it.
        private const val PICK_TYPE_ALL = 0
        private const val PICK_TYPE_IMAGE = 1
        private const val PICK_TYPE_VIDEO = 2

        // Copying and cleanup both resolve this folder against the same cacheDir, so cleanup only
        // ever sees files this class wrote there.
        private const val PHOTO_PICKER_SUBDIR = "photo_picker"
        // 清理 1 小时前的缓存文件
        private const val CACHE_STALE_MS: Long = 60L * 60L * 1000L
    }

    /**
     * duration is in whole seconds and is 0 for images or when unknown. For rotated videos, width
     * and height have already been swapped. extension is lowercase with no dot, and empty when the
     * name has no usable suffix.
     */
    private data class UriMeta(
        val width: Int,
        val height: Int,
        val duration: Int,
        val displayName: String,
        val extension: String
    )

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
    }

    /**
     * shutdown still lets tasks that are already queued finish. Any later execute throws, and both
     * scheduleCleanup and onActivityResult catch that.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // 引擎销毁时关闭 IO 池，避免线程残留
        ioExecutor.shutdown()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Without this listener, the picker's result never reaches onActivityResult.
        binding.addActivityResultListener(this)
        // 绑定 Activity 后，主动清理一次过期缓存
        scheduleCleanup(binding.activity.applicationContext.cacheDir, CACHE_STALE_MS)
    }

    override fun onDetachedFromActivity() {
        activity = null
        // 若有挂起请求，回包报错避免 Dart 侧永久 await
        pendingResult?.let {
            pendingResult = null
            resetPickState()
            it.error("NO_ACTIVITY", "Activity detached before pick finished", null)
        }
    }

    /**
     * A configuration change does not touch pendingResult, because only onDetachedFromActivity
     * fails it. A pick started before a rotation can therefore still be answered through the new
     * activity.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "isPhotoPickerAvailable" -> {
                val act = activity
                result.success(act != null && canUsePhotoPicker(act))
            }
            "pick" -> {
                val act = activity
                if (act == null) {
                    result.error("NO_ACTIVITY", "Activity is not attached", null)
                    return
                }
                if (pendingResult != null) {
                    result.error("PICK_IN_PROGRESS", "Another pick request is in progress", null)
                    return
                }

                // A missing or non-Int value takes the default, including a number the codec
                // decoded as Long. For example, a missing maxCount gives 1, which means single
                // selection.
                val args = call.arguments as? Map<*, *>
                val type = (args?.get("pickType") as? Int) ?: PICK_TYPE_ALL
                val maxCount = (args?.get("maxCount") as? Int) ?: 1

                maxImageCount = (args?.get("maxImageCount") as? Int) ?: 0
                maxVideoCount = (args?.get("maxVideoCount") as? Int) ?: 0
                maxVideoDurationSec = (args?.get("maxVideoDurationSec") as? Int) ?: 0
                alreadyImageCount = (args?.get("alreadyImageCount") as? Int) ?: 0
                alreadyVideoCount = (args?.get("alreadyVideoCount") as? Int) ?: 0

                pickType = type

                // 使用 getPickImagesMaxLimit() 获取系统允许的多选上限，避免硬编码
                val systemLimit = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    try {
                        MediaStore.getPickImagesMaxLimit()
                    } catch (e: Throwable) {
                        Log.w("MediaPickerPlugin", "getPickImagesMaxLimit not available: $e")
                        100 // 兜底 100
                    }
                } else {
                    100 // 非 Android 13+ 兜底 100
                }
                // For example, maxCount 0 becomes 1, and maxCount 500 with a system limit of 100
                // becomes 100.
                val safeMax = maxCount.coerceIn(1, systemLimit)

                // The Result is stored before launching so that it is already in place when the
                // picker answers. If launching throws, it is taken back and the stored limits are
                // reset.
                pendingResult = result
                try {
                    launchSystemPicker(act, type, safeMax)
                } catch (e: Throwable) {
                    Log.e("MediaPickerPlugin", "launchSystemPicker error: $e")
                    pendingResult = null
                    resetPickState()
                    result.error("LAUNCH_FAILED", "Failed to launch system picker: ${e.message}", null)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Android 13+ 且 PhotoPicker 可用 → 用 MediaStore.ACTION_PICK_IMAGES
     * 否则 → 用 ACTION_OPEN_DOCUMENT（SAF）
     */
    private fun canUsePhotoPicker(activity: Activity): Boolean {
        // Two things must hold: the API level must be at least Android 13, and some activity must
        // resolve ACTION_PICK_IMAGES. Otherwise the document picker is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        val testIntent = Intent(MediaStore.ACTION_PICK_IMAGES)
        return testIntent.resolveActivity(activity.packageManager) != null
    }

    private fun launchSystemPicker(activity: Activity, pickType: Int, maxCount: Int) {
        // 每次拉起原生 APP 前，先清理缓存目录里的过期残留
        scheduleCleanup(activity.applicationContext.cacheDir, CACHE_STALE_MS)

        val intent: Intent = if (canUsePhotoPicker(activity)) {
            Intent(MediaStore.ACTION_PICK_IMAGES).apply {
                when (pickType) {
                    PICK_TYPE_IMAGE -> type = "image/*"
                    PICK_TYPE_VIDEO -> type = "video/*"
                    // No MIME type is set here, so the Photo Picker shows both images and videos.
                    PICK_TYPE_ALL -> {}
                }
                // When maxCount is 1, the extra is left out and the picker stays in single-select
                // mode.
                if (maxCount > 1) {
                    putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, maxCount)
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Log.w("MediaPickerPlugin", "ACTION_PICK_IMAGES not resolvable on this device, fallback to SAF")
            }
            Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                when (pickType) {
                    PICK_TYPE_IMAGE -> type = "image/*"
                    PICK_TYPE_VIDEO -> type = "video/*"
                    PICK_TYPE_ALL -> {
                        // The wildcard type together with EXTRA_MIME_TYPES narrows the document
                        // picker to images and videos only.
                        type = "*/*"
                        putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                    }
                }
                // The document picker only has multi-select on or off. The number of files it
                // returns is checked only by maxImageCount and maxVideoCount in
                // validateConstraints.
                if (maxCount > 1) {
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
            }
        }
        activity.startActivityForResult(intent, REQUEST_CODE_PICK)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CODE_PICK) return false

        // The request code is ours, so the result is consumed even when nothing is pending, for
        // example after a detach has already failed the pick.
        val result = pendingResult ?: return true
        pendingResult = null

        // 在处理前就捕获约束参数，随后立刻 reset state
        val capturedPickType = pickType
        val capturedMaxImageCount = maxImageCount
        val capturedMaxVideoCount = maxVideoCount
        val capturedMaxVideoDurationSec = maxVideoDurationSec
        val capturedAlreadyImageCount = alreadyImageCount
        val capturedAlreadyVideoCount = alreadyVideoCount
        resetPickState()

        if (resultCode != Activity.RESULT_OK || data == null) {
            // 用户取消 / 拒绝：返回空列表，便于 Dart 侧统一处理（不视为异常）
            result.success(emptyList<Map<String, Any?>>())
            return true
        }

        // 收集用户选择的 uri
        val uris: List<Uri> = mutableListOf<Uri>().apply {
            // Multi-select returns uris in clipData; single select puts one uri in data. When
            // clipData is present, data.data is not read.
            val clip = data.clipData
            if (clip != null) {
                for (i in 0 until clip.itemCount) {
                    clip.getItemAt(i)?.uri?.let { add(it) }
                }
            } else {
                data.data?.let { add(it) }
            }
        }
        if (uris.isEmpty()) {
            result.success(emptyList<Map<String, Any?>>())
            return true
        }

        // 元数据读取、约束校验与文件复制都放到后台线程执行，避免阻塞主线程
        val act = activity
        // The reply goes straight back here because this path is still on the calling thread.
        if (act == null) {
            result.error("NO_ACTIVITY_AFTER_RESULT", "Activity detached before result processing", null)
            return true
        }
        // The application context is kept for the background work, so that work does not depend on
        // the activity itself.
        val appContext = act.applicationContext

        try {
            ioExecutor.execute {
                val resolver = appContext.contentResolver

                // 先读完所有 uri 的元数据，再一次性传给 validateConstraints 和 copyUriToCache，避免重复解析
                val metas = mutableListOf<Pair<Uri, UriMeta>>()
                // A uri whose metadata read throws is left out of the batch entirely. It is
                // neither validated nor copied, and Dart receives no error for it.
                for (uri in uris) {
                    try {
                        val meta = readMetadata(appContext, resolver, uri)
                        metas.add(uri to meta)
                    } catch (e: Throwable) {
                        Log.e("MediaPickerPlugin", "readMetadata error for $uri: $e")
                    }
                }

                // 约束校验前置：拷贝真实文件前先拦一轮
                val violation = validateConstraints(
                    resolver, metas,
                    capturedPickType, capturedMaxImageCount, capturedMaxVideoCount, capturedMaxVideoDurationSec,
                    capturedAlreadyImageCount, capturedAlreadyVideoCount
                )
                // A single violation rejects the whole batch before anything is copied. Dart gets
                // the error code and details instead of a list.
                if (violation != null) {
                    Log.w("MediaPickerPlugin", "constraint precheck failed: ${violation.errorCode}, details=${violation.details}")
                    // The reply is posted to the UI thread, where Flutter expects method channel
                    // replies.
                    act.runOnUiThread { result.error(violation.errorCode, violation.message, violation.details) }
                    return@execute
                }

                val items = mutableListOf<Map<String, Any?>>()
                // An item whose copy throws or returns null is skipped, so the list can be shorter
                // than what the user selected.
                for ((uri, meta) in metas) {
                    try {
                        val map = copyUriToCache(appContext, resolver, uri, appContext.cacheDir,
                            prefetchMeta = meta)
                        if (map != null) items.add(map)
                    } catch (e: Throwable) {
                        Log.e("MediaPickerPlugin", "copyUriToCache error for $uri: $e")
                    }
                }
                act.runOnUiThread { result.success(items) }
            }
        } catch (rejected: Throwable) {
            // execute throws once ioExecutor has been shut down. The error reply is sent on the
            // thread that delivered the result.
            Log.e("MediaPickerPlugin", "ioExecutor execute rejected (probably shutdown): $rejected")
            result.error("EXECUTOR_REJECTED", "IO executor is shutdown: ${rejected.message}", null)
        }
        return true
    }

    /**
     * 从 ContentResolver 中解析素材的宽高 / 时长（秒）/ 原始文件名 / 扩展名。
     *
     * - 查询或列索引查找出错时，降级为只查 `_display_name` 的最小 projection 再试一次
     * - 单列取值失败只让该列保持默认值（0 / 空字符串），不影响其他列
     * - 视频且宽高有效时，按旋转角度（90 / 270）交换宽高
     */
    private fun readMetadata(context: Context, resolver: ContentResolver, uri: Uri): UriMeta {
        var width = 0
        var height = 0
        var duration = 0
        var displayName = ""
        var extension = ""

        // The MIME type decides three things: whether DURATION is queried, whether rotation is
        // read, and whether the uri counts as a video. An unknown or failing type is treated like
        // an image here.
        val mimeType = try {
            resolver.getType(uri) ?: ""
        } catch (e: Throwable) {
            ""
        }
        val isVideo = mimeType.startsWith("video/")

        // 1) 主查询：固定 projection
        val primaryProjection = if (isVideo) {
            arrayOf(
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.DURATION,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE
            )
        } else {
            arrayOf(
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE
            )
        }

        var queryError: Throwable? = null
        var cursor: Cursor? = null
        // queryError is set only when the query itself or the cursor navigation throws. A null or
        // empty cursor leaves the defaults in place without triggering the fallback query.
        try {
            cursor = resolver.query(uri, primaryProjection, null, null, null)
            val c = cursor
            if (c != null && c.moveToFirst()) {
                // 列索引查找出错会转入降级查询；单列取值出错只保留默认值
                val widthIdx = c.columnIndexOf(MediaStore.MediaColumns.WIDTH)
                if (widthIdx >= 0) {
                    try { width = c.getInt(widthIdx) } catch (e: Throwable) { }
                }
                val heightIdx = c.columnIndexOf(MediaStore.MediaColumns.HEIGHT)
                if (heightIdx >= 0) {
                    try { height = c.getInt(heightIdx) } catch (e: Throwable) { }
                }
                if (isVideo) {
                    val durationIdx = c.columnIndexOf(MediaStore.MediaColumns.DURATION)
                    if (durationIdx >= 0) {
                        var durationMs = 0L
                        try { durationMs = c.getLong(durationIdx) } catch (e: Throwable) { }
                        // The conversion truncates: a 1999 ms clip gives duration 1.
                        duration = (durationMs / 1000L).toInt()
                    }
                }
                val nameIdx = c.columnIndexOf(MediaStore.MediaColumns.DISPLAY_NAME)
                if (nameIdx >= 0) {
                    try { displayName = c.getString(nameIdx) ?: "" } catch (e: Throwable) { }
                }
            }
        } catch (e: Throwable) {
            queryError = e
        }

        if (queryError != null) {
            Log.w("MediaPickerPlugin", "readMetadata query error: $queryError, retry with minimal projection")
        }
        try {
            // The primary cursor is closed on both the success path and the error path, before the
            // fallback opens its own.
            cursor?.close()
        } catch (e: Throwable) {
        }

        // 2) 如果主查询出错，降级到最小 projection 重试一次 displayName；
        //    二次尝试本身也要 try/catch，失败时 displayName 为空字符串。
        if (queryError != null) {
            // The fallback only refills displayName. Any width, height or duration read before the
            // error keeps its value.
            var fallbackCursor: Cursor? = null
            try {
                fallbackCursor = resolver.query(
                    uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null
                )
            } catch (e: Throwable) {
                Log.w("MediaPickerPlugin", "readMetadata fallback query error: $e")
            }
            try {
                fallbackCursor?.use { c ->
                    if (c.moveToFirst()) {
                        val idx = c.columnIndexOf(MediaStore.MediaColumns.DISPLAY_NAME)
                        if (idx >= 0) displayName = c.getString(idx) ?: ""
                    }
                }
            } catch (e: Throwable) {
                // 降级也失败就只能空着，extension 会走 copyUriToCache 的 MIME 推断分支
            }
        }

        // 3) 从 displayName 提取扩展名（安全 substring，避免点号在末尾时取到空串）
        if (displayName.isNotEmpty()) {
            val dotIdx = displayName.lastIndexOf('.')
            // Needs at least one character after the last dot; for example "a." gives no extension
            // and "Clip.2024.MP4" gives "mp4".
            if (dotIdx >= 0 && dotIdx <= displayName.length - 2) {
                extension = displayName.substring(dotIdx + 1).lowercase()
            }
        }

        // 4) 视频旋转元数据只在视频且宽高有效时读取：旋转 90 / 270 度时交换宽高
        if (isVideo && width > 0 && height > 0) {
            try {
                // Reading the rotation opens the content itself. For example, a 1920 by 1080 clip
                // with rotation 90 comes out as width 1080 and height 1920.
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(context, uri)
                    val rotStr = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
                    )
                    // A missing or non-numeric rotation counts as 0 and leaves the sizes
                    // unchanged.
                    val rotation = rotStr?.toIntOrNull() ?: 0
                    if (rotation == 90 || rotation == 270) {
                        val t = width
                        width = height
                        height = t
                    }
                } finally {
                    try { retriever.release() } catch (e: Throwable) { }
                }
            } catch (e: Throwable) {
                Log.w("MediaPickerPlugin", "read video rotation error: $e")
            }
        }

        return UriMeta(width, height, duration, displayName, extension)
    }

    /**
     * 根据 column 名查 index；列不存在时返回 -1。
     */
    private fun Cursor.columnIndexOf(name: String): Int {
        return getColumnIndex(name)
    }

    /**
     * The three fields map directly onto the code, message and details of Result.error.
     */
    private data class ConstraintViolation(
        val errorCode: String,
        val message: String,
        val details: Map<String, Any?>
    )

    /**
     * 约束校验：针对每个约束分别返回独立的 errorCode，Dart 端可精确区分。
     *
     * 允许的错误码：
     *   - "CONSTRAINT_MIX_NOT_ALLOWED"          不允许同时选图片和视频
     *   - "CONSTRAINT_IMAGE_COUNT_EXCEED"       图片数超限
     *   - "CONSTRAINT_VIDEO_COUNT_EXCEED"       视频数超限
     *   - "CONSTRAINT_VIDEO_DURATION_EXCEED"    视频时长超限
     */
    private fun validateConstraints(
        resolver: ContentResolver,
        metas: List<Pair<Uri, UriMeta>>,
        pickType: Int,
        maxImageCount: Int,
        maxVideoCount: Int,
        maxVideoDurationSec: Int,
        alreadyImageCount: Int,
        alreadyVideoCount: Int
    ): ConstraintViolation? {
        /**
         * If every metadata read failed, the batch passes here and the caller replies with an
         * empty list.
         */
        if (metas.isEmpty()) return null

        // 统一用 ContentResolver.getType() 判定媒体类型
        var newImageCount = 0
        var newVideoCount = 0
        for ((uri, _) in metas) {
            // The MIME type is queried again for each uri rather than taken from UriMeta. A type
            // that is neither image nor video counts toward neither total.
            val t = try { resolver.getType(uri) ?: "" } catch (e: Throwable) { "" }
            if (t.startsWith("video/")) {
                newVideoCount++
            } else if (t.startsWith("image/")) {
                newImageCount++
            }
        }
        /**
         * The totals include media the caller already holds. For example, with 8 images already
         * held, 3 new images and maxImageCount 9, the total is 11, which exceeds 9.
         */
        val imageCount = newImageCount + alreadyImageCount
        val videoCount = newVideoCount + alreadyVideoCount

        /**
         * Checks run in this order: mix, image count, video count, duration. Only the first
         * failure is reported. Held media counts here too: one held video plus one new image
         * already counts as a mix.
         */
        if (pickType == PICK_TYPE_ALL && imageCount > 0 && videoCount > 0) {
            return ConstraintViolation(
                errorCode = "CONSTRAINT_MIX_NOT_ALLOWED",
                message = "images and videos cannot be picked together",
                details = mapOf(
                    "imageCount" to imageCount,
                    "videoCount" to videoCount,
                    "newImageCount" to newImageCount,
                    "newVideoCount" to newVideoCount
                )
            )
        }

        if (maxImageCount > 0 && imageCount > maxImageCount) {
            return ConstraintViolation(
                errorCode = "CONSTRAINT_IMAGE_COUNT_EXCEED",
                message = "image count $imageCount exceeds limit $maxImageCount",
                details = mapOf("limit" to maxImageCount, "actual" to imageCount)
            )
        }

        if (maxVideoCount > 0 && videoCount > maxVideoCount) {
            return ConstraintViolation(
                errorCode = "CONSTRAINT_VIDEO_COUNT_EXCEED",
                message = "video count $videoCount exceeds limit $maxVideoCount",
                details = mapOf("limit" to maxVideoCount, "actual" to videoCount)
            )
        }

        // 视频时长超限检测
        if (maxVideoDurationSec > 0) {
            // Durations are compared in truncated seconds. With a 15 second limit, a 15.9 second
            // video reads as 15 and passes.
            for ((uri, meta) in metas) {
                val t = try { resolver.getType(uri) ?: "" } catch (e: Throwable) { "" }
                if (t.startsWith("video/") && meta.duration > maxVideoDurationSec) {
                    return ConstraintViolation(
                        errorCode = "CONSTRAINT_VIDEO_DURATION_EXCEED",
                        message = "video duration ${meta.duration}s exceeds limit ${maxVideoDurationSec}s",
                        details = mapOf(
                            "limit" to maxVideoDurationSec,
                            "actual" to meta.duration
                        )
                    )
                }
            }
        }
        return null
    }

    /**
     * 把用户选择的 content:// uri 复制到 App 私有 cacheDir，并返回 cacheDir 中的绝对路径。
     *
     * 接收预读的 UriMeta 以复用元数据读取结果（与 validateConstraints 共用），
     * 避免对每个 uri 做两次 ContentResolver query。
     *
     * - 文件落在 {cacheDir}/photo_picker/
     * - id 与 path 相同，均为目标文件的绝对路径
     * - 文件名用 UUID + 源扩展名（不暴露原名）
     *
     * @param context ApplicationContext
     * @param prefetchMeta 预读的元数据，传入可跳过二次解析；null 时在此读取
     */
    private fun copyUriToCache(
        context: Context,
        resolver: ContentResolver,
        uri: Uri,
        cacheDir: File,
        prefetchMeta: UriMeta? = null
    ): Map<String, Any?>? {
        // The metadata is read here only when the caller did not pass it in.
        val uriMeta = prefetchMeta ?: readMetadata(context, resolver, uri)

        // 选择源扩展名：优先用源 displayName 中的后缀，回落到 MIME 类型推断
        var ext = uriMeta.extension
        // The suffix is guessed from the MIME type only when the name gave none. For example,
        // image/webp becomes "jpg" and video/quicktime becomes "mp4".
        if (ext.isEmpty()) {
            val mimeType = resolver.getType(uri) ?: ""
            when {
                mimeType.startsWith("video/") -> ext = "mp4"
                mimeType.startsWith("image/gif") -> ext = "gif"
                mimeType.startsWith("image/png") -> ext = "png"
                mimeType.startsWith("image/") -> ext = "jpg"
                else -> ext = "bin"
            }
        }

        // 构造 {cacheDir}/photo_picker/{UUID}.{ext}
        val dir = File(cacheDir, PHOTO_PICKER_SUBDIR)
        // If the folder cannot be created, opening the output below throws, and the caller skips
        // this uri.
        if (!dir.exists()) dir.mkdirs()
        val uuid = UUID.randomUUID().toString()
        // A random name per copy means that picking the same source twice produces two separate
        // files.
        val destFile = File(dir, "$uuid.$ext")

        // 以 64KB 缓冲区逐块复制；关闭流时的异常忽略
        val srcStream = resolver.openInputStream(uri) ?: return null
        var output: FileOutputStream? = null
        try {
            val out = FileOutputStream(destFile)
            output = out
            val buf = ByteArray(64 * 1024)
            var n = srcStream.read(buf)
            while (n > 0) {
                out.write(buf, 0, n)
                n = srcStream.read(buf)
            }
            out.flush()
        } finally {
            try { srcStream.close() } catch (e: Throwable) { }
            try { output?.close() } catch (e: Throwable) { }
        }

        val finalMimeType = resolver.getType(uri) ?: ""

        // id 字段：目标文件绝对路径，与 path 相同
        return mapOf<String, Any?>(
            "id" to destFile.absolutePath,
            "path" to destFile.absolutePath,
            "width" to uriMeta.width,
            "height" to uriMeta.height,
            "duration" to uriMeta.duration,
            "mimeType" to finalMimeType,
            "fileName" to (if (uriMeta.displayName.isEmpty()) destFile.name else uriMeta.displayName),
            "size" to destFile.length()
        )
    }

    /**
     * 清理 {cacheDir}/photo_picker/ 中的过期文件（最后修改时间早于 staleMs 之前）。
     * - 吞掉所有异常避免影响调用方（清理失败不应阻断选择流程）
     * - 只删除文件，不处理子目录
     */
    private fun cleanupOldPickerFiles(cacheDir: File, staleMs: Long) {
        val dir = File(cacheDir, PHOTO_PICKER_SUBDIR)
        if (!dir.exists() || !dir.isDirectory) return

        // With the one-hour window, the cutoff is the current time minus 3,600,000 ms. Only files
        // last modified before that cutoff are removed.
        val cutoff = System.currentTimeMillis() - staleMs
        var deleted = 0
        var freedBytes: Long = 0
        try {
            // listFiles returns null when the folder cannot be listed, and then nothing is
            // deleted. Subfolders are skipped because only plain files qualify.
            dir.listFiles()?.forEach { file ->
                if (file.isFile && file.lastModified() < cutoff) {
                    // The size is taken before deleting, because a deleted file reports a length
                    // of 0.
                    val size = file.length()
                    if (file.delete()) {
                        deleted += 1
                        freedBytes += size
                    }
                }
            }
        } catch (e: Throwable) {
            Log.w("MediaPickerPlugin", "cleanupOldPickerFiles error: $e")
        }
        if (deleted > 0) {
            // The freed size is logged in KB using integer division, so 1500 bytes logs as 1.
            Log.i("MediaPickerPlugin", "cleanupOldPickerFiles staleMs=$staleMs deleted=$deleted freedKB=${freedBytes / 1024}")
        }
    }

    /**
     * 调度一次异步清理，在 ioExecutor 中排队执行。
     * 失败不抛异常，清理只是尽力而为。
     */
    private fun scheduleCleanup(cacheDir: File, staleMs: Long) {
        try {
            // If the executor has been shut down, submitting throws; the error is only logged and
            // the caller continues.
            ioExecutor.execute { cleanupOldPickerFiles(cacheDir, staleMs) }
        } catch (e: Throwable) {
            Log.w("MediaPickerPlugin", "scheduleCleanup submit failed: $e")
        }
    }

    /**
     * These are the same defaults that "pick" applies when its arguments are missing, so a reset
     * leaves the fields as an argument-free call would set them.
     */
    private fun resetPickState() {
        pickType = PICK_TYPE_ALL
        maxImageCount = 0
        maxVideoCount = 0
        maxVideoDurationSec = 0
        alreadyImageCount = 0
        alreadyVideoCount = 0
    }
}
