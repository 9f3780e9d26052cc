package logging

import android.util.Log

/** Error logging of the picture-in-picture player. */
object LogUtil {
    fun logError(tag: String, msg: String, t: Throwable) {
        Log.e(tag, msg, t)
    }
}
