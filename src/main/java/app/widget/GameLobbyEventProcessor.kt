/*
 * Handles entry to the game lobby and the optional background pre-launch of a Flutter engine.
 * onEnterGameLobby updates auth info, refreshes widgets, starts downloads and waits for resource
 * preInit when remote resources are used, then requests config. A non-empty config response starts
 * startFlutterBackgroundService, which runs a "startFlutterService" Dart entrypoint and destroys
 * that engine when Dart calls notifyPreloadComplete. flutterEngine and preHandled let this
 * pre-launch run at most once per instance, and a delayed main-looper message retries once while
 * the ready checker is not ready. Config responses pass through a companion callback that sets the
 * process-wide configRequested flag and persists flags.
 */
package app.widget

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.format.DateUtils

import com.alletia.common.log.TLog
import com.alletia.flutter.engine.AssetsInfo
import com.alletia.flutter.engine.ConchDownloader
import com.alletia.flutter.engine.ResLoadCallback
import com.alletia.flutter.im.MeemoBGService
import com.alletia.flutter.utils.AuthUtil
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.dialog.WidgetGuideDialogActivity
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.ObbFileUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.config.PBConfigProtocol
import com.alletia.meemo.utils.GameReInstallLogic
import com.alletia.meemo.utils.report.QAPMReport
import com.alletia.meemo.utils.report.ReportUtil
import com.alletia.flutter.engine.EngineResMgr
import com.alletia.flutter.engine.FlutterEngineHandler
import com.alletia.flutter.im.FlutterConfig
import w9.ReadyChecker
import bb.ConfigApplier
import bb.ConfigCallback
import bb.ConfigFlags

import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** 负责处理 游戏大厅 Flutter 主页面相关的 event
 * 1. get_config
 * 2. preInit flutter engine
 */
