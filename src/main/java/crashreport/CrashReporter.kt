package crashreport

import com.alletia.common.log.TLog
import com.alletia.meemo.crashreport.SentryHelper

/** Reports a caught error: logged, and sent to Sentry tagged with the scene. */
object CrashReporter {
    fun reportError(scene: String, t: Throwable) {
        TLog.e("CrashReporter", "[$scene] ${t.message}", t)
        SentryHelper.uploadCatchException(scene, t)
    }
}
