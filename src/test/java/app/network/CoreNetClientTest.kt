package app.network

import app.gatekeeper.GateKeeper
import app.gatekeeper.GateKeeperCache
import app.thumb.ThumbLoadOption
import android.graphics.Bitmap
import com.alletia.common.log.Level
import com.alletia.common.log.TLog
import com.alletia.meemo.CommunityServer
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.net.INetCallback
import com.alletia.meemo.utils.net.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CoreNetClientTest {
    @Test
    fun requestsCarryCommonParamsAndAreLogged() {
        val server = CommunityServer().start()
        // a debug build: verbose log, also to logcat
        TLog.enableFileAppender(RuntimeEnvironment.getApplication(), true, RuntimeEnvironment.getApplication().filesDir.path, "test")
        TLog.setLevel(Level.VERBOSE)
        server.answers["/game/ping"] = """{"code":7,"msg":"busy"}"""
        UserMgr.instance.init("/home?openid=o5&uid=42&lang=en&ticket=a b&appversion=2.1")
        var got: Pair<Int, String>? = null
        CoreNet.instance.post("game/ping", mapOf("a" to "1"), object : INetCallback<Result?> {
            override fun onResponse(code: Int, msg: String, reply: Result?) {
                got = code to msg
            }
        }, false)
        server.shutdown()
        assertEquals(7 to "busy", got)
        assertEquals("""{"a":"1"}""", server.bodies("/game/ping").single())
        val headers = server.headers.first { it.first == "/game/ping" }.second
        assertEquals("o5", headers["openid"])
        assertEquals("a+b", headers["ticket"])
        assertEquals("2.1", headers["appversion"])
        assertEquals(RuntimeEnvironment.getApplication().packageName, headers["pkgName"])
        val log = ShadowLog.getLogsForTag("CoreNet").map { it.msg }
        assertTrue(log.contains("openid: o5") && log.any { it.startsWith("<-- 200 OK") })
    }

    @Test
    fun smallParts() {
        val cache = GateKeeperCache()
        cache.putGateKeepers("103", listOf(GateKeeper("a", true), GateKeeper("a", false), GateKeeper("b", true)))
        assertEquals(listOf(false), cache.getGateKeepers("103")!!.filter { it.name == "a" }.map { it.value })
        assertEquals(null, cache.getGateKeepers("104"))

        val option = ThumbLoadOption.fromMap(mapOf("width" to 64, "height" to 48, "format" to 0, "quality" to 80))
        assertEquals(Bitmap.CompressFormat.JPEG, option.format)
    }
}
