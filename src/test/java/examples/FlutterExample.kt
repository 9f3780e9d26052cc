package examples

import android.content.Intent
import com.alletia.flutter.MeemoSDK
import android.net.Uri
import android.os.Looper
import app.pip.PipManager
import com.alletia.flutter.engine.FlutterEngineHandler
import com.alletia.flutter.engine.ShortcutActivity
import com.alletia.flutter.im.SNSFlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.alletia.flutter.im.R
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Plays the Dart side of the community SDK's Flutter screens: opens the club page from a home-screen
 * shortcut, then sends method calls through the channels the program registers and prints the
 * replies. Run with `mvn -q test -Dtest='examples.FlutterExample'`.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterExample {
    private fun FlutterEngine.dart(channel: String, method: String, args: Any? = null) {
        var reply = "no reply"
        dartExecutor.handleMessageFromDart(channel, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "success $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode $errorMessage" }
            override fun notImplemented() { reply = "not implemented" }
        })
        val end = System.currentTimeMillis() + 3000
        while (reply == "no reply" && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        println("$channel.$method(${args ?: ""}) -> ${reply.take(160)}")
    }

    @Test
    fun playTheDartSide() {
        val app = RuntimeEnvironment.getApplication()
        val tap = Intent(Intent.ACTION_VIEW, Uri.parse("igamesdk://meemo/home?tab=news")).setClass(app, ShortcutActivity::class.java)
        val forward = shadowOf(Robolectric.buildActivity(ShortcutActivity::class.java, tap).setup().get()).nextStartedActivity
        println("shortcut opens ${forward.component?.shortClassName} on ${forward.data}")
        val club = Robolectric.buildActivity(SNSFlutterActivity::class.java, forward).setup().get()
        val engine = club.flutterEngine
        engine.dartExecutor.setDartMessageHandler("flutter/navigation") { call, _ -> println("Dart opens route ${call.arguments}") }

        engine.dart("kk_image", "getPlatformVersion")
        engine.dart("kk_image", "getMaxMemory")
        engine.dart("sirius.media_picker/system_picker", "isPhotoPickerAvailable")
        engine.dart("sirius.media_picker/system_picker", "pick", mapOf("pickType" to 1, "maxCount" to 9))
        println("picker started: ${shadowOf(club).nextStartedActivityForResult?.intent?.action}")
        engine.dart("sirius.media_picker/system_picker", "pick", mapOf("pickType" to 2))
        engine.dart("plugins.meemo.sirius/calendar_tools", "updateCalendarRemind",
            """{"id":"s1","title":"Season 12","startTime":${System.currentTimeMillis() + 86_400_000},"remindMinutes":15}""")
        engine.dart("app.bridge.api.NativeApi", "handleSyncCall", mapOf("action" to "sns.action.CHECK_IS_MIUI"))
        engine.dart("app.bridge.api.NativeApi", "handleBroadcast", mapOf("action" to "sns.action.set_orientation", "orientation" to 1, "is_lock" to true))
        println("club orientation ${club.requestedOrientation}")
        engine.dart("app.bridge.api.AudioApi", "playAudio", "/sdcard/none.amr")
        engine.dart("app.bridge.api.AudioApi", "startRecording", "u42")
        println("permissions asked: ${shadowOf(club).lastRequestedPermission?.requestedPermissions?.toList()}")
        engine.dart("analytics/tdm", "reportEvent", mapOf("eventId" to "club_open", "payload" to mapOf("tab" to "news")))

        MeemoSDK.handleCmd(app, Intent("enter_game_lobby").putExtra("init_router", "igamesdk://meemo/home?openid=o1"))
        println("lobby entry: sign-in saved ${com.alletia.flutter.utils.AuthUtil.getSnsInfo()}")
        FlutterEngineHandler.initFlutterEngine2(app, "/home?from=lobby")
        val warm = FlutterEngineHandler.getFlutterEngine()
        warm.dartExecutor.setDartMessageHandler("flutter/navigation") { call, _ -> println("pre-warmed Dart opens route ${call.arguments}") }
        warm.dart("nativeToFlutterChannel", "initDone")
        println("initDone=${FlutterEngineHandler.initDone}")

        ShadowSettings.setCanDrawOverlays(true)
        PipManager.getInstance(app).showPip("some_channel", "9", 2, false, true, mapOf("id" to 9))
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(android.view.WindowManager::class.java)).views
        println("PiP playing ${shadowOf(windows.last().findViewById<android.webkit.WebView>(R.id.pip_web_view)).lastLoadedUrl}")

        val voice = flutter.voice.FlutterVoiceApiImpl()
        println("voice init ${voice.init(app, "udp://127.0.0.1:10001", club, "app", "key", "u42")}, record before key ${voice.startRecord(1, 2, rsts)}")
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250))
        println("record ${voice.startRecord(1, 2, rsts)}")
        voice.stopRecord()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250))

        val clip = java.io.File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(1024)) }
        video.compress.VideoCompressManager.getInstance(app).compressVideo("v1", clip.path, object : video.compress.VideoCompressManager.CompressListener {
            override fun onFail(task_id: String, err_code: Int, msg: String, trackInfo: Map<String, String>) = println("compress $task_id failed $err_code")
            override fun onSuccess(task_id: String, path: String, trackInfo: Map<String, String>) = println("compressed $task_id to $path")
        })
    }

    private val rsts = object : flutter.voice.RstsCallback {
        override fun onResult(code: Int, srcText: String, targetText: String, duration: Int) =
            println("speech-to-text code $code text '$srcText' -> '$targetText' ${duration}ms")
    }
}
