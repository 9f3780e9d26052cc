package com.alletia.flutter.engine

import android.content.Intent
import android.net.Uri
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.meemo.utils.AppEnvInfo
import com.alletia.meemo.utils.MMKVUtil
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EngineJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun shortcutOpensSavedClubPageOrTheGame() {
        MMKVUtil.encodeString("sns_info", "igamesdk://meemo/home?tab=2")
        val opened = Robolectric.buildActivity(ShortcutActivity::class.java).setup().get()
        val next = shadowOf(opened).nextStartedActivity
        assertEquals(SNSFlutterActivity::class.java.name, next.component!!.className)
        assertEquals("igamesdk://meemo/home?tab=2&game_scene=shortcut", next.data.toString())
        assertTrue(opened.isFinishing)

        MMKVUtil.encodeString("sns_info", "")
        val game = Robolectric.buildActivity(ShortcutActivity::class.java).setup().get()
        assertEquals(AppEnvInfo.getLauncherActivityName(app), shadowOf(game).nextStartedActivity.component!!.className)
    }

    @Test
    fun shortcutUriOpensClubPageOnItsRoute() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("igamesdk://meemo/live_detail?id=7"))
            .setClass(app, ShortcutActivity::class.java)
        val next = shadowOf(Robolectric.buildActivity(ShortcutActivity::class.java, intent).setup().get()).nextStartedActivity
        val club = Robolectric.buildActivity(SNSFlutterActivity::class.java, next).setup().get()
        val routes = ArrayList<Any?>()
        club.flutterEngine.dartExecutor.setDartMessageHandler("flutter/navigation") { call, _ -> routes.add(call.arguments) }
        assertEquals(listOf("/live_detail?id=7&game_scene=shortcut"), routes)
    }

    @Test
    fun localResourcesAnswerAtOnceAndLoadedPackageSetsTheLoader() {
        val got = ArrayList<Int>()
        val cb = object : ResLoadCallback {
            override fun onLoaded(status: Int, localAssetsPath: String?, assetsInfo: AssetsInfo?) { got.add(status) }
        }
        EngineResMgr.prepareEngine(app, cb, true)
        assertEquals(listOf(0), got)

        val dir = File(app.filesDir, "pkg").apply { File(this, "flutter_assets").mkdirs() }
        File(dir, "VmSnapshotData.dat").writeText("vm")
        File(dir, "IsolateSnapshotData.dat").writeText("iso")
        EngineResMgr.notifyLoaded(0, dir.path, AssetsInfo(dir.path, AssetsInfo.ExtObj(1, 1, 0)))
        val loader = FlutterInjector.instance().flutterLoader()
        assertEquals("${dir.path}/flutter_assets", loader.findAppBundlePath())
        assertTrue(ShadowLog.getLogsForTag("EngineResMgr").any { it.msg == "use custom rodata" })
    }

    @Test
    fun preWarmedEngineIsCachedAndHearsDartInitDone() {
        FlutterEngineHandler.initFlutterEngine2(app, "/home?from=lobby")
        val engine = FlutterEngineHandler.getFlutterEngine()
        assertEquals(engine, FlutterEngineCache.getInstance().get("FlutterEngine"))
        assertTrue(engine.dartExecutor.isExecutingDart)
        assertFalse(FlutterEngineHandler.initDone)
        var reply: Any? = null
        engine.dartExecutor.handleMessageFromDart("nativeToFlutterChannel", MethodCall("initDone", null), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        })
        assertEquals("true", reply)
        assertTrue(FlutterEngineHandler.initDone)
    }
}
