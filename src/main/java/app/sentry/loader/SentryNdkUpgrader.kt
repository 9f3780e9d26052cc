/*
 * Loads Sentry's two native libraries from the unpacked so directory, and when that succeeds after
 * startup it restarts Sentry on the main thread. tryLoadEarly runs the early path and
 * tryUpgradeAfterUnzip runs the later one. Both are synchronized on this object, and both do
 * nothing while the remote config flag is off. Three volatile flags make the successful load, the
 * class-loader path registration and the restart each happen at most once per process. When
 * FlutterConfig is disabled, tryLoadEarly marks the libraries as loaded without loading anything,
 * and tryUpgradeAfterUnzip returns at once.
 */
package app.sentry.loader

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alletia.common.log.TLog
import com.alletia.flutter.im.FlutterConfig
import com.alletia.meemo.utils.CrashHandlerGuard
import com.alletia.meemo.utils.ObbFileUtil
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.ReportUtil
import io.sentry.Sentry
import app.assets.DexInjector
import sentrysetup.SentryNdkInitializer
import java.io.File

object SentryNdkUpgrader {

    private const val TAG = "SentryNativeLoader"

    /**
     * Set once DexInjector has registered soDir; a failed inject leaves it false, so the next
     * attempt injects again.
     */
    @Volatile private var pathInstalled = false
    /**
     * True after both libraries load, or after tryLoadEarly's shortcut when FlutterConfig is
     * disabled.
     */
    @Volatile private var ndkLoaded = false
    /**
     * Never reset, so a restart that fails is not attempted a second time.
     */
    @Volatile private var reinitScheduled = false

    @JvmStatic
    val isNdkLoaded: Boolean get() = ndkLoaded

    @JvmStatic
    val isNdkEnabled: Boolean
        get() = try {
            // Read from config on every access, so the answer can change between calls; a read
            // failure counts as disabled.
            PBConfigMgr.get().getBoolean("sentry_enable_ndk", false)
        } catch (t: Throwable) {
            TLog.e(TAG, "isNdkEnabled read config fail, fallback to disabled", t)
            false
        }

    @JvmStatic
    @Synchronized
    fun tryLoadEarly(context: Context): Boolean {
        if (ndkLoaded) return true
        if (!isNdkEnabled) {
            TLog.i(TAG, "tryLoadEarly skip: ndk disabled by config")
            return false
        }
        // Returns true and sets ndkLoaded without calling loadNativeLibraries, so a later
        // tryUpgradeAfterUnzip returns at its ndkLoaded check.
        if (!FlutterConfig.enabled) {
            ndkLoaded = true
            return true
        }
        return loadNativeLibraries(context, "early")
    }

    @JvmStatic
    @Synchronized
    fun tryUpgradeAfterUnzip(context: Context) {
        if (!FlutterConfig.enabled) return
        if (!isNdkEnabled) {
            TLog.i(TAG, "tryUpgradeAfterUnzip skip: ndk disabled by config")
            return
        }

        if (ndkLoaded) return
        // Only a load made on this path schedules the restart; a successful early load never does.
        if (loadNativeLibraries(context, "upgrade")) {
            scheduleNdkReinit(context.applicationContext)
        }
    }

    private fun loadNativeLibraries(context: Context, scene: String): Boolean {
        return try {
            val soDir = ObbFileUtil.getSoDir(context.applicationContext)
            val coreSo = File(soDir, "libsentry.so")
            val androidSo = File(soDir, "libsentry-android.so")
            // If either file is missing, nothing is loaded and no flag changes, so a later call
            // can try again.
            if (!coreSo.exists() || !androidSo.exists()) {
                TLog.w(
                    TAG,
                    "[$scene] sentry so not ready: core=${coreSo.exists()} android=${androidSo.exists()}",
                )
                return false
            }

            // Register the so directory with the class loader once so System.loadLibrary can find it.
            if (!pathInstalled) {
                DexInjector.inject(context.applicationContext.classLoader, soDir)
                pathInstalled = true
                TLog.i(TAG, "[$scene] installNativeLibraryPath ok dir=$soDir")
            }

            System.loadLibrary("sentry")
            System.loadLibrary("sentry-android")
            // Set only after both loadLibrary calls return. If the second one throws, the catch
            // returns false and a later call tries again.
            ndkLoaded = true
            TLog.i(TAG, "[$scene] sentry native ready")
            // Code "1" marks success and the failure branch reports "0" together with the
            // exception text.
            ReportUtil.reportEvent(
                "ei",
                hashMapOf("name" to "sentry_native_load", "scence" to scene, "code" to "1"),
            )
            true
        } catch (t: Throwable) {
            android.util.Log.e(TAG, "[$scene] sentry native load fail", t)
            ReportUtil.reportEvent(
                "ei",
                hashMapOf(
                    "name" to "sentry_native_load",
                    "scence" to scene,
                    "code" to "0",
                    "desc" to ReportUtil.toReportExceptionStr(t),
                ),
            )
            false
        }
    }

    // Sentry is re-initialised on the main thread.
    private fun scheduleNdkReinit(appContext: Context) {
        if (reinitScheduled) {
            TLog.d(TAG, "sentry reinit already scheduled, skip")
            return
        }
        reinitScheduled = true
        // When already on the main thread the restart runs at once; otherwise it is posted to the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            upgradeNdkAfterUnzip(appContext)
        } else {
            Handler(Looper.getMainLooper()).post {
                upgradeNdkOnMainThread(appContext)
            }
        }
    }

    private fun upgradeNdkOnMainThread(appContext: Context) {
        upgradeNdkAfterUnzip(appContext)
    }

    private fun upgradeNdkAfterUnzip(context: Context) {
        try {
            // The current Sentry instance is closed before reinit, then
            // CrashHandlerGuard.ensureAtTop is called once the new setup is done.
            Sentry.close()
            SentryNdkInitializer.reinit(context, true)
            CrashHandlerGuard.ensureAtTop()
            TLog.i(TAG, "sentry NDK upgraded after so unzip, enabled=${Sentry.isEnabled()}")
            ReportUtil.reportEvent(
                "ei",
                hashMapOf("name" to "sentry_ndk_upgraded", "code" to "1"),
            )
        } catch (t: Throwable) {
            // A failed restart is only logged and reported, and reinitScheduled stays true, so
            // this process gets no second try.
            TLog.e(TAG, "tryUpgradeAfterUnzip reinit fail", t)
            ReportUtil.reportEvent(
                "ei",
                hashMapOf(
                    "name" to "sentry_ndk_upgraded",
                    "code" to "0",
                    "desc" to ReportUtil.toReportExceptionStr(t),
                ),
            )
        }
    }
}
