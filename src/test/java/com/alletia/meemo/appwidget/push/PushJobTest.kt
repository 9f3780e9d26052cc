package com.alletia.meemo.appwidget.push

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import com.alletia.flutter.im.PushForwardClient
import com.alletia.flutter.im.PushForwardService
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushJobTest {
    private lateinit var app: Application
    private val server = MockWebServer()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("""{"code":0,"msg":"ok"}""")
        }
        server.start()
        MMKVUtil.init(app)
        MMKVUtil.encodeString("core_net_host", server.url("/").toString())
        // the service the client binds to is the real PushForwardService
        val binder = Robolectric.buildService(PushForwardService::class.java).create().get().onBind(null)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PushForwardService::class.java), binder)
    }

    @After
    fun tearDown() {
        // the client (a process-wide object) outlives this test's app: its connection is lost, as when the service's process dies
        shadowOf(app).boundServiceConnections.forEach { it.onServiceDisconnected(ComponentName(app, PushForwardService::class.java)) }
        server.shutdown()
    }

    private fun nm() = shadowOf(app.getSystemService(NotificationManager::class.java)!!)

    private fun awaitNotification(id: Int): android.app.Notification? {
        repeat(100) {
            ShadowLooper.idleMainLooper()
            nm().getNotification(id)?.let { return it }
            Thread.sleep(30)
        }
        return null
    }

    private fun push(msgId: String, title: String) = hashMapOf("type" to "message", "msg_id" to msgId, "title" to title, "body" to "body")

    @Test
    fun forwardedPushIsShownOnceUntilSwipedAway() {
        PushForwardClient.forward(app, push("m1", "Hello"))
        val id = LocalPushMessage.parse(push("m1", "Hello"))!!.notificationId
        val shown = awaitNotification(id)
        assertEquals("Hello", shown!!.extras.getCharSequence("android.title").toString())

        // the same msg_id is dropped while it is shown
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        PushForwardClient.forward(app, push("m1", "Hello"))
        assertNull(awaitNotification(id))

        // swiping it away (the delete intent) lets it show again
        app.sendBroadcast(Intent(app, PushDismissReceiver::class.java).setAction(PushDismissReceiver.ACTION_DELETED).putExtra("msg_id", "m1"))
        ShadowLooper.idleMainLooper()
        PushForwardClient.forward(app, push("m1", "Hello"))
        assertTrue(awaitNotification(id) != null)

        // a lock-screen push is a message; a live update needs Android 16 and is dropped here
        val lock = push("m2", "Locked") + ("type" to "lockscreen")
        PushForwardClient.forward(app, HashMap(lock))
        assertTrue(awaitNotification(LocalPushMessage.parse(lock)!!.notificationId) != null)
        val live = push("m3", "Live") + mapOf("type" to "liveupdate", "progress" to "40")
        PushForwardClient.forward(app, HashMap(live))
        assertNull(awaitNotification(LocalPushMessage.parse(live)!!.notificationId))
    }

    @Test
    fun testReceiverInjectsForDevOnlyAndUploadsToken() {
        val inject = Intent(PushTestReceiver.ACTION_TEST_PUSH).setPackage(app.packageName)
            .putExtra("type", "message").putExtra("msg_id", "t1").putExtra("title", "Injected")
        val id = LocalPushMessage.parse(mapOf("type" to "message", "msg_id" to "t1", "title" to "Injected"))!!.notificationId

        UserMgr.instance.init("/home?openid=o1&env=2")
        app.sendBroadcast(inject)
        assertNull(awaitNotification(id))

        UserMgr.instance.init("/home?openid=o1&env=0")
        app.sendBroadcast(inject)
        assertTrue(awaitNotification(id) != null)

        app.sendBroadcast(Intent(PushTestReceiver.ACTION_TEST_PUSH).setPackage(app.packageName)
            .putExtra("op", "report_token").putExtra("token", "fcm-123"))
        ShadowLooper.idleMainLooper()
        var req = server.takeRequest(5, TimeUnit.SECONDS)!!
        while (req.path!!.contains("qapm")) req = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/game/report_fcm_token", req.path)
        assertEquals("""{"fcm_token":"fcm-123"}""", req.body.readUtf8())
        assertEquals("o1", req.getHeader("openid"))
        repeat(100) { if (MMKVUtil.decodeString("widget_push_token_reported") == "fcm-123") return; Thread.sleep(30) }
        assertEquals("fcm-123", MMKVUtil.decodeString("widget_push_token_reported"))
    }

    @Test(timeout = 20_000)
    fun aDeadServiceLeavesThePushQueuedInsteadOfSpinning() {
        val dead = object : android.os.Binder() {
            override fun onTransact(code: Int, data: android.os.Parcel, reply: android.os.Parcel?, flags: Int): Boolean =
                throw android.os.DeadObjectException()
        }
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PushForwardService::class.java), dead)
        PushForwardClient.forward(app, push("d1", "Dead"))
        assertNull(awaitNotification(LocalPushMessage.parse(push("d1", "Dead"))!!.notificationId))
    }
}
