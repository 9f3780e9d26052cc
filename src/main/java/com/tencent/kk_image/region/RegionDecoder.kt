package com.tencent.kk_image.region

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Matrix
import android.graphics.Rect

/**
 * Decodes a region of an encoded image (PNG, JPEG, WebP …) that Dart holds in native memory at
 * an address, scaled to the target size and turned by the given degrees.
 */
internal object RegionDecoder {
    private val unsafe: sun.misc.Unsafe by lazy {
        sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
    }

    /**
     * [downSampleThreshold]: the region is sampled down (a power of two) only while it stays at
     * least this factor larger than the target; without it, down to the target size.
     */
    fun decode(
        address: Long, length: Int, region: Rect, targetWidth: Int?, targetHeight: Int?,
        degree: Int?, downSampleThreshold: Float?
    ): Bitmap? {
        val bytes = ByteArray(length)
        for (i in 0 until length) bytes[i] = unsafe.getByte(address + i)
        @Suppress("DEPRECATION")
        val decoder = BitmapRegionDecoder.newInstance(bytes, 0, length, false) ?: return null
        try {
            val options = BitmapFactory.Options()
            if (targetWidth != null && targetHeight != null && targetWidth > 0 && targetHeight > 0) {
                val threshold = downSampleThreshold ?: 1f
                var sample = 1
                while (region.width() / (sample * 2) >= targetWidth * threshold && region.height() / (sample * 2) >= targetHeight * threshold) sample *= 2
                options.inSampleSize = sample
            }
            var bitmap = decoder.decodeRegion(region, options) ?: return null
            if (targetWidth != null && targetHeight != null && targetWidth > 0 && targetHeight > 0 &&
                (bitmap.width != targetWidth || bitmap.height != targetHeight)
            ) {
                bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
            }
            if (degree != null && degree % 360 != 0) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degree.toFloat()) }, true)
            }
            return bitmap
        } finally {
            decoder.recycle()
        }
    }
}
