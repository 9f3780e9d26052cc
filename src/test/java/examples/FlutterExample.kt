package examples

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.provider.CalendarContract
import com.alletia.flutter.im.FakeProvider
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.util.DataSource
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
        // the phone's calendar app: its provider answers the plugin's queries and inserts
        Robolectric.setupContentProvider(FakeProvider::class.java, CalendarContract.AUTHORITY)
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

        val voice = "flutter.voice.FlutterVoiceApi"
        engine.dartExecutor.setDartMessageHandler(voice) { call, _ -> println("Dart hears ${call.method} ${call.arguments}") }
        engine.dart(voice, "init", mapOf("serverInfo" to "udp://127.0.0.1:10001", "appId" to "app", "appKey" to "key", "userId" to "u42"))
        engine.dart(voice, "startRecord", mapOf("transType" to 1, "langType" to 2))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250))
        engine.dart(voice, "startRecord", mapOf("transType" to 1, "langType" to 2))
        engine.dart(voice, "stopRecord")
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250))

        // a 1080p clip of 20 MB, on a phone with free space
        val clip = java.io.File(club.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(20_000_000)) }
        ShadowStatFs.registerStats(club.cacheDir, 100_000, 100_000, 100_000)
        val source = DataSource.toDataSource(clip.path)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "8000000")
        val video = "video.compress.VideoCompressManager"
        engine.dartExecutor.setDartMessageHandler(video) { call, _ -> println("Dart hears ${call.method} ${call.arguments.toString().take(160)}") }
        engine.dart(video, "setConfig", mapOf(
            "policy" to """{"maxWH":1280,"frameRate":30,"dataRatePerPix":0.1,"fileSize":1,"minRate":0.2,
                "deviceRequire":{"minWH":720,"sdkVer":24,"cpu":[{"cpuNum":8,"cpuFreq":2000.0}]}}""",
            "deviceInfo" to """{"cpuNum":8,"maxFreq":2400000000,"sdkVer":35,"width":1080,"height":2400}"""))
        engine.dart(video, "compressVideo", mapOf("taskId" to "v1", "srcPath" to clip.path))
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }
}
