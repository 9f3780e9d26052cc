package com.alletia.flutter.im

import android.content.pm.ActivityInfo
import analytics.TdmDelegate
import app.assets.PermissionRequester
import app.bridge.AudioApiImpl
import app.bridge.NativeApiImpl
import app.bridge.api.AudioApi
import app.bridge.api.NativeApi
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The club page: a Flutter screen opened on a deep link (igamesdk://meemo/...). It answers the
 * Dart side's host APIs (bridge actions, audio, TDM reports) and passes permission results on to
 * [PermissionRequester].
 */
class SNSFlutterActivity : FlutterActivity() {
    private var audioApi: AudioApiImpl? = null
    private var tdmDelegate: TdmDelegate? = null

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
                "reportEvent" -> tdm.reportEvent2(call, result)
                "setLogLevel" -> {
                    tdm.setLogLevel2(call.arguments as? Boolean ?: false)
                    result.success(null)
                }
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
        super.onDestroy()
    }
}
