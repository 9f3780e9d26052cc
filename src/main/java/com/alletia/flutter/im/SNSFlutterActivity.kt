package com.alletia.flutter.im

import android.content.pm.ActivityInfo
import analytics.TdmDelegate
import app.assets.PermissionRequester
import app.bridge.AudioApiImpl
import app.bridge.NativeApiImpl
import app.bridge.api.AudioApi
import app.bridge.api.NativeApi
import channel.ChannelSender
import com.alletia.meemo.plugins.video_processer.compress.DeviceBaseInfo
import com.alletia.meemo.plugins.video_processer.compress.bean.VideoCompresserPolicy
import com.google.gson.Gson
import flutter.voice.FlutterVoiceApiImpl
import flutter.voice.RstsCallback
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import video.compress.VideoCompressManager

/**
 * The club page: a Flutter screen opened on a deep link (igamesdk://meemo/...). It answers the
 * Dart side's host APIs (bridge actions, audio, TDM reports, video compression, speech to text) and passes permission results on to
 * [PermissionRequester].
 */
class SNSFlutterActivity : FlutterActivity() {
    private var audioApi: AudioApiImpl? = null
    private var tdmDelegate: TdmDelegate? = null
    private var voiceApi: FlutterVoiceApiImpl? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        NativeApi.setUp(messenger, NativeApiImpl(this))
        audioApi = AudioApiImpl(this).also { AudioApi.setUp(messenger, it) }
        MethodChannel(messenger, "analytics/tdm").setMethodCallHandler { call, result ->
            // Built on the first call: it loads the TDataMaster native library.
            val tdm = tdmDelegate ?: try {
                TdmDelegate(this, false).also { tdmDelegate = it }
            } catch (e: Throwable) {
                result.error("TDM_UNAVAILABLE", e.toString(), null)
                return@setMethodCallHandler
            }
            when (call.method) {
                "reportEvent" -> tdm.reportEvent(call, result)
                "setLogLevel" -> {
                    tdm.setLogLevel(call.arguments as? Boolean ?: false)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        // Compression results (onSuccess/onFail) go back to Dart on the same channel.
        val video = MethodChannel(messenger, "video.compress.VideoCompressManager")
        val sender = object : ChannelSender {
            override fun send(method: String, data: Map<String, Any>) = video.invokeMethod(method, data)
        }
        video.setMethodCallHandler { call, result ->
            val manager = VideoCompressManager.getInstance(this)
            when (call.method) {
                "setConfig" -> manager.setConfig(Gson().fromJson(call.argument<String>("policy"), VideoCompresserPolicy::class.java),
                    Gson().fromJson(call.argument<String>("deviceInfo"), DeviceBaseInfo::class.java), sender)
                "compressVideo" -> manager.compressVideo(call.argument("taskId"), call.argument("srcPath"), null)
                else -> return@setMethodCallHandler result.notImplemented()
            }
            result.success(null)
        }
        // The recognition result goes back to Dart as "onResult" on the same channel.
        val voice = MethodChannel(messenger, "flutter.voice.FlutterVoiceApi")
        val rsts = object : RstsCallback {
            override fun onResult(code: Int, srcText: String, targetText: String, duration: Int) = voice.invokeMethod("onResult",
                mapOf("code" to code, "srcText" to srcText, "targetText" to targetText, "duration" to duration))
        }
        voiceApi = FlutterVoiceApiImpl()
        voice.setMethodCallHandler { call, result ->
            // An impl serves one flow (its destroy drops its lifecycle callbacks), so each init gets a new one.
            if (call.method == "init") { voiceApi?.destroy(); voiceApi = FlutterVoiceApiImpl() }
            val api = voiceApi!!
            when (call.method) {
                "init" -> result.success(api.init(application, call.argument("serverInfo")!!, this,
                    call.argument("appId")!!, call.argument("appKey")!!, call.argument("userId")!!))
                "startRecord" -> result.success(api.startRecord(call.argument("transType")!!, call.argument("langType")!!, rsts))
                "stopRecord" -> result.success(api.stopRecord().let { null })
                "destroy" -> result.success(api.destroy().let { null })
                else -> result.notImplemented()
            }
        }
    }

    /** Locked, the page keeps its current orientation until one is requested; unlocked, it follows the device. */
    fun setOrientationLock(lock: Boolean) {
        requestedOrientation = if (lock) ActivityInfo.SCREEN_ORIENTATION_LOCKED else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    fun requestOrientation(orientation: Int) {
        requestedOrientation = orientation
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        audioApi?.release()
        voiceApi?.destroy()
        super.onDestroy()
    }
}
