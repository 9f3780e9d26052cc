package bb

import android.content.Context
import com.alletia.common.log.Level
import com.alletia.common.log.TLog

/** Applies the parts of a fresh remote config that act at once in the running process: the log level. */
object ConfigApplier {
    fun apply(context: Context, config: Map<String, String>) {
        val debug = config["debugLog"] == "1" || config["debugLog"] == "true"
        TLog.setLevel(if (debug) Level.VERBOSE else Level.INFO)
    }
}
