package examples

import android.Manifest
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.alletia.flutter.MeemoSDK
import com.alletia.flutter.im.FlutterConfig
import com.alletia.flutter.utils.AuthUtil
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.calendar.MeemoActivityCalendarWidget
import com.alletia.meemo.appwidget.commercial.MeemoCommercialWidget
import com.alletia.meemo.appwidget.friend.FriendWidgetListService
import com.alletia.meemo.appwidget.friend.MeemoFriendWidget
import com.alletia.meemo.appwidget.pk.MeemoPkWidget
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import app.widget.WidgetDispatcher
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The community SDK's native side, driven the way the game drives it: the game signs the user in,
 * sends its events (FCM token, a widget push), the launcher places the widgets, the game asks for a
 * widget install and opens the club. A local stand-in plays the community server. Prints what
 * each step gives.
 */
@RunWith(RobolectricTestRunner::class)
class AlletiaNativeExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val server = MockWebServer()
        val day = SimpleDateFormat("yyyyMMdd", Locale.US)
        val cells = (0 until 14).joinToString(",") { i ->
            val d = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, i) }
            val events = if (i == 0) """[{"aid":"a1","name":"Double XP weekend","status":3}]""" else "[]"
            """{"id":${day.format(d.time)},"desc":"${d.get(Calendar.DAY_OF_MONTH)}","events":$events}"""
        }
        val answers = mapOf(
            "/widget/calendar" to """{"code":0,"data":{"md5":"c1","cells":[$cells]}}""",
            "/widget/info" to """{"code":0,"data":{"md5":"f1","friends":[{"nickname":"Ann","status":"In a match"},{"nickname":"Bo","status":"Online"}]}}""",
            "/widget/commercial" to """{"code":0,"data":{"md5":"k1","infos":[{"launchButton":{"text":"Play"},"items":{"title":"Summer pass","itemList":[{"itemDesc":"Skin","itemNum":1}]}}]}}""",
            "/widget/pk" to """{"code":0,"data":{"md5":"p1","pkInfo":{"pkRound":{"pkStatus":"PK_STATUS_IN_PROGRESS","round":2},"pkPopularity":[{"popularity":120,"player":{"nickname":"Ann"}},{"popularity":80,"player":{"nickname":"Bo"}}]}}}""",
        )
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!.substringBefore('?')
                if (path != "/qapm/report/send") println("server <- ${request.method} $path ${request.body.readUtf8()}")
                return MockResponse().setBody(answers[path] ?: """{"code":0,"msg":"ok"}""")
            }
        }
        server.start()
        MMKVUtil.init(app)
        MMKVUtil.encodeString("core_net_host", server.url("/").toString())

        val route = "/home?openid=demo-openid&uid=1001&lang=en&region=sg&env=0&appversion=3.0"
        UserMgr.getInstance().init(route)
        AuthUtil.saveGameInfo(app, route)
        println("signed in: openid=${UserMgr.getInstance().openid} dev=${UserMgr.getInstance().isDev()}")

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        MeemoSDK.event(app, """{"action":"report_push_token","data":{"token":"fcm-demo-token"}}""")
        val binder = org.robolectric.Robolectric.buildService(com.alletia.flutter.im.PushForwardService::class.java).create().get().onBind(null)
        shadowOf(app).setComponentNameAndServiceForBindService(android.content.ComponentName(app, com.alletia.flutter.im.PushForwardService::class.java), binder)
        MeemoSDK.event(app, """{"action":"widget_push","data":{"type":"message","msg_id":"m1","title":"Your friend is online","body":"Ann started a match"}}""")
        settle(20)
        shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications.forEach {
            println("notification: ${it.extras.getCharSequence("android.title")} / ${it.extras.getCharSequence("android.text")}")
        }

        val manager = AppWidgetManager.getInstance(app)
        val calendar = shadowOf(manager).createWidget(MeemoActivityCalendarWidget::class.java, R.layout.meemo_calendar_widget)
        val friends = shadowOf(manager).createWidget(MeemoFriendWidget::class.java, R.layout.meemo_friend_widget)
        val commercial = shadowOf(manager).createWidget(MeemoCommercialWidget::class.java, R.layout.meemo_commercial_widget)
        val pk = shadowOf(manager).createWidget(MeemoPkWidget::class.java, R.layout.meemo_pk_widget)
        settle(40)
        val view = shadowOf(manager).getViewFor(calendar)!!
        println("calendar widget: " + view.text(R.id.monthTitle) + " | " + view.text(R.id.backTitle) + " | days " +
            (0 until 14).map { view.text(com.alletia.meemo.appwidget.IdRes.cellTexts[it]) })
        val listIntent = Intent(app, FriendWidgetListService::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, friends)
        val rows = org.robolectric.Robolectric.buildService(FriendWidgetListService::class.java, listIntent).create().get().onGetViewFactory(listIntent).apply { onCreate() }
        println("friend widget rows: " + (0 until rows.count).map { rows.getViewAt(it).apply(app, null)!!.let { v -> v.text(R.id.friendName) + " (" + v.text(R.id.friendStatus) + ")" } })

        println("commercial widget: " + shadowOf(manager).getViewFor(commercial)!!.let { it.text(R.id.title) + " | " + it.text(R.id.launchButtonText) + " | " + it.text(R.id.itemDesc0) })
        println("pk widget: " + shadowOf(manager).getViewFor(pk)!!.let { it.text(R.id.leftNickname) + " " + it.text(R.id.leftPopularity) + " vs " + it.text(R.id.rightNickname) + " " + it.text(R.id.rightPopularity) + " | " + it.text(R.id.roundText) })

        shadowOf(manager).setRequestPinAppWidgetSupported(false)
        val install = Intent().putExtra("init_router", "/add_widget_guide?type=2&scene=lobby")
        println("install request pinned directly: ${WidgetDispatcher.tryDispatch(app, install)}; guide route: ${install.getStringExtra("init_router")}")

        // a host that ships the Flutter .so files in its OBB turns slice mode on; none are extracted yet
        FlutterConfig.ENABLE_SLICE_MODE = true
        MeemoSDK.handleCmd(app, Intent("launch_club").putExtra("init_router", "igamesdk://meemo/home"))
        println("slice mode, club opened: ${shadowOf(app).nextStartedActivity?.component?.className}")
        FlutterConfig.ENABLE_SLICE_MODE = false
        MeemoSDK.handleCmd(app, Intent("launch_club").putExtra("init_router", "igamesdk://meemo/home"))
        println("club opened: ${shadowOf(app).nextStartedActivity?.component?.className}")
        settle(10)
        server.shutdown()
    }

    private fun View.text(id: Int) = (findViewById<View>(id) as TextView).text.toString()

    private fun settle(rounds: Int) = repeat(rounds) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(50)
    }
}
