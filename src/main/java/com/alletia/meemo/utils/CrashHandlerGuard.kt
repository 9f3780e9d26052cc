package com.alletia.meemo.utils

import crashreport.CrashReporter
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the SDK's uncaught-exception handler first in the chain: it reports the crash and hands it
 * on to the handler that was first before it (e.g. one a crash SDK installed later).
 */
object CrashHandlerGuard : Thread.UncaughtExceptionHandler {
    @Volatile
    private var next: Thread.UncaughtExceptionHandler? = null

    /** Handlers that were [next] before a later re-install, oldest first. */
    private val earlier = CopyOnWriteArrayList<Thread.UncaughtExceptionHandler>()

    /** How many times this handler is active on the current thread. */
    private val depth = ThreadLocal<Int>()

    fun ensureAtTop() {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        if (current === this) return
        next?.let { earlier.add(it) }
        next = current
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        val level = depth.get() ?: 0
        depth.set(level + 1)
        try {
            if (level == 0) CrashReporter.reportError("uncaught", e)
        } finally {
            try {
                (if (level == 0) next else earlier.getOrNull(earlier.size - level))?.uncaughtException(t, e)
            } finally {
                depth.set(level)
            }
        }
    }
}
