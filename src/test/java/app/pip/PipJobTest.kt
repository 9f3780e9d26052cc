package app.pip

import android.view.View
import android.view.WindowManager
import com.alletia.flutter.im.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class PipJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))

    @Test
    fun pipShowsOnlyWithOverlayPermissionAndOpensTheLiveDetail() {
        val pip = PipManager.getInstance(app)
        ShadowSettings.setCanDrawOverlays(false)
        pip.showPip("https://live.example/stream", "5", 1, false, true, mapOf("id" to 5))
        assertTrue(windows.views.isEmpty())

        ShadowSettings.setCanDrawOverlays(true)
        pip.showPip("https://live.example/stream", "5", 1, false, true, mapOf("id" to 5))
        val window = windows.views.single()
        assertEquals(View.LAYER_TYPE_HARDWARE, window.findViewById<View>(R.id.pip_web_view).layerType)
        assertEquals("https://live.example/stream", shadowOf(window.findViewById<android.webkit.WebView>(R.id.pip_web_view)).lastLoadedUrl)

        window.findViewById<View>(R.id.pip_open).performClick()
        assertEquals("igamesdk://meemo/live_detail?id=5&", shadowOf(app).nextStartedActivity.data.toString())
        assertTrue(windows.views.isEmpty())
    }

    @Test
    fun twitchPlayerLoadsTheChannelAndCloseRemovesTheWindow() {
        ShadowSettings.setCanDrawOverlays(true)
        PipManager.getInstance(app).showPip("some channel", "9", 2, false, null, emptyMap())
        val window = windows.views.single()
        assertEquals("https://player.twitch.tv/?channel=some%20channel&parent=player.twitch.tv&referrer=player.twitch.tv",
            shadowOf(window.findViewById<android.webkit.WebView>(R.id.pip_web_view)).lastLoadedUrl)
        window.findViewById<View>(R.id.pip_close).performClick()
        assertTrue(windows.views.isEmpty())
    }
}
