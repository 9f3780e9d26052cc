package sentrysetup

import android.content.Context
import com.alletia.common.log.TLog
import com.alletia.meemo.crashreport.SentryHelper

/** Starts Sentry again after its native libraries were loaded, so native crashes are caught too. */
object SentryNdkInitializer {
    fun reinit(context: Context, ndkLoaded: Boolean) {
        TLog.i("SentryNdkInitializer", "reinit ndk:$ndkLoaded")
        SentryHelper.init()
    }
}
