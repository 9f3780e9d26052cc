package com.alletia.avif

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.LruCache
import android.widget.RemoteViews
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.ThreadPoolUtil
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Fetches the images of widgets and notifications. With the URL query on, the image service is
 * asked for a thumbnail of the target size (`?imageMogr2/thumbnail/WxH`). Loaded bitmaps are kept
 * in memory by URL and size; on request also on disk under cacheDir/widget_img.
 */
object CloudInfinite {
    private const val TAG = "CloudInfinite"

    private val client = OkHttpClient()
    private val memory = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** Tells whether a loaded background may be applied (false drops it). */
    interface BgLoadListener {
        fun onLoaded(bitmap: Bitmap): Boolean
        fun onLoadFailed()
    }

    interface BgDownloadCallback {
        fun onSuccess(scene: String, actualUrl: String, bitmap: Bitmap)
        fun onFail(scene: String, actualUrl: String, ex: Exception)
    }

    private fun actualUrl(url: String, sizeX: Int?, sizeY: Int?, useUrlQuery: Boolean): String {
        if (!useUrlQuery || sizeX == null || sizeY == null || sizeX <= 0 || sizeY <= 0) return url
        return url + (if (url.contains('?')) "&" else "?") + "imageMogr2/thumbnail/${sizeX}x$sizeY"
    }

    private fun fetch(url: String, timeoutMs: Int): Bitmap {
        val call = client.newBuilder().callTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS).build()
            .newCall(Request.Builder().url(url).build())
        call.execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            val bytes = response.body!!.bytes()
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("not an image: $url")
        }
    }

    private fun scale(bitmap: Bitmap, sizeX: Int?, sizeY: Int?): Bitmap {
        if (sizeX == null || sizeX <= 1) return bitmap
        val height = if (sizeY != null && sizeY > 0) sizeY else maxOf(1, bitmap.height * sizeX / maxOf(1, bitmap.width))
        return Bitmap.createScaledBitmap(bitmap, sizeX, height, true)
    }

    private fun diskFile(context: Context, key: String): File {
        val md5 = MessageDigest.getInstance("MD5").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(File(context.cacheDir, "widget_img"), md5)
    }

    /**
     * Loads an image on the calling thread; null when it fails. [isAllow] lets a bitmap already in
     * memory be returned without a fetch; [timeout] bounds the fetch in ms.
     */
    fun syncGetBitmapV2(
        context: Context,
        url: String,
        sizeX: Int,
        sizeY: Int,
        isAllow: Boolean = true,
        failedScene: WidgetImageFailedScene = WidgetImageFailedScene.NOT_SET,
        roundPx: Int? = null,
        timeout: Int = 3000,
        useUrlQuery: Boolean = false,
        writeToCache: Boolean = false,
    ): Bitmap? {
        val actual = actualUrl(url, sizeX, sizeY, useUrlQuery)
        val key = "$actual#${sizeX}x$sizeY#${roundPx ?: 0}"
        if (isAllow) memory.get(key)?.let { return it }
        return try {
            val file = diskFile(context, key)
            var bitmap = if (file.exists()) BitmapFactory.decodeFile(file.absolutePath) else null
            if (bitmap == null) {
                bitmap = scale(fetch(actual, timeout), sizeX, sizeY)
                if (roundPx != null && roundPx > 0) bitmap = getRoundedCornerBitmap(bitmap, roundPx)
                if (writeToCache) {
                    file.parentFile?.mkdirs()
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
            memory.put(key, bitmap)
            bitmap
        } catch (e: Exception) {
            TLog.w(TAG, "load failed scene:$failedScene url:$actual ${e.message}")
            null
        }
    }

    /**
     * Loads an image in the background into [viewId] of [views] and pushes it to widget [widgetId].
     * [width] above 1 scales it to that width (or to [sizeX] x [sizeY] when given).
     */
    fun downloadBgAsync(
        context: Context,
        url: String?,
        views: RemoteViews,
        width: Int,
        viewId: Int,
        widgetId: Int,
        scene: WidgetImageFailedScene,
        sizeX: Int? = null,
        sizeY: Int? = null,
        callback: BgLoadListener? = null,
        cb: BgDownloadCallback? = null,
    ) {
        if (url.isNullOrEmpty()) return
        val appContext = context.applicationContext
        val actual = actualUrl(url, sizeX, sizeY, false)
        ThreadPoolUtil.execute {
            try {
                val bitmap = scale(fetch(actual, 10_000), sizeX ?: width, sizeY)
                cb?.onSuccess(scene.name, actual, bitmap)
                if (callback?.onLoaded(bitmap) == false) return@execute
                views.setImageViewBitmap(viewId, bitmap)
                AppWidgetManager.getInstance(appContext).partiallyUpdateAppWidget(widgetId, views)
            } catch (e: Exception) {
                TLog.w(TAG, "downloadBgAsync failed scene:$scene url:$actual ${e.message}")
                callback?.onLoadFailed()
                cb?.onFail(scene.name, actual, e)
            }
        }
    }

    /** Loads an avatar in the background, cuts it to a circle and pushes it into [viewId] of widget [widgetId]. */
    fun asyncGetCircleIconBitmap(
        context: Context,
        views: RemoteViews,
        viewId: Int,
        widgetId: Int,
        url: String?,
        width: Int?,
        height: Int?,
        useUrlQuery: Boolean = false,
        scene: WidgetImageFailedScene = WidgetImageFailedScene.NOT_SET,
    ) {
        if (url.isNullOrEmpty()) return
        val appContext = context.applicationContext
        ThreadPoolUtil.execute {
            val size = width ?: 0
            val bitmap = syncGetBitmapV2(appContext, url, size, height ?: size, true, scene, null, 10_000, useUrlQuery)
                ?: return@execute
            views.setImageViewBitmap(viewId, getRoundedCornerBitmap(bitmap, minOf(bitmap.width, bitmap.height) / 2))
            AppWidgetManager.getInstance(appContext).partiallyUpdateAppWidget(widgetId, views)
        }
    }

    /** A copy of the bitmap with corners rounded by [radius] px. */
    fun getRoundedCornerBitmap(bitmap: Bitmap, radius: Int): Bitmap {
        val out = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawRoundRect(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()), radius.toFloat(), radius.toFloat(), paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return out
    }
}
