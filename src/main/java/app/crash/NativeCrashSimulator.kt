package app.crash

import android.os.Handler
import android.os.Looper
import android.os.Process

/** Crashes the process on purpose, to test crash reporting: 1 SIGSEGV, 2 SIGABRT, 3 a Java exception. */
object NativeCrashSimulator {
    fun simulateCrash(type: Int) {
        when (type) {
            1 -> Process.sendSignal(Process.myPid(), 11)
            2 -> Process.sendSignal(Process.myPid(), 6)
            else -> Handler(Looper.getMainLooper()).post { throw RuntimeException("simulated crash") }
        }
    }
}
