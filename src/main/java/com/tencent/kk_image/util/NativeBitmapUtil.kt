package com.tencent.kk_image.util

import android.graphics.Bitmap
import java.nio.ByteBuffer

/** The pixels of a bitmap as RGBA8888 bytes, row by row. */
object NativeBitmapUtil {
    fun getBitmapBuffer(bitmap: Bitmap): ByteArray {
        val rgba = if (bitmap.config == Bitmap.Config.ARGB_8888) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, false)
        val buffer = ByteBuffer.allocate(rgba.byteCount)
        rgba.copyPixelsToBuffer(buffer)
        return buffer.array()
    }
}
