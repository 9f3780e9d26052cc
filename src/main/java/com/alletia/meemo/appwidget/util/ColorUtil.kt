package com.alletia.meemo.appwidget.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

/** Colours from server strings, and the small solid bitmaps widgets use as tag backgrounds. */
object ColorUtil {
    /** "#RRGGBB" or "#AARRGGBB" (the "#" may be left out); null when absent or invalid. */
    fun parseColor(value: String?): Int? {
        if (value.isNullOrBlank()) return null
        val v = value.trim()
        return runCatching { Color.parseColor(if (v.startsWith("#")) v else "#$v") }.getOrNull()
    }

    fun createRoundedRectBitmap(width: Int, height: Int, color: Int, radius: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(maxOf(1, width), maxOf(1, height), Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        Canvas(bitmap).drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius.toFloat(), radius.toFloat(), paint)
        return bitmap
    }

    /** A corner label: rounded on the right side, its left edge slanted inwards by [offset] px at the bottom. */
    fun createCornerLabelBitmap(width: Int, height: Int, color: Int, radius: Int, offset: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(maxOf(1, width), maxOf(1, height), Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        val w = width.toFloat()
        val h = height.toFloat()
        val r = radius.toFloat()
        val path = Path().apply {
            moveTo(0f, 0f)
            lineTo(w - r, 0f)
            quadTo(w, 0f, w, r)
            lineTo(w, h - r)
            quadTo(w, h, w - r, h)
            lineTo(offset.toFloat(), h)
            close()
        }
        Canvas(bitmap).drawPath(path, paint)
        return bitmap
    }
}