internal class GameLobbyEventProcessor(
    private val context: Context,
    private val readyChecker: ReadyChecker?
) {
    /**
     * Non-null only while a pre-launch engine is running; together with preHandled it blocks a
     * second pre-launch in startFlutterBackgroundService.
     */
    private var flutterEngine: FlutterEngine? = null
    /**
     * Becomes true after Dart reports preload complete or after destroyPreHandleEngine; from then
     * on startFlutterBackgroundService returns early for this instance.
     */
    private var preHandled: Boolean = false

    /**
     * Bound to the main looper, so the delayed retry scheduled in startFlutterBackgroundService
     * runs on the main thread, where the engine would then be created.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == startMsgWhat) {
                // obj holds the initial route stored when the retry was posted.
                // tryStartFlutterBgService passes reTry=false onward, so each retry chain posts at
                // most one extra attempt.
                if (msg.obj is String) {
                    TLog.d(
                        TAG,
                        "tryStartFlutterBGService When 15s time is up"
                    )
                    tryStartFlutterBgService(msg.obj as String, false)
                }
            }
        }
    }

    /**
     * An empty map returns before any write, so earlier stored flags keep their values.
     */
    private fun handleConfigGet(mapConfig: Map<String, String>) {
        if (mapConfig.isEmpty()) {
            TLog.e(TAG, "handleConfigGet get empty config, return")
            return
        }
        // saveBoolConfig writes false for a missing key, so a non-empty config that lacks one of
        // these keys clears it.
        saveBoolConfig("meemo_library_injector", mapConfig)
        saveBoolConfig("req_cfg_first", mapConfig)
        saveBoolConfig("report_installed_widget", mapConfig)
        saveBoolConfig("new_bind_flag", mapConfig)
        saveBoolConfig("fix_parse_ts", mapConfig)
        saveBoolConfig("new_sticky", mapConfig)
        saveBoolConfig("debugLog", mapConfig)
        // These flags go through ConfigFlags instead of saveBoolConfig, and the whole map is then
        // handed to ConfigApplier.
        ConfigFlags.saveFlag("proto_quic", mapConfig)
        ConfigFlags.saveFlag("fallback_cronet", mapConfig)
        ConfigFlags.saveFlag("cronet_0_rtt_st", mapConfig)
        ConfigFlags.saveFlag("cronet_init_report", mapConfig)
        ConfigFlags.saveFlag("cronet_perf_report", mapConfig)
        ConfigFlags.saveFlag("report_append_context", mapConfig)

        ConfigApplier.apply(context, mapConfig)
    }

    /**
     * Only a non-empty config response moves on to the pre-launch; an empty or failed response
     * leaves the lobby without a background engine.
     */
    private fun handleEnterGameLobby(initialRoute: String) {
        requestConfig(object : ConfigCallback {
            override fun onResult(code: Int, data: Map<String, String>) {
                if (data.isNotEmpty()) {
                    val preHandleEngine = FlutterEngineHandler.isEngineReusable()
                    TLog.i(
                        TAG, "handleEnterGameLobby get config code:$code" +
                                " preWarmEngine:$preHandleEngine"
                    )
                    // reTry=true lets this call schedule one delayed retry when the ready checker
                    // is not ready yet.
                    startFlutterBackgroundService(context, initialRoute, true)
                    // Runs after startFlutterBackgroundService and does not depend on its result.
                    // Both paths can start work when the engine is reusable.
                    if (preHandleEngine) { // 进游戏大厅启动预热引擎
                        FlutterEngineHandler.initFlutterEngine2(context, initialRoute)
                    }
                }
            }
        })
        // Called at once, not inside the config callback, so the guide check does not wait for the
        // config request.
        WidgetGuideDialogActivity.tryShowGuide(context)
    }

    /**
     * Returns true when physical RAM is below the configured threshold in decimal gigabytes
     * (default 3). A threshold of 0 or less turns the check off.
     */
    private fun isLowMemDeviceForPreLaunch(context: Context): Boolean {
        val thresholdGb = PBConfigMgr.getInstance().getLong(
            "pre_launch_low_mem_threshold_gb",
            3L
        )
        if (thresholdGb <= 0L) {
            return false
        }
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
            val memInfo = ActivityManager.MemoryInfo()
            am.getMemoryInfo(memInfo)
            // totalMem is in bytes and is divided by 1e9, not 1024³. Example: 2,800,000,000 bytes
            // gives 2.8, which is below 3 and counts as low memory.
            val totalMemGb = memInfo.totalMem / 1e9
            val isLow = totalMemGb < thresholdGb
            TLog.i(
                TAG,
                "isLowMemDeviceForPreLaunch totalMemGb=$totalMemGb thresholdGb=$thresholdGb isLow=$isLow"
            )
            isLow
        } catch (t: Throwable) {
            TLog.e(TAG, "isLowMemDeviceForPreLaunch fail, fallback to false", t)
            false
        }
    }

    /**
     * The request is sent even when config was already received in this process. existConfig only
     * adds a warning and is passed along to PBConfigMgr with forceUpdate.
     */
    private fun requestConfig(callback: ConfigCallback? = null, forceUpdate: Boolean = false) {
        val existConfig = configRequested
        if (existConfig) {
            TLog.w(TAG, "Got Config in current process lifecycle")
        }
        PBConfigMgr.getInstance().request(
            PBConfigProtocol.ClientKVReq(),
            ConfigRequestCallback(callback, forceUpdate, this),
            forceUpdate, existConfig
        )
    }

    // 配置值为 "1" 或 "true" 时存为 true
    private fun saveBoolConfig(key: String, mapConfig: Map<String, String>) {
        // Only the exact strings "1" and "true" count. "TRUE", "yes" or a missing key all store
        // false.
        MMKVUtil.encodeBool(key, mapConfig[key] == "1" || mapConfig[key] == "true")
    }

    // 检查并更新info,返回true为变化了.action, 进入游戏大厅(enter_game_lobby)
    fun checkAndUpdateAuthInfo(oldInfo: String, userInfo: String, action: String): Boolean {
        val changed = UserMgr.getInstance().isUserInfoChange(oldInfo, userInfo)
        UserMgr.getInstance().init(userInfo)
        TLog.d(
            TAG, "checkAndUpdateAuthInfoChange action:$action" +
                    " isChange:$changed openid:${UserMgr.getInstance().openid}" +
                    " region:${UserMgr.getInstance().region}" +
                    " lang:${UserMgr.getInstance().lang}" +
                    " partition:${UserMgr.getInstance().partition}"
        )
        AuthUtil.saveGameInfo(context, userInfo)
        TLog.d(TAG, "checkAndUpdateAuthInfoChange after saveGameInfo ${AuthUtil.getSnsInfo()}")
        if (changed) {
            try {
                // The forced-refresh flag defaults to true, so a changed login outside the lobby
                // normally bypasses cached config.
                if (action != "enter_game_lobby" && oldInfo.isNotEmpty()) {
                    this.requestConfig(null,
                        PBConfigMgr.getInstance().getBool("force_req_config", true))
                }
                if (PBConfigMgr.getInstance()
                        .getBool("report_auth_change", false)
                ) {
                    ReportUtil.reportEvent(
                        "ei", hashMapOf(
                            "name" to "auth_change",
                            "scence" to action,
                            "code" to if (oldInfo.isNotEmpty()) "1" else "0"
                        )
                    )
                }
            } catch (e: Throwable) {
                // Failures in the refetch or the report are only logged. The change result is
                // still returned.
                e.printStackTrace()
                TLog.e(TAG, "", e)
            }
        }
        return changed
    }

    /**
     * Drops a pending delayed retry so it will not start the engine later.
     */
    fun cancelPendingStart() {
        handler.removeMessages(startMsgWhat)
    }

    fun onEnterGameLobby(intent: Intent) {
        // The init_router extra is required; `!!` throws if it is absent. The route string is then
        // passed as the new user info for the change check.
        val initialRoute = intent.getStringExtra("init_router")!!
        val info = AuthUtil.getSnsInfo() ?: ""
        // 检查并更新认证信息，判断是否有变化
        val changed = checkAndUpdateAuthInfo(info, initialRoute, "enter_game_lobby")
        // An unchanged login triggers a refresh here. The config flag below can add a second
        // refresh call in the same pass.
        if (!changed) {
            // 如果没有变化，则触发挂件刷新
            AppWidgetHelper.launchTriggerWidgetRefresh(context)
        }
        // 如果配置要求在进入大厅时也刷新挂件
        if (PBConfigMgr.getInstance().getBool("enter_lobby_refresh_widget", false)) {
            AppWidgetHelper.launchTriggerWidgetRefresh(context)
        }
        // Downloads start before resource preInit and config, so they do not wait on either.
        ConchDownloader.init(context)
        ConchDownloader.startDownload()
        FileOps.cleanPreHandle(context)
        FileOps.saveIntent(intent)
        // With bundled assets the preInit callback is skipped and lobby handling runs at once.
        if (!EngineResMgr.isUseRemoteRes()) { // 使用assets的情况不需要等待preInit回调
            handleEnterGameLobby(initialRoute)
            return
        }
        MeemoBGService.preInit(context, object : ResLoadCallback {
                override fun onLoaded(code: Int, msg: String?, assetsInfo: AssetsInfo?) {
                    // A failed preInit is reported with the time elapsed since the UserMgr
                    // timestamp and stops here. No config request and no pre-launch follow.
                    if (code != 0 || assetsInfo == null) {
                        ReportUtil.reportEvent(
                            "ei", hashMapOf(
                                "name" to "sdk_pre_init_failed",
                                "duration" to (System.currentTimeMillis() -
                                        UserMgr.getInstance()
                                            .timestamp).toString()
                            )
                        )
                        TLog.e("MeemoSDK", "preInit failed: $code $msg")
                        return
                    }
                    this@GameLobbyEventProcessor.handleEnterGameLobby(initialRoute)
                }
            }, true)
    }

    /**
     * Takes the same resource path as onEnterGameLobby, but passes reTry=false so no further retry
     * is scheduled. A failed preInit returns silently.
     */
    fun tryStartFlutterBgService(initialRoute: String, throwIfError: Boolean) {
        try {
            if (!EngineResMgr.isUseRemoteRes()) {
                this.startFlutterBackgroundService(context, initialRoute, false)
                return
            }
            MeemoBGService.preInit(context, object : ResLoadCallback {
                    override fun onLoaded(code: Int, msg: String?, assetsInfo: AssetsInfo?) {
                        if (code != 0 || assetsInfo == null) {
                            return
                        } else {
                            TLog.d(TAG, "assets loaded and read for tryStartFlutterBGService")
                            this@GameLobbyEventProcessor.startFlutterBackgroundService(
                                context,
                                initialRoute,
                                false
                            )
                        }
                    }
                }, true)
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "", t)
        }
    }

    /**
     * Creates the pre-launch engine only when every gate passes: no engine yet and not preHandled,
     * a non-null ready checker reporting ready, the pre_launch config true (default false), and a
     * device that is not low on memory.
     */
    fun startFlutterBackgroundService(
        context: Context, initialRoute: String,
        reTry: Boolean
    ) {
        TLog.d(TAG, "try start flutter BackgroundService")
        try {
            if (flutterEngine == null && !preHandled) {
                // A null checker falls into the else branch, where it is treated like a checker
                // that is not ready.
                if (null != readyChecker && readyChecker.isReady("")) {
                    if (!PBConfigMgr.getInstance()
                            .getBool("pre_launch", false)
                    ) {
                        TLog.d(
                            TAG,
                            "FlutterBackgroundService handleEnterGameLobby pre handle disable"
                        )
                        return
                    }

                    if (isLowMemDeviceForPreLaunch(context)) {
                        TLog.d(
                            TAG,
                            "FlutterBackgroundService pre handle skip due to low memory device"
                        )
                        ReportUtil.reportEvent(
                            "ei", hashMapOf(
                                "name" to "pre_launch_skip_low_mem"
                            )
                        )
                        return
                    }

                    TLog.d(TAG, "start flutter BackgroundService ")
                    // Removes any queued retry, because the engine is being started now.
                    handler.removeMessages(startMsgWhat)
                    val flutterArgs =
                        ObbFileUtil.createShellArgs(
                            context,
                            Intent(), // in Bg service so use empty intent
                            FlutterConfig.ENABLE_SLICE_MODE
                        )
                    val engine = FlutterEngine(context, flutterArgs.toArray())
                    flutterEngine = engine
                    // Appends a marker to the route. Example: "/lobby?x=1" becomes
                    // "/lobby?x=1&startFlutterService=1".
                    engine.navigationChannel.setInitialRoute("$initialRoute&startFlutterService=1")
                    // Runs the Dart entrypoint named startFlutterService from the app bundle
                    // instead of the default main.
                    engine.dartExecutor.executeDartEntrypoint(
                        DartExecutor.DartEntrypoint(
                            FlutterInjector.instance().flutterLoader().findAppBundlePath(),
                            "startFlutterService"
                        )
                    )
                    // Dart signals the end of preloading on this channel. Every method other than
                    // notifyPreloadComplete is ignored.
                    MethodChannel(
                        engine.dartExecutor, "com.sns/pre_handle_flutter"
                    ).setMethodCallHandler { call: MethodCall, _: MethodChannel.Result ->
                        if (call.method == "notifyPreloadComplete") {
                            TLog.d(
                                TAG,
                                "FlutterBackgroundService handleEnterGameLobby method=${call.method} arguments=${call.arguments}"
                            )
                            try {
                                // Both flags are set before the destroy, so later start calls stay
                                // blocked even if the destroy throws.
                                UserMgr.getInstance().isFbsInited = true
                                preHandled = true
                                // Clears the field right after the destroy so later calls see no
                                // running engine. The destroy duration is measured for the report
                                // below.
                                flutterEngine?.let {
                                    val start = System.currentTimeMillis()
                                    it.destroy()
                                    flutterEngine = null
                                    // 增加 destroy 耗时监控
                                    val lastDestroyReportTime = MMKVUtil.decodeLong(
                                        "preHandle_flutter_destroy_time"
                                    )
                                    val config = PBConfigMgr.getInstance()
                                    // With preHandle_report_no_limit (default true), every destroy
                                    // is reported. Otherwise a report is sent only if the last
                                    // successful one was not today. Example: last success
                                    // yesterday means a report is sent; earlier today means it is
                                    // skipped.
                                    if (config.getBool("preHandle_report_no_limit", true) || !DateUtils.isToday(
                                            lastDestroyReportTime
                                        )
                                    ) {
                                        ReportUtil.reportEvent(
                                            "ei",
                                            hashMapOf(
                                                "name" to "preHandle_flutter_destroy",
                                                "duration" to (System.currentTimeMillis() - start).toString(),
                                                "scence" to GameReInstallLogic.getGameInstallFlag()
                                            ),
                                            config.getBool("native_report_qapm", true),
                                            object : QAPMReport.ReportCallback {
                                                override fun onResult(success: Boolean, msg: String?) {
                                                    TLog.d(TAG, "qapm report done suc:$success, msg:$msg")
                                                    // The timestamp moves only on a successful report,
                                                    // so a failed report is retried on the next destroy
                                                    // the same day.
                                                    if (success) {
                                                        MMKVUtil.encodeLong(
                                                            "preHandle_flutter_destroy_time",
                                                            System.currentTimeMillis()
                                                        )
                                                    }
                                                }
                                            }
                                        )
                                    }
                                }
                            } catch (t: Throwable) {
                                ReportUtil.reportEvent(
                                    "ei", hashMapOf(
                                        "name" to "preHandle_flutter_destroy_exception",
                                        "desc" to ReportUtil.toReportExceptionStr(
                                            t
                                        )
                                    )
                                )
                            }
                        }
                    }
                } else {
                    // Removes any queued message before a new one can be posted, so at most one
                    // retry is pending.
                    handler.removeMessages(startMsgWhat)
                    TLog.d(TAG, "FlutterBackgroundService flutter is not available isReTry:$reTry")
                    val data = hashMapOf("reason" to "flutter is not ready", "is_reTry" to if (reTry) "1" else "0")
                    ReportUtil.reportEvent(
                        "ei", hashMapOf(
                            "name" to "unable_prehandle_flutter",
                            "desc" to data.toString()
                        )
                    )
                    if (reTry) {
                        // The delay comes from retry_fs_delay, defaulting to 5000 ms. The message
                        // carries the route to handleMessage.
                        val retryDelay = PBConfigMgr.getInstance()
                            .getLong("retry_fs_delay", retryDelayMs)
                        val msg = Message.obtain()
                        msg.what = startMsgWhat
                        msg.obj = initialRoute
                        handler.sendMessageDelayed(msg, retryDelay)
                    }
                }
            } else {
                // An engine is still running or the pre-launch already finished. Nothing is done
                // and no retry is scheduled.
                TLog.d(
                    TAG,
                    "FlutterBackgroundService pre handle is in progress or has pre handle in current process"
                )
                return
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "FlutterBackgroundService handleEnterGameLobby e=$t")
            ReportUtil.reportEvent(
                "ei", hashMapOf(
                    "name" to "preHandle_lobby_event",
                    "desc" to ReportUtil.toReportExceptionStr(t)
                )
            )
        }
    }

    /**
     * Cancels any retry, destroys a running pre-launch engine and sets preHandled, so no
     * pre-launch starts later even if none ever ran.
     */
    fun destroyPreHandleEngine() {
        try {
            handler.removeMessages(startMsgWhat)
            val start = System.currentTimeMillis()
            flutterEngine?.destroy()
            // The field still holds the reference after destroy(), so this check tells whether an
            // engine existed. Only then are the duration and log emitted.
            if (flutterEngine != null) {
                ReportUtil.reportEvent(
                    "ei", hashMapOf(
                        "name" to "launch_flutter_destroy",
                        "duration" to (System.currentTimeMillis() - start).toString()
                    )
                )
                TLog.i(TAG, "FlutterBackgroundService launchMeemoUI destroy pre handle engine cost:${System.currentTimeMillis() - start}ms")
            }
            flutterEngine = null
            preHandled = true
        } catch (t: Throwable) {
            ReportUtil.reportEvent(
                "ei", hashMapOf(
                    "name" to "flutter_destroy_exception",
                    "duration" to (System.currentTimeMillis() - UserMgr.getInstance()
                        .timestamp).toString(),
                    "desc" to ReportUtil.toReportExceptionStr(t)
                )
            )
            TLog.e("MeemoSDK", "handleLaunchClub FlutterBackgroundService engine destroy error: $t")
        }
    }

    /**
     * These fields are shared by all instances in the process. configRequested in particular lasts
     * across processor instances.
     */
    companion object {
        private const val TAG = "GameLobbyEventProcessor"
        private var startMsgWhat = 1001
        private var retryDelayMs = 5000L
        /**
         * Set only by a successful non-empty response and passed as existConfig to every later
         * request.
         */
        private var configRequested: Boolean = false

        /**
         * Keeps the processor so the private handleConfigGet can be called from the companion.
         */
        private class ConfigRequestCallback(
            private val callback: ConfigCallback?, private val forceRequest: Boolean, private val processor: GameLobbyEventProcessor
        ) : ConfigCallback {
                override fun onResult(code: Int, data: Map<String, String>) {
                // A non-zero code with data still reaches handleConfigGet below; only the flag
                // needs code 0.
                if (code == 0 && data.isNotEmpty()) {
                    configRequested = true
                }
                // The caller's callback runs first and also receives empty or failed results, so
                // callers check the data themselves.
                callback?.onResult(code, data)
                // This value is used only in the log line for empty config.
                val decodeBool =
                    MMKVUtil.decodeBool("new_bind_flag", false)
                if (data.isEmpty()) {
                    TLog.e(TAG, "requestConfig get empty config, return keyNewBindFlag:$decodeBool")
                    return
                }
                TLog.i(
                    TAG, "requestConfig get config code:$code" +
                            " forceRequest:$forceRequest" +
                            " hasReqConfigInProcessLifecycle:$configRequested"
                )
                processor.handleConfigGet(data)
            }
        }

    }

}
