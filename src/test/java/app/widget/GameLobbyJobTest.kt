package app.widget

import android.content.Intent
import com.alletia.flutter.MeemoSDK
import com.alletia.flutter.utils.AuthUtil
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import com.alletia.flutter.im.DartReply
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class GameLobbyJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun lobbyEntrySavesAuthFetchesConfigAndPreLaunchesTheFlutterService() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                if (request.path == "/config/kv") """{"code":0,"msg":"ok","data":{"pre_launch":"1","pre_launch_low_mem_threshold_gb":"0","debugLog":"1","fallback_cronet":"true"}}"""
                else """{"code":0,"msg":"ok"}""")
        }
        server.start()
        // this test's app starts with an empty store, not the flags an earlier test left
        MMKVUtil.init(app)
        MMKVUtil.encodeString("core_net_host", server.url("/").toString())
        val route = "igamesdk://meemo/home?openid=o1&region=sg"
        MeemoSDK.handleCmd(app, Intent("enter_game_lobby").putExtra("init_router", route))
        val lobby = MeemoSDK::class.java.getDeclaredField("lobby").apply { isAccessible = true }.get(MeemoSDK)
        val end = System.currentTimeMillis() + 5000
        val field = GameLobbyEventProcessor::class.java.getDeclaredField("flutterEngine").apply { isAccessible = true }
        while ((field.get(lobby) as FlutterEngine?)?.dartExecutor?.isExecutingDart != true && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val engine = field.get(lobby) as FlutterEngine
        assertEquals(route, AuthUtil.getSnsInfo())
        assertTrue(ShadowLog.getLogsForTag("DartExecutor").any { it.msg.startsWith("Executing Dart entrypoint: startFlutterService ") })
        val routes = ArrayList<Any?>()
        engine.dartExecutor.setDartMessageHandler("flutter/navigation") { call, _ -> routes.add(call.arguments) }
        assertEquals(listOf("$route&startFlutterService=1"), routes)

        // the platform's handler is set right after the entrypoint runs, on the config thread
        while (DartReply().also { engine.dartExecutor.handleMessageFromDart("com.sns/pre_handle_flutter", MethodCall("notifyPreloadComplete", null), it) }.errorCode != null && System.currentTimeMillis() < end + 5000) Thread.sleep(10)
        assertTrue(field.get(lobby) == null && UserMgr.getInstance().isFbsInited)
        while (!MMKVUtil.decodeBool("fallback_cronet", false) && System.currentTimeMillis() < end + 5000) Thread.sleep(10)
        assertTrue(MMKVUtil.decodeBool("debugLog", false) && MMKVUtil.decodeBool("fallback_cronet", false))
    }
}
