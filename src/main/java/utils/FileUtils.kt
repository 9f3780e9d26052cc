package utils

import android.os.StatFs

object FileUtils {
    /** Free bytes usable by the app on the volume of the path; 0 without a path. */
    fun availableSpace(path: String?): Long = if (path == null) 0 else try {
        StatFs(path).availableBytes
    } catch (e: IllegalArgumentException) {
        0
    }
}
