package com.alletia.meemo.utils

import crashreport.CrashReporter

/**
 * Keeps the SDK's uncaught-exception handler first in the chain: it reports the crash and hands it
 * on to the handler that was first before it (e.g. one a crash SDK installed later).
 */
object CrashHandlerGuard : Thread.UncaughtExceptionHandler {
    @Volatile
    private var next: Thread.UncaughtExceptionHandler? = null

    fun ensureAtTop() {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        if (current === this) return
        next = current
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        try {
            CrashReporter.reportError("uncaught", e)
        } finally {
            next?.uncaughtException(t, e)
        }
    }
}
