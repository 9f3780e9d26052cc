package interception

import android.content.Context
import android.content.Intent

/** Decides whether an SDK command (the intent's action) is held back before it is carried out. */
abstract class BaseInterceptor(val context: Context) {
    /** Whether the part the command needs is ready to start. */
    abstract fun canLaunch(cmd: String): Boolean

    /** true holds the command back. */
    abstract fun shouldIntercept(intent: Intent?): Boolean

    abstract fun release()
}
