/*
 * Handles bridge messages that need native Android work: fire-and-forget actions arrive in
 * handleBroadcast and query actions in handleSyncCall, each routed by a case-insensitive match on
 * the map's "action" string. The constructor keeps the application context for most work, and the
 * Activity, when it receives one, for window, orientation and settings UI. Replies from
 * handleSyncCall are maps shaped {"content": {...}}, and an unknown action gives null. Other paths
 * cover picture-in-picture, keep-screen-on, shortcuts, widgets, host notification, guarded crash
 * tests and tablet detection.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.view.WindowManager
import app.assets.OverlayPermission
import app.bridge.api.AudioRecordResult
import app.bridge.api.BridgeMessage
import app.bridge.api.NativeApi
import app.crash.NativeCrashSimulator
import app.pip.PipManager
import com.alletia.common.log.TLog
import com.alletia.flutter.crash.CrashTestGuard
import com.alletia.flutter.engine.ShortcutActivity
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.flutter.im.ShortcutIds
import com.alletia.flutter.im.ThemeUtil
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.test.SoAlignmentTestActivity
import com.alletia.meemo.utils.DeviceUtils
import com.alletia.meemo.utils.AppEnvInfo
import com.alletia.meemo.utils.SystemUtil

class NativeApiImpl(context: Context) : NativeApi {
    /**
     * Set in init and non-null after construction, since init falls back to the given context when
     * applicationContext is null.
     */
    private var appContext: Context? = null
    /**
     * Stays null unless the constructor received an Activity, which disables keep-screen-on,
     * orientation changes and the shortcut settings action.
     */
    private var activity: Activity? = null

    /**
     * Acts only when the Activity is an SNSFlutterActivity. The lock flag, defaulting to false, is
     * applied first. Then orientation 1 requests sensor landscape, 2 requests portrait and 3
     * requests full sensor, each only when the current requested orientation differs; any other
     * value changes only the lock.
     */
    private fun setOrientation(arg: Map<String?, Any>) {
        val orientation = arg["orientation"]
        val isLock = AppEnvInfo.getBooleanOr(arg["is_lock"], false)!!
        val target = activity
        if (target is SNSFlutterActivity) {
            target.setOrientationLock(isLock)
            TLog.d(
                "NativeApiImpl",
                "setOrientation orientation=$orientation requestedOrientation=${target.requestedOrientation} "
            )
            when (orientation) {
                2 -> {
                    if (target.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        target.requestOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        )
                    }
                }
                3 -> {
                    if (target.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
                        target.requestOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                        )
                    }
                }
                1 -> {
                    if (target.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                        target.requestOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        )
                    }
                }
            }
        }
    }

    /**
     * Reads the video fields from the message and passes them, along with the whole map, to
     * PipManager.showPip; is_mute defaults to false and hardwareAcceleration may stay null.
     */
    private fun sendPipBroadcast(arg: Map<String?, Any>) {
        val playUrl = AppEnvInfo.getStringOr(arg["videoData"])
        val feedID = AppEnvInfo.getStringOr(arg["id"])
        val mediaSource = AppEnvInfo.getIntOr(arg["mediaSource"])
        val hardwareAcceleration =
            AppEnvInfo.getBooleanOr(arg["hardwareAcceleration"], null)
        val isMute = AppEnvInfo.getBooleanOr(arg["is_mute"], false)!!
        Log.d(
            "NativeApiImpl",
            "sendBroadcast: playUrl=$playUrl feedId=$feedID source=$mediaSource"
        )
        PipManager.getInstance(appContext!!).showPip(
            playUrl,
            feedID,
            mediaSource,
            isMute,
            hardwareAcceleration,
            arg
        )
    }

    /**
     * A null data map is logged and ignored, and an action that is not a String falls through
     * silently. Any Exception from a handler, including a failed !! or cast, is caught and logged
     * here rather than reaching the caller.
     */
    override fun handleBroadcast(arg: BridgeMessage) {
        TLog.d("NativeApiImpl", "native send broadcast arg=" + arg.data)
        if (arg.data == null) {
            TLog.i("NativeApiImpl", "native send broadcast arg is null")
            return
        }
        try {
            val action = arg.data!!["action"]
            if (action is String) {
                if ("sns.action.SHOW_PIP".equals(action, true)) {
                    sendPipBroadcast(arg.data!!)
                } else if ("sns.action.DISMISS_PIP".equals(action, true)) {
                    PipManager.getInstance(appContext!!).dismissPip()
                } else if ("sns.action.REQUEST_OVERLAY_PERM".equals(action, true)) {
                    // Prefers the Activity and falls back to the application context.
                    val con = activity ?: appContext!!
                    OverlayPermission.helper
                        .requestOverlay(con, 1001)
                } else if ("sns.action.NEED_KEEP_SCREEN_ON".equals(action, true)) {
                    setKeepScreenOn(arg.data!!)
                } else if ("sns.action.set_orientation".equals(action, true)) {
                    setOrientation(arg.data!!)
                } else if ("sns.action.simulator_crash".equals(action, true)) {
                    // The !! throws when no default uncaught-exception handler is installed; the
                    // catch below then logs it, and the crash test does not run.
                    Log.d("Crash", "handler before crash = ${Thread.getDefaultUncaughtExceptionHandler()!!::class.java.name}")
                    triggerCrashTest(arg.data!!)
                }else if ("sns.action.add_widget".equals(action, true)) {
                    // Widget installation runs only on API 26 and above; older devices ignore the
                    // action, and a missing type becomes 0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val type = AppEnvInfo.getIntOr(arg.data!!["type"], 0)
                        AppWidgetHelper.installWidgetFromDartType(appContext!!, type)
                    }
                } else if ("sns.action.create_shortcut".equals(action, true)) {
                    val name = AppEnvInfo.getStringOr(arg.data!!["name"], "Sample Lounge")
                    AppEnvInfo.createShortcut(
                        appContext!!,
                        ShortcutIds.SHORTCUT_ICON,
                        name,
                        ShortcutActivity::class.java
                    )
                } else if ("sns.action.NOTIFY_HOST_APP".equals(action, true)) {
                    notifyHostApp(arg.data!!)
                } else if ("sns.action.OPEN_SO_ALIGN_TEST".equals(action, true)) {
                    openSoAlignTest()
                } else {
                    TLog.d("NativeApiImpl", "notifyPublishEvent sendBroadcast other ac:$action")
                }
            }
        } catch (e: Exception) {
            TLog.e("NativeApiImpl", "sendBroadcast error arg=${arg.data} e=$e")
        }
    }

    /**
     * Needs an Activity window; without one, or when is_need_screen_on is not a Boolean, nothing
     * changes. true adds FLAG_KEEP_SCREEN_ON and false clears it.
     */
    private fun setKeepScreenOn(arg: Map<String?, Any>) {
        val value = arg["is_need_screen_on"]
        Log.d("NativeApiImpl", "needKeepScreenOn: isNeedKeepScreenOn=$value activity=$activity")
        if (activity == null) return
        if (value is Boolean) {
            if (value) {
                Log.d("NativeApiImpl", "needKeepScreenOn: add")
                activity!!.window
                    .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                Log.d("NativeApiImpl", "needKeepScreenOn: clear")
                activity!!.window
                    .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    override fun clearState() {

    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which is turned into
     * false.
     */
    private fun isPackageInstalled(pkgName: String, pm: PackageManager): Boolean {
        return try {
            pm.getPackageInfo(pkgName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Prefers the application context, the reverse of openSoAlignTest's order, since sending a
     * broadcast needs no Activity. A missing content becomes an empty string.
     */
    private fun notifyHostApp(arg: Map<String?, Any>) {
        val ctx = appContext ?: activity ?: run {
            com.alletia.common.log.TLog.e("NativeApiImpl", "notifyHostApp ctx null, drop")
            return
        }
        val content = AppEnvInfo.getStringOr(arg["content"], "")
        // Only the host app, which carries this SDK, receives the content.
        val intent = android.content.Intent("snsNotifyGame").apply {
            setPackage(ctx.packageName)
            putExtra("content", content)
        }
        ctx.sendBroadcast(intent)
        com.alletia.common.log.TLog.i("NativeApiImpl", "notifyHostApp send broadcast action=snsNotifyGame content=$content")
    }

    private fun openSoAlignTest() {
        // Prefer the Activity; a non-Activity context needs NEW_TASK.
        val ctx = activity ?: appContext ?: run {
            com.alletia.common.log.TLog.e("NativeApiImpl", "openSoAlignTestPage ctx null")
            return
        }
        try {
            val intent = Intent(ctx, SoAlignmentTestActivity::class.java)
            if (ctx !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
        } catch (e: Throwable) {
            // Any Throwable from building or starting the intent, such as an undeclared Activity,
            // is logged rather than thrown.
            com.alletia.common.log.TLog.e("NativeApiImpl", "openSoAlignTestPage error e=$e")
        }
    }

    // Falls back to the SDK SIGSEGV when the host does not declare the demo crash service.
    private fun dispatchDemoCCrash(context: Context, flutterCrashType: Int, demoCrashType: Int) {
        // Targets a service class by name inside the app's own package and passes demoCrashType as
        // crash_type.
        val intent = Intent()
        intent.setClassName(context.packageName, "com.alletia.flutter.crash.NativeCrashService")
        intent.putExtra("crash_type", demoCrashType)
        // resolveService returns null when the manifest declares no matching service, so SDK kind
        // 1 (SIGSEGV) runs instead.
        if (context.packageManager.resolveService(intent, 0) == null) {
            TLog.w(
                "NativeApiImpl",
                "C-crash service com.alletia.flutter.crash.NativeCrashService not declared by host, fallback to SDK SIGSEGV (flutterCrashType=$flutterCrashType)"
            )
            NativeCrashSimulator.simulateCrash(1)
            return
        }
        try {
            // startService is called inside the log message template, so this log line is what
            // starts the service; rewording it without keeping the call stops the dispatch.
            TLog.i(
                "NativeApiImpl",
                "dispatchDemoCCrash to app demo service=${context.startService(intent)} flutterCrashType=$flutterCrashType demoCrashType=$demoCrashType"
            )
        } catch (e: Throwable) {
            TLog.e("NativeApiImpl", "dispatchDemoCCrash startService failed, fallback to SDK SIGSEGV e=$e")
            NativeCrashSimulator.simulateCrash(1)
        }
    }

    /**
     * Nothing runs unless CrashTestGuard.allow returns true; after that a context is resolved for
     * the kinds that go to the demo service.
     */
    private fun triggerCrashTest(arg: Map<String?, Any>) {
        if (!CrashTestGuard.allow()) {
            TLog.w("NativeApiImpl", "triggerCrashTest blocked by guard")
            return
        }
        val ctx = appContext ?: activity ?: run {
            TLog.e("NativeApiImpl", "triggerCrashTest ctx null, drop")
            return
        }
        val crashType = AppEnvInfo.getIntOr(arg["crashType"], -1)
        // SDK crash kinds: 1 = SIGSEGV, 2 = SIGABRT, 3 = Java exception
        when (crashType) {
            1, 101 -> {
                TLog.i("NativeApiImpl", "triggerCrashTest SIGSEGV in SDK, flutterCrashType=$crashType")
                NativeCrashSimulator.simulateCrash(1)
            }
            6, 102 -> {
                TLog.i("NativeApiImpl", "triggerCrashTest SIGABRT in SDK, flutterCrashType=$crashType")
                NativeCrashSimulator.simulateCrash(2)
            }
            100 -> {
                TLog.i("NativeApiImpl", "triggerCrashTest java in SDK, flutterCrashType=$crashType")
                NativeCrashSimulator.simulateCrash(3)
            }
            103 -> dispatchDemoCCrash(ctx, crashType, 4)
            104 -> dispatchDemoCCrash(ctx, crashType, 5)
            105 -> dispatchDemoCCrash(ctx, crashType, 6)
            else -> {
                TLog.i("NativeApiImpl", "triggerCrashTest default java, flutterCrashType=$crashType")
                NativeCrashSimulator.simulateCrash(3)
            }
        }
    }

    /**
     * Null messages, null data, non-String actions and unrecognised actions all return null; each
     * known action answers with a fresh map of the form {"content": {...}}.
     */
    override fun handleSyncCall(arg: BridgeMessage?): BridgeMessage? {
        if (arg?.data != null) {
            val action = arg.data!!["action"]
            if (action is String) {
                if ("sns.action.CHECK_CAN_DRAW_OVERLAYS".equals(action, ignoreCase = true)) {
                    val returnMap = HashMap<String?, Any?>()
                    val content = HashMap<String?, Any?>()
                    returnMap["content"] = content
                    content["can_draw_overlays"] =
                        OverlayPermission.helper.canDrawOverlays(
                            appContext!!
                        )
                    return BridgeMessage.of(
                        returnMap
                    )
                } else if ("pkg_installed".equals(action, ignoreCase = true)) {
                    val returnMap = HashMap<String?, Any?>()
                    // pkg must be a String; a missing or differently typed value makes the cast
                    // throw out of this method, which has no catch. The reply is keyed by the
                    // package name, e.g. {"content": {"pkg.name": true}}.
                    val pkg = arg.data!!["pkg"] as String
                    val pm = appContext!!.packageManager
                    returnMap[pkg] = isPackageInstalled(pkg, pm)
                    val result = HashMap<String?, Any?>()
                    result["content"] = returnMap
                    return BridgeMessage.of(result)
                } else if ("sns.action.NEED_REQ_SHORTCUT_PERM".equals(action, ignoreCase = true)) {
                    val returnMap = HashMap<String?, Any?>()
                    val content = HashMap<String?, Any?>()
                    returnMap["content"] = content
                    // Below API 26 the answer is false without asking DeviceUtils.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        content["b_result"] = DeviceUtils.hasShortcutPermission(appContext!!)
                    } else {
                        content["b_result"] = false
                    }
                    return BridgeMessage.of(
                        returnMap
                    )
                } else if ("sns.action.CHECK_IS_MIUI".equals(action, ignoreCase = true)) {
                    val returnMap = HashMap<String?, Any?>()
                    val content = HashMap<String?, Any?>()
                    returnMap["content"] = content
                    content["b_result"] = SystemUtil.isMIUI()
                    return BridgeMessage.of(
                        returnMap
                    )
                } else if ("sns.action.GO_TO_SHORTCUT_PERM_SETTING".equals(action, ignoreCase = true)) {
                    val returnMap = HashMap<String?, Any?>()
                    val content = HashMap<String?, Any?>()
                    returnMap["content"] = content
                    val con = activity
                    // Opening the settings page needs both API 26 and an Activity; otherwise
                    // b_result is false and nothing opens.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && con != null) {
                        content["b_result"] = SystemUtil.gotoXiaomiPermSetting(con)
                    } else {
                        content["b_result"] = false
                    }
                    return BridgeMessage.of(
                        returnMap
                    )
                }
            }
            return null
        }
        return null
    }

    /**
     * Reapplies full screen on every host resume, but only when an Activity was supplied.
     */
    override fun onHostResume() {
        activity?.apply {
            ThemeUtil.setFullScreen(this)
        }
    }

    /**
     * Reads ro.build.characteristics through reflection on android.os.SystemProperties.get. That
     * value is a comma-separated list, and the device counts as a tablet when any entry equals
     * tablet ignoring case, so "tablet,default" gives true and "default" gives false. When
     * reflection fails, deviceType is null and the result is false. The answer reuses
     * AudioRecordResult's result field.
     */
    override fun isTablet(): AudioRecordResult {
        var characteristics = ""
        val deviceType = try {
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("get", String::class.java)
            val value = method.invoke(clazz, "ro.build.characteristics")?.toString() ?: ""
            characteristics = value
            value.split(",").any { "tablet".equals(it, ignoreCase = true) }
        } catch (e: Throwable) {
            null
        }
        deviceType?.let {
            try {
                Log.d(
                    "NativeApiImpl",
                    "deviceType judge pad ? $it $characteristics"
                )
            } catch (e: Throwable) {
                // a logging failure keeps the detected value
            }
        }
        return AudioRecordResult().apply {
            this.result = deviceType == true || false
        }.also {
            Log.d("NativeApiImpl", "final judge pad ? ${it.result}")
        }
    }

    companion object {}

    /**
     * Runs after the property initializers above, so the null defaults of appContext and activity
     * are already set and these assignments stick; moving the fields below this block would reset
     * them to null.
     */
    init {
        if (context is Activity) {
            activity = context
        }
        appContext = context.applicationContext ?: context
    }
}
