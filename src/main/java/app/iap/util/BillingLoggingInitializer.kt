/*
 * Starts in-app purchase logging once the app asks for it. start sets the started flag and then
 * calls startIfEnabled. startIfEnabled picks one of two loggers from the billing library's major
 * version, read from manifest metadata, and a feature flag. Because startIfEnabled returns at once
 * until start has run, calling it first does nothing.
 */
package app.iap.util

import android.content.pm.PackageManager
import com.facebook.internal.FeatureManager
import com.facebook.FacebookSdk
import com.facebook.appevents.iap.InAppPurchaseActivityLifecycleTracker
import com.facebook.appevents.iap.InAppPurchaseAutoLogger
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Each entry point returns early while CrashShieldHandler reports this object as crashing, and reports
 * any throwable to it instead of throwing.
 */
object BillingLoggingInitializer {

    /**
     * Set by start and never cleared, so every startIfEnabled call after the first start runs the
     * logger choice again.
     */
    private val started = AtomicBoolean(false)

    @JvmStatic
    fun start() {
        if (CrashShieldHandler.isObjectCrashing(BillingLoggingInitializer::class.java)) return
        try {
            started.set(true)
            startIfEnabled()
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, BillingLoggingInitializer::class.java)
        }
    }

    @JvmStatic
    fun startIfEnabled() {
        if (CrashShieldHandler.isObjectCrashing(BillingLoggingInitializer::class.java)) return
        try {
            if (!started.get()) return
            // Billing client 2+ with the feature enabled uses the newer logger; otherwise fall back to the tracker.
            if (isBillingVersionAtLeastTwo() && FeatureManager.isEnabled(FeatureManager.Feature.IapLoggingLib2)) {
                InAppPurchaseAutoLogger.startIapLogging(FacebookSdk.getApplicationContext())
            } else {
                InAppPurchaseActivityLifecycleTracker.startIapLogging()
            }
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, BillingLoggingInitializer::class.java)
        }
    }

    private fun isBillingVersionAtLeastTwo(): Boolean {
        if (CrashShieldHandler.isObjectCrashing(this)) return false
        return try {
            val context = FacebookSdk.getApplicationContext()
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName, PackageManager.GET_META_DATA
            )
            val versionName = appInfo.metaData.getString("com.google.android.play.billingclient.version")
            // For "2.0.1" the split gives "2", so major is 2 and the result is true. A missing key
            // gives null, so major is 0 and the result is false.
            val major = versionName?.split(".", limit = 3)?.get(0)?.toInt() ?: 0
            major >= 2
        } catch (e: Exception) {
            false
        } catch (t: Throwable) {
            CrashShieldHandler.handleThrowable(t, this)
            false
        }
    }
}
