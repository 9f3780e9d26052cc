package app.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import com.alletia.flutter.im.GameLaunchEventHandler
import com.alletia.meemo.CommunityServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetInstallAndLaunchTest {
    private lateinit var app: Application
    private val server = CommunityServer()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        server.start()
    }

    @After
    fun tearDown() = server.shutdown()

    /** The report events (their "param" maps) sent to QAPM with this name. */
    private fun reported(name: String, count: Int = 1): List<JSONObject> {
        repeat(100) {
            val found = server.requests.filter { it.first == "/qapm/report/send" }
                .map { JSONObject(it.second).getJSONObject("param") }.filter { it.optString("name") == name }
            if (found.size >= count) return found
            Thread.sleep(50)
        }
        return emptyList()
    }

    @Test
    fun installRequestGoesToGuidePageWhenLauncherCannotPin() {
        val intent = Intent().putExtra("init_router", "/add_widget_guide?type=2&scene=lobby&openid=o1")
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(false)
        assertFalse(WidgetDispatcher.tryDispatch(app, intent))
        val route = Uri.parse(intent.getStringExtra("init_router"))
        assertEquals("/add_widget_guide", route.path)
        assertEquals("1", route.getQueryParameter("needPerm"))
        assertEquals(listOf("3"), route.getQueryParameters("type"))
        val event = reported("game_install_widget").single()
        assertEquals("TYPE_ACTIVITY", event.getString("type"))
        assertEquals("lobby", event.getString("scence"))
        assertEquals(1, reported("dispatch_perm_guide").size)
    }

    @Test
    fun widgetLaunchIsReportedOnceConfigEnablesIt() {
        val launch = Intent("onCreate").putExtra("extra", """{"name":"onCreate","uri":"igamesdk://meemo/home?from=app_widget&type=2&scene=calendar_activity"}""")
        GameLaunchEventHandler.handleLaunchIntent(app, launch)

        server.applyConfig("""{"disable_game_launch_event":"0"}""")
        GameLaunchEventHandler.handleLaunchIntent(app, launch)
        WidgetReportHelper.reportLaunchFromWidget(Intent().putExtra("url", "igamesdk://meemo/home?from=app_widget&type=8&scene=live_activity"))

        val events = reported("launch_from_widget")
        assertEquals(1, events.size)
        assertEquals("calendar_activity", events[0].getString("scence"))
        assertEquals("0", JSONObject(events[0].getString("desc")).getString("hot_launch"))
        assertEquals("8", reported("live_activity_launch").single().getString("type"))
    }
}
