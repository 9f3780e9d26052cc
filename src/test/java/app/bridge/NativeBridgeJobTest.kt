package app.bridge

import android.content.pm.ActivityInfo
import android.content.pm.ShortcutManager
import android.view.WindowManager
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.flutter.im.callFromDart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class NativeBridgeJobTest {
    private val club = Robolectric.buildActivity(SNSFlutterActivity::class.java).setup().get()
    private val api = "app.bridge.api.NativeApi"

    @Test
    fun syncCallsAnswerInAContentMap() {
        val engine = club.flutterEngine
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(mapOf("content" to mapOf("can_draw_overlays" to true)),
            engine.callFromDart(api, "handleSyncCall", mapOf("action" to "sns.action.CHECK_CAN_DRAW_OVERLAYS")).value)
        assertEquals(mapOf("content" to mapOf(club.packageName to true)),
            engine.callFromDart(api, "handleSyncCall", mapOf("action" to "pkg_installed", "pkg" to club.packageName)).value)
        assertEquals(mapOf("content" to mapOf("com.not.there" to false)),
            engine.callFromDart(api, "handleSyncCall", mapOf("action" to "pkg_installed", "pkg" to "com.not.there")).value)
        assertEquals(mapOf("content" to mapOf("b_result" to false)),
            engine.callFromDart(api, "handleSyncCall", mapOf("action" to "sns.action.CHECK_IS_MIUI")).value)
        assertNull(engine.callFromDart(api, "handleSyncCall", mapOf("action" to "unknown")).value)
        assertEquals("NullPointerException", engine.callFromDart(api, "handleSyncCall", mapOf("action" to "pkg_installed")).errorCode)
    }

    @Test
    fun broadcastsKeepTheScreenOnTurnThePageAndPinTheShortcut() {
        val engine = club.flutterEngine
        engine.callFromDart(api, "handleBroadcast", mapOf("action" to "sns.action.NEED_KEEP_SCREEN_ON", "is_need_screen_on" to true))
        assertTrue(club.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        engine.callFromDart(api, "handleBroadcast", mapOf("action" to "sns.action.set_orientation", "orientation" to 2, "is_lock" to true))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, club.requestedOrientation)
        engine.callFromDart(api, "handleBroadcast", mapOf("action" to "sns.action.create_shortcut", "name" to "Club"))
        val pinned = club.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals("Club", pinned.shortLabel)
        assertEquals("com.alletia.flutter.engine.ShortcutActivity", pinned.intent!!.component!!.className)
        engine.callFromDart(api, "handleBroadcast", mapOf("action" to "sns.action.NOTIFY_HOST_APP", "content" to "hi"))
        val notify = shadowOf(club.application).broadcastIntents.last { it.action == "snsNotifyGame" }
        assertEquals("hi", notify.getStringExtra("content"))
        assertEquals(club.packageName, notify.`package`)
    }
}
