package k9

import android.graphics.Bitmap
import java.util.concurrent.ConcurrentHashMap

/** Decoded bitmaps kept by image id until Dart releases them. */
object ImageCache {
    private val bitmaps = ConcurrentHashMap<Long, Bitmap>()

    fun put(id: Long, bitmap: Bitmap) {
        bitmaps[id] = bitmap
    }

    fun get(id: Long): Bitmap? = bitmaps[id]

    fun release(id: Long) {
        bitmaps.remove(id)?.recycle()
    }
}
