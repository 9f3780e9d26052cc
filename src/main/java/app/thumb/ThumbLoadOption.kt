/*
 * Holds the target width, height, compression format and quality for a thumbnail, built by fromMap
 * from a loosely typed map.
 */
package app.thumb

import android.graphics.Bitmap

data class ThumbLoadOption(val width: Int, val height: Int, val format: Bitmap.CompressFormat, val quality: Int) {
    companion object factory {
        fun fromMap(map: Map<String, Any>): ThumbLoadOption {
            // Each entry is cast without a check, so a missing key or a non-Int value throws
            // instead of falling back to a default.
            val width = map["width"] as Int
            val height = map["height"] as Int
            val f = map["format"] as Int
            val quality = map["quality"] as Int
            // 0 selects JPEG, any other value PNG
            val format = if (0 == f) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
            return ThumbLoadOption(width, height, format, quality)
        }
    }
}
