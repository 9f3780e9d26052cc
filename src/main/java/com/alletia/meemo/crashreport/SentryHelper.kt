/*
 * Sets up Sentry crash reporting with the release DSN and reports caught exceptions. init applies
 * configureOptions, which reads sampling and PII settings from PBConfigMgr and installs beforeSend
 * as a logging hook. uploadCatchException sends a throwable at debug level tagged with its scene,
 * so beforeSend logs it twice.
 */
package com.alletia.meemo.crashreport

import android.util.Log

import com.alletia.meemo.utils.config.PBConfigMgr

import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.IScope

object SentryHelper {
    const val DEBUG_DSN = "<DEBUG_SENTRY_DSN>"
    const val RELEASE_DSN = "<RELEASE_SENTRY_DSN>"
    const val TAG = "SentryHelper"

    private fun configureOptions(dsn: String, options: SentryOptions)
    {
        options.setDebug(false)
        options.setDiagnosticLevel(SentryLevel.DEBUG)
        options.setDsn(dsn)
        options.setAttachStacktrace(true)
        // beforeSend returns each event unchanged, so it only logs and never drops an event.
        options.setBeforeSend { event, hint -> beforeSend(event, hint) }

        val pbConfigMgr = PBConfigMgr.getInstance()
        // With no "sample_rate" set, 0.5 keeps about half of error events; "traces_rate" does the
        // same for transactions.
        options.setSampleRate(pbConfigMgr.getDouble("sample_rate", 0.5))
        options.setTracesSampleRate(pbConfigMgr.getDouble("traces_rate", 0.5))
        options.setSendDefaultPii(pbConfigMgr.getBoolean("send_default_pii", false))
    }

    private  fun beforeSend(event: SentryEvent, hint: Hint): SentryEvent {
        Log.d(TAG, "level:${event.getLevel()} ${event.throwable}")
        if (SentryLevel.DEBUG == event.getLevel()){
            Log.d(TAG, "event:${event.throwable}")
        }
        return event
    }

    // Marks the captured exception as debug level and tags it with the scene.
    private fun configureScope(scene: String, scope: IScope) {
        scope.setLevel(SentryLevel.DEBUG)
        // This sets the tag on this event's scope only, so "scene" does not carry over to later events.
        scope.setTag("scene", scene)
    }

    /**
     * Call this before uploadCatchException; captures made before Sentry.init are not sent.
     */
    fun init() {
        Sentry.init { options: SentryOptions ->
            configureOptions(RELEASE_DSN, options)
        }
    }

    fun uploadCatchException(scene: String, e: Throwable) {
        Sentry.captureException(e) { scope: IScope ->
            configureScope(scene, scope)
        }
    }
}
