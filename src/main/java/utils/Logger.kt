package utils

import android.util.Log

/** Debug log of the video tools, on only while the "VideoCompress" log tag is loggable at debug. */
object Logger {
    fun isEnabled(): Boolean = Log.isLoggable("VideoCompress", Log.DEBUG)

    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
