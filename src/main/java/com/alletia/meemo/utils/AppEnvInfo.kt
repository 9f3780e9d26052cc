/*
 * Gathers process-wide facts about the running app (package, process name, version, CPU
 * architecture, locale, time zone, free storage, WebView package) and performs one-time startup
 * setup. Everything lives in a companion object, so callers use static-style calls and share one
 * set of cached fields per process. init must run first: it stores the application context that
 * getContext, getCpuArch and getVersionName dereference, initialises MMKV before any MMKV key is
 * read, and then sets up the WebView data directory, file logging, reporting and networking.
 * Results such as the CPU architecture and version code are computed on first request and cached
 * in the companion's fields.
 */
package com.alletia.meemo.utils

import android.annotation.SuppressLint
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.app.ActivityManager
import android.content.pm.ApplicationInfo
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.StatFs
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.webkit.WebViewCompat

import com.alletia.common.log.Level
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.report.ReportUtil

import java.io.File
import java.net.URLEncoder
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipFile
import kotlin.math.abs

import s4.b_2

/**
 * Holds no instance state; every member is in the companion object and is reached through the
 * class name.
 */
abstract class AppEnvInfo {
    companion object {
        /**
         * A value of -1 means the version code has not been read yet; getVersionCodeFromPackage
         * fills it on first success.
         */
        private var versionCode = -1
        private var appContext: Context? = null
        private var packageName = ""
        /**
         * Empty means detection has not run; after detectCpuArch it holds "arm64", "armv7" or
         * whatever value the last fallback produced.
         */
        private var cpuArch = ""
        /**
         * Bound to the main looper so showToast can move work onto the UI thread from any caller
         * thread.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
        private var isLogInited = false
        private var isResInited = false

        /**
         * Guards WebView.setDataDirectorySuffix, which may be called only once per process and
         * before any WebView is created in it.
         */
        private var dataDirSuffixSet = false

        fun init(context: Context) {
            // The context is stored on every call, even a repeat one, so it is available before
            // the early return below.
            appContext = context.applicationContext
            // isResInited is set only at the end of a fully successful pass, so a run that threw
            // partway will redo the whole setup on the next init call.
            if (isResInited) {
                Log.d("MeemoUtil", "meemo app util(necessary res) is inited")
                return
            }

            try {
                // MMKV has to be ready before the decodeBool reads below; a failure here is only
                // printed, and the later reads then fall into the outer catch.
                MMKVUtil.init(context.applicationContext)
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            try {
                val pkgName = context.packageName
                setPackageName(pkgName)
                configureDataDirectory(context)

                // Debug logging turns on when any of three sources says so: the debuggable
                // manifest flag, a file named "verbose" in the external "log" directory, or either
                // MMKV debug key.
                val verboseFlag = File(context.getExternalFilesDir("log"), "verbose").exists()
                val remoteCfgDebugLog = MMKVUtil.decodeBool("debugLog", false) || MMKVUtil.decodeBool("widgetDebugLog")
                val isDebuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 || verboseFlag || remoteCfgDebugLog
                val procName = getCurrentProcessName()
                val isMain = procName == context.packageName

                Log.d("MeemoUtil", "proc name:$procName isDebuggable:$isDebuggable remoteCfgDebug:$remoteCfgDebugLog isMain:$isMain isPlugin:${procName.endsWith(":plugin")}")
                // File logging is set up only in the main process (name equals the package) or a
                // process whose name ends in ":plugin"; any other process, including one whose
                // name came back empty, keeps only logcat output.
                if (isMain) {
                    initLog(context, "meemo_main", isDebuggable)
                } else if (procName.endsWith(":plugin")) {
                    initLog(context, "app", isDebuggable)
                }
                // The reporting layer gets its own verbose switch, driven by a separate
                // "tdm_verbose" file in the same log directory.
                ReportUtil.init(context, File(context.getExternalFilesDir("log"), "tdm_verbose").exists())
                CoreNet.instance.configure(2)
                isResInited = true
            } catch (t: Throwable) {
                TLog.e("MeemoUtil", "", t)
            }
        }

        fun configureDataDirectory(context: Context) {
            try {
                // Only on API 28+ and only in secondary processes: Android refuses to let two
                // processes share one WebView data directory, so each non-main process gets a
                // suffix equal to the package name.
                if (!isDataSuffixSet() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val processName = getProcessName(context)
                    if (processName != context.packageName) {
                        WebView.setDataDirectorySuffix(context.packageName)
                        // Recorded so a second call in the same process skips the suffix call
                        // instead of throwing.
                        markDataDirSuffixSet(true)
                    }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
                Log.e("MeemoUtil", "set data directory error, process")
            }
        }

        fun isDataSuffixSet(): Boolean = dataDirSuffixSet

        fun markDataDirSuffixSet(set: Boolean) {
            dataDirSuffixSet = set
        }


        fun getPackageName(): String {
            return packageName
        }

        fun getContext(): Context {
            // Throws if init has not run, because appContext is still null.
            return appContext!!
        }

        fun getVersionCode(): Int {
            try {
                // Returns 0 both when init has not run and when reading the package fails.
                return if (appContext != null) {
                    getVersionCodeFromPackage(appContext!!)
                } else {
                    0
                }
            } catch (t: Throwable) {
                Log.e("MeemoUtil", "", t)
            }
            return 0
        }

        /**
         * 将 0 || 1 转换为 Boolean
         */
        fun toBoolean(obj: Any?): Boolean {
            // Only "1", any casing of "true" and the Int 1 give true; anything else, such as
            // "yes", 2 or a Boolean true, gives false because it is neither a String nor an Int.
            return if (obj is String) {
                obj == "1" || obj.equals("true", true)
            } else if (obj is Int) {
                obj == 1
            } else {
                false
            }
        }
    

        fun showToast(context: Context, msg: String) {
            // Toasts must be shown on a looper thread; off the main thread the call is posted to
            // mainHandler and runs later rather than immediately.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            } else {
                mainHandler.post {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }

        fun isMainThread(): Boolean {
            return Looper.myLooper() == Looper.getMainLooper()
        }

        /**
         * 获取CPU架构信息，如 armv7/arm64
         */
        fun getCpuArch(): String {
            // Only logs when init was skipped; the !! below still throws if detection has not run
            // yet.
            if (appContext == null) {
                Log.e("MeemoUtil", "call init first")
            }
            // Detection runs once per process; after that the cached value is returned even if it
            // is not one of the supported names.
            if (cpuArch.isEmpty()) {
                detectCpuArch(appContext!!)
            }
            return cpuArch
        }

        private fun isSupportedAbi(s: String?): Boolean {
            // Only the two normalised names used throughout this class count as a result; raw ABI
            // strings such as "arm64-v8a" do not.
            return s == "arm64" || s == "armv7"
        }

        /**
         * Tries sources in a fixed order until one yields "arm64" or "armv7": the native libraries
         * packed in the APK, the runtime instruction set, the device's first supported ABI, and
         * finally the native library directory. scene records which source decided, and duration
         * measures only the APK scan. For example, an APK that carries both arm64 and armeabi
         * libraries returns "multi-arch", so the runtime query decides and scene becomes
         * "reflect_primary".
         */
        fun detectCpuArch(context: Context) {
            var scene = "unknown"
            var duration: Long = 0

            try {
                val startTime = System.currentTimeMillis()

                val apkArch = detectApkArch(context)
                duration = System.currentTimeMillis() - startTime

                if (isSupportedAbi(apkArch)) {
                    cpuArch = if (apkArch == "arm64") "arm64" else "armv7"
                    scene = "apk"
                } else {
                    scene = "reflect_primary"
                    // Replaces whatever the APK step produced, so an unsupported APK result never
                    // survives into cpuArch.
                    cpuArch = getRuntimeInstructionSet()
                    if (!isSupportedAbi(cpuArch)) {
                        scene = "device_primary_cpu"
                        cpuArch = getDeviceCpuArch()
                    }

                    if (!isSupportedAbi(cpuArch)) {
                        scene = "nativeLibraryDir"
                        // That helper assigns cpuArch itself only when the directory names an ARM
                        // variant; otherwise cpuArch keeps the value from the previous step.
                        cpuArch = getCpuArchFromNativeDir(context)
                    }
                }
            } catch (throwable: Throwable) {
                // Reached when a step throws, for example when the APK cannot be opened as a zip;
                // an unsupported value is then replaced by "arm64" with scene "sdk_int".
                try {
                    if (!isSupportedAbi(cpuArch)) {
                        cpuArch = "arm64"
                        scene = "sdk_int"
                    }
                    if (PBConfigMgr.instance.checkOn("report_cpu_arch", true)) {
                        val customParams = HashMap<String, String>()
                        customParams["name"] = "read_nativeLibraryDir_value"
                        customParams["desc"] = cpuArch
                        customParams["scence"] = scene
                        customParams["duration"] = duration.toString()
                        ReportUtil.reportEvent("ei", customParams)
                    }

                    Log.d("MeemoUtil", "cpu is $cpuArch scene is $scene")
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            } finally {
                // Runs on both the normal and the failing path, so every call to detectCpuArch
                // makes at least one gated report.
                try {
                    if (PBConfigMgr.instance.checkOn("report_cpu_arch", true)) {
                        val customParams = HashMap<String, String>()
                        customParams["name"] = "read_nativeLibraryDir_value"
                        customParams["desc"] = cpuArch
                        customParams["scence"] = scene
                        // getCpuArchFromNativeDir writes cpuArch as a side effect, so the detected
                        // value is put back after it.
                        val detected = cpuArch
                        // The "from" field carries the architecture derived from the native
                        // library directory, so the report shows it next to the value that was
                        // actually chosen.
                        customParams["from"] = getCpuArchFromNativeDir(context)
                        cpuArch = detected
                        customParams["duration"] = duration.toString()

                        ReportUtil.reportEvent("ei", customParams)
                    }

                    Log.d("MeemoUtil", "cpu is $cpuArch scene is $scene")
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        }

        /**
         * Reads the entry names of the installed APK and looks for native library folders. The
         * "lib/armeabi" prefix also matches "lib/armeabi-v7a", so either 32-bit folder counts as
         * armv7. An APK with both arm64 and 32-bit libraries gives "multi-arch", and one with no
         * ARM libraries gives "unknown"; neither passes isSupportedAbi.
         */
        fun detectApkArch(context: Context): String {
            val entries = ZipFile(context.packageResourcePath).entries()
            val names = Collections.list(entries)
            val arm64 = names.any { it.name.startsWith("lib/arm64-v8a") }
            val armv7 = names.any { it.name.startsWith("lib/armeabi") || it.name.startsWith("lib/armeabi-v7a") }
            return when {
                arm64 && !armv7 -> {
                    Log.d("MeemoUtil", "apk:only arm64")
                    "arm64"
                }
                !arm64 && armv7 -> {
                    Log.d("MeemoUtil", "apk:only armv7")
                    "armv7"
                }
                arm64 && armv7 -> {
                    Log.d("MeemoUtil", "apk:both arm64 and armv7")
                    "multi-arch"
                }
                else -> {
                    Log.d("MeemoUtil", "apk:no valid arch in apk.")
                    "unknown"
                }
            }
        }

        /**
         * 设备的CPU信息
         */
        fun getDeviceCpuArch(): String {
            try {
                // Only the most preferred ABI is checked; an empty list yields "unknown", as does
                // any non-ARM ABI such as x86_64.
                val cpuArch = Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"
                return when (cpuArch) {
                    "arm64-v8a" -> "arm64"
                    "armeabi-v7a" -> "armv7"
                    "armeabi" -> "armv7"
                    else -> "unknown"
                }
            } catch (t: Throwable) {
                // Failures are reported only when the remote switch is on, and the switch defaults
                // to on.
                if (PBConfigMgr.instance.checkOn("report_cpu_arch", true)) {
                    val params = HashMap<String, String>()
                    params["name"] = "getDeviceCpu"
                    params["desc"] = t.message ?: "unknown"
                    ReportUtil.reportEvent("ei", params)
                }
                return "unknown"
            }
        }

        /**
         * 获取运行环境的CPU指令集
         */
        @SuppressLint("PrivateApi")
        fun getRuntimeInstructionSet(): String {
            var instructionSet = "unknown"
            try {
                // Asks the runtime which instruction set this process runs with, which can differ
                // from the device's first ABI when a 32-bit process runs on a 64-bit device.
                val vmRuntimeClass = Class.forName("dalvik.system.VMRuntime")
                val getInstructionSet = vmRuntimeClass.getDeclaredMethod("getCurrentInstructionSet")
                getInstructionSet.isAccessible = true
                instructionSet = getInstructionSet.invoke(null) as String
                // The runtime calls 32-bit ARM "arm", which is renamed to match this class's
                // naming; "arm64" already matches, and other values such as "x86" pass through
                // unchanged.
                if (instructionSet == "arm") {
                    instructionSet = "armv7"
                }
            } catch (t: Throwable) {
                if (PBConfigMgr.instance.checkOn("report_cpu_arch", true)) {
                    val params = HashMap<String, String>()
                    params["name"] = "getCurrentInstructionSet"
                    params["desc"] = t.message ?: instructionSet
                    ReportUtil.reportEvent("ei", params)
                }
            }
            // Stays "unknown" when the reflective call throws.
            return instructionSet
        }

        /**
         * Maps the installed native library directory to an architecture and also writes it into
         * cpuArch. "arm64" is checked first because a name like "arm64" also contains "arm". For
         * example, a directory ending in "/lib/arm64" sets cpuArch to "arm64", and the reported
         * desc becomes "arm64". A directory naming neither leaves cpuArch untouched, and that
         * unchanged value is what gets returned.
         */
        private fun getCpuArchFromNativeDir(context: Context): String {
            var dirStr = "unknown"
            try {
                dirStr = context.applicationInfo.nativeLibraryDir
                if (dirStr.contains("arm64")) {
                    TLog.d("MeemoUtil", "nativeLibraryDir 64:$dirStr")
                    cpuArch = "arm64"
                } else if (dirStr.contains("arm")) {
                    TLog.d("MeemoUtil", "nativeLibraryDir 32:$dirStr")
                    cpuArch = "armv7"
                }

                // keep only the last path segment of the native library dir
                dirStr = dirStr.substring(dirStr.lastIndexOf("/") + 1, dirStr.length)
            } catch (t: Throwable) {
                t.printStackTrace()
                TLog.e("MeemoUtil", "getCpuArc failed", t)
            } finally {
                try {
                    // This report defaults to off, unlike the CPU architecture reports, which
                    // default to on.
                    if (PBConfigMgr.instance.checkOn("report_native_dir_arc", false)) {
                        val params = HashMap<String, String>()
                        params["name"] = "native_dir_arc"
                        params["desc"] = dirStr
                        params["extra"] = cpuArch
                        ReportUtil.reportEvent("ei", params)
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }

            }
            return cpuArch
        }

        /**
         * Returns the first launcher activity declared by this package whose class name does not
         * contain "leak", so such a launcher entry is never picked; null when nothing else
         * matches.
         */
        fun getLauncherActivityName(context: Context): String? {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.setPackage(context.getPackageName())
            val pm = context.getPackageManager()
            val resolveInfos = pm.queryIntentActivities(intent, 0)

            for (resolveInfo in resolveInfos) {
                val packageName = resolveInfo.activityInfo.packageName
                val className = resolveInfo.activityInfo.name
                Log.d("MeemoUtil", "Package Name: $packageName, Class Name: $className")
                if (!className!!.contains("leak")) {
                    return className
                }
            }
            return null
        }

        fun getResourceName(context: Context, resId: Int): String {
            val resources = context.getResources()
            // Returns only the entry name, for example "ic_launcher" rather than the full
            // type-qualified name, and throws if the id does not exist.
            return resources.getResourceEntryName(resId)
        }

        /**
         * Asks the launcher to pin a shortcut to the given activity and reports the outcome with
         * the device model, manufacturer and SDK level. Pinning exists only on API 26+; older
         * devices just get a "version_not_support" report.
         */
        fun createShortcut(
            context: Context,
            @DrawableRes iconResId: Int,
            shortcutName: String,
            shortcutLauncherActivity: Class<*>
        ) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val shortcutManager = context.getSystemService(ShortcutManager::class.java)!!
                    if (shortcutManager.isRequestPinShortcutSupported) {
                        val intent = Intent(
                            context,
                            shortcutLauncherActivity
                        )
                        intent.setAction(Intent.ACTION_VIEW)

                        // The shortcut id is fixed, so repeated calls refer to the same shortcut
                        // rather than creating new ones.
                        val pinShortcutInfo = ShortcutInfo.Builder(context, "club-shortcut-id")
                            .setIcon(Icon.createWithResource(context, iconResId))
                            .setShortLabel(shortcutName)
                            .setIntent(intent)
                            .build()
                        val resultIntent = shortcutManager.createShortcutResultIntent(pinShortcutInfo)
                        // The result intent is wrapped in an immutable broadcast PendingIntent
                        // with request code 0; the success flag only means the request was
                        // accepted, not that the user confirmed it.
                        val success = shortcutManager.requestPinShortcut(
                            pinShortcutInfo,
                            PendingIntent.getBroadcast(
                                context,
                                0,
                                resultIntent,
                                PendingIntent.FLAG_IMMUTABLE
                            ).intentSender
                        )
                        Log.d("MeemoUtil", "create shortcut:" + success)
                        ReportUtil.reportEvent(
                            "ei",
                            mapOf(
                                "name" to "create_shortcut_result",
                                "code" to if (success) "1" else "0",
                                "channel" to Build.MODEL,
                                "from" to Build.MANUFACTURER,
                                "third_code" to Build.VERSION.SDK_INT.toString(),
                            ),
                        )
                    } else {
                        Log.d("MeemoUtil", "not support shortcut")
                        ReportUtil.reportEvent(
                            "ei",
                            mapOf(
                                "name" to "not_support_pin_shortcut",
                                "channel" to Build.MODEL,
                                "from" to Build.MANUFACTURER,
                                "third_code" to Build.VERSION.SDK_INT.toString(),
                            ),
                        )
                    }
                } else {
                    ReportUtil.reportEvent(
                        "ei",
                        mapOf(
                            "name" to "version_not_support",
                            "channel" to Build.MODEL,
                            "from" to Build.MANUFACTURER,
                        ),
                    )
                }
            } catch (t: Throwable) {
                t.printStackTrace()
                TLog.e("MeemoUtil", "", t)
            }
        }

        /**
         * 获取进程名字
         */
        fun getProcessName(context: Context): String {
            // Finds this process by matching its pid among the running app processes; returns ""
            // when no entry matches.
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (process in manager.runningAppProcesses) {
                if (process.pid == Process.myPid()) {
                    return process.processName
                }
            }
            return ""
        }

        /**
         * 获取进程名字
         */
        @Suppress("PrivateApi")
        fun getCurrentProcessName(): String {
            // On API 28+ the public API is used; older versions use reflection on ActivityThread,
            // and "" is returned if that fails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Application.getProcessName()
            }
            try {
                val clazz = Class.forName("android.app.ActivityThread");
                return clazz.getDeclaredMethod("currentProcessName").invoke(null) as String
            } catch (e: Throwable) {
                Log.e("MeemoUtil", "getProcessName e=" + e)
            }
            return ""
        }

        @SuppressLint("AppBundleLocaleChanges")
        fun getLocaleName(): String {
            // With the switch on, which is the default, the result includes the country, for
            // example "en_US"; with it off it is only "en". A locale without a country gives
            // "en_".
            return if (MMKVUtil.decodeBool("new_sys_locale", true)) {
                val priLocale = Locale.getDefault()
                priLocale.language + "_" + priLocale.country
            } else {
                Locale.getDefault().language
            }
        }


        /**
         * These helpers check the runtime type only and never convert; for example getIntOr("5")
         * returns the default, not 5.
         */
        fun getBooleanOr(value: Any?, default: Boolean?) : Boolean? {
            return if (value is Boolean) value else default
        }

        fun getIntOr(value: Any?, default: Int = 0) : Int {
            return if (value is Int) value else default
        }

        fun getStringOr(value: Any?, defaultValue: String = "") : String {
            return if (value is String) value else defaultValue
        }


        /**
         * Free space on the data partition available to this app: available blocks times block
         * size, for example 1,000,000 blocks of 4096 bytes gives 4,096,000,000.
         */
        fun getDataFreeBytes(): Long {
            val path = Environment.getDataDirectory()
            val stat = StatFs(path.path)
            val blockSize = stat.blockSizeLong
            val availableBlocks = stat.availableBlocksLong
            return availableBlocks * blockSize
        }

        fun getExternalFreeBytes(externalDir: String?): Long {
            // Returns 0 when primary external storage is not mounted, even if externalDir points
            // somewhere else.
            if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
                return 0
            }
            // A null directory falls back to the root of primary external storage.
            val statFs = StatFs(externalDir ?: Environment.getExternalStorageDirectory().path)
            return statFs.availableBlocksLong * statFs.blockSizeLong
        }

        fun getVersionName(): String {
            return try {
                val packageInfo = appContext!!.packageManager.getPackageInfo(appContext!!.packageName, 0)
                // Returns "" both when the name is missing and when the lookup fails, including
                // before init.
                packageInfo.versionName ?: ""
            } catch (t: Throwable) {
                ""
            }
        }

        private fun initLog(context: Context, prefix: String, isDebug: Boolean) {
            try {

                // Logging is set up at most once per process; the flag is set only after a full
                // successful pass, so a failed attempt can be retried.
                if (isLogInited) {
                    Log.d("MeemoUtil", "init already")
                    return
                }

                try {
                    // A failure here is only printed, so log setup goes on to the file appender.
                    b_2.a(context, "marsxlog")
                } catch (t: Throwable) {
                    t.printStackTrace()
                }

                Log.d("MeemoUtil", "init log now")
                val externalFilesDir = context.getExternalFilesDir(null)
                val logDir = File(externalFilesDir, "log")
                if (!logDir.exists()) {
                    logDir.mkdirs()
                }
                TLog.enableFileAppender(context, isDebug, logDir.absolutePath, prefix)
                // Debug builds and debug switches log everything from VERBOSE up; otherwise only
                // INFO and above is kept.
                TLog.setLevel(if (isDebug) Level.VERBOSE else Level.INFO)
                TLog.i("MeemoUtil", "tlog init done. debug:$isDebug")
                isLogInited = true
            } catch (t: Throwable) {
                t.printStackTrace()
                Log.e("MeemoUtil", "init log failed", t)
            }
        }

        fun setPackageName(packageName: String) {
            this.packageName = packageName
        }

        fun getTimeZoneId(): String {
            return try {
                val timeZone = TimeZone.getDefault()
                val timeZoneId = timeZone.id
                // Falls back to a "GMT±hh:mm" string only when the default zone has an empty id.
                if (timeZoneId?.isNotEmpty() == true) {
                    timeZoneId
                } else {
                    formatGmtOffset(timeZone.getOffset(System.currentTimeMillis()))
                }
            } catch (t: Throwable) {
                TLog.e("MeemoUtil", "getTimeZoneId failed", t)
                ""
            }
        }

        fun getTimeZoneOffsetMinutes(): Int {
            return try {
                // The offset includes daylight saving at the current instant, and the division
                // truncates toward zero, for example 19,800,000 ms gives 330.
                TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000
            } catch (t: Throwable) {
                TLog.e("MeemoUtil", "getTimeZoneOffsetMinutes failed", t)
                0
            }
        }

        /**
         * Example: -12,600,000 ms gives -210 minutes, sign "-", 210 absolute, 3 hours and 30
         * minutes, so the result is "GMT-03:30". Locale.US keeps the digits ASCII whatever the
         * device locale is.
         */
        private fun formatGmtOffset(offsetMs: Int): String {
            val totalMinutes = offsetMs / 60_000
            val sign = if (totalMinutes < 0) "-" else "+"
            val absMinutes = abs(totalMinutes)
            val hours = absMinutes / 60
            val minutes = absMinutes % 60
            return String.format(Locale.US, "GMT%s%02d:%02d", sign, hours, minutes)
        }

        /**
         * 根据包名，获取版本号
         */
        fun getVersionCodeFromPackage(context: Context): Int {
            try {
                // Cached after the first successful read, so later calls return it without
                // querying the package manager and ignore the context they are given.
                if (versionCode < 0) {
                    val pm = context.packageManager!!
                    versionCode = pm.getPackageInfo(context.packageName, 0).versionCode
                }
                return versionCode
            } catch (t: Throwable) {
                Log.e("MeemoUtil", "", t)
            }
            return 0
        }


        fun getWebViewVersion(context: Context): String {
            return try {
                val webViewPackageInfo = WebViewCompat.getCurrentWebViewPackage(context)
                Log.d("WebViewVersion", "Current WebView Version: ${webViewPackageInfo?.versionName}")
                "${webViewPackageInfo?.packageName}_${webViewPackageInfo?.versionCode}"
            } catch (t: Throwable) {
                t.printStackTrace()
                ""
            }
        }

        fun getPreferredAbi(): String {
            // Turns the short name from getCpuArch back into an Android ABI directory name; any
            // result other than "arm64", including "unknown", maps to the 32-bit ABI.
            return if (getCpuArch() == "arm64") {
                "arm64-v8a"
            } else {
                "armeabi-v7a"
            }
        }

        fun urlEncode(raw: String?): String {
            return try {
                // Uses form encoding, so "a b&c" becomes "a+b%26c"; a null input makes the encoder
                // throw, and the catch then returns "".
                URLEncoder.encode(raw, "UTF-8") ?: ""
            } catch (t: Throwable) {
                t.printStackTrace()
                ""
            }
        }

    }
}
