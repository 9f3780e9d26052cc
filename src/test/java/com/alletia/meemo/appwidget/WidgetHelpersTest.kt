package com.alletia.meemo.appwidget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.RemoteViews
import android.widget.TextView
import com.alletia.meemo.CommunityServer
import com.alletia.meemo.appwidget.commercial.CommercialHelper
import com.alletia.meemo.appwidget.commercial.CommercialReply
import com.alletia.meemo.appwidget.friend.FriendReqService
import com.alletia.meemo.appwidget.friend.FriendWidgetListService
import com.alletia.meemo.appwidget.pk.PK
import com.alletia.meemo.appwidget.pk.PkWidgetHelper
import com.alletia.meemo.utils.UserMgr
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WidgetHelpersTest {
    private lateinit var app: Application
    private val server = CommunityServer()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        server.start()
        UserMgr.instance.init("/home?openid=o1&uid=u7")
    }

    @After
    fun tearDown() = server.shutdown()

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id)!!.visibility

    @Test
    fun commercialTabIsBoundAndRemembered() {
        val items = (1..5).joinToString(",") { """{"itemDesc":"reward $it","itemNum":$it,"claimStat":${if (it == 1) 2 else 0}}""" }
        val reply = Gson().fromJson(
            """{"statCookie":"sc","infos":[{},{"mode":1,"jump":"igamesdk://meemo/shop","launchButton":{"text":"Play"},
               "items":{"msgId":"m9","title":"Summer pass","itemList":[$items]},"details":{"playerName":"Kim","timeLimited":1}},{}]}""",
            CommercialReply::class.java
        )
        val page = CommercialHelper.resolvePageIndex(reply, "page_action", Intent().putExtra("page_index", 1))
        assertEquals(1, page)
        assertEquals(1, CommercialHelper.resolvePageIndex(reply, "alarm", null))

        val views = RemoteViews(app.packageName, R.layout.meemo_commercial_widget)
        CommercialHelper.bindWidget(app, 5, views, page, "page_action", reply, reply.infos!![page])
        CommercialHelper.bindRefreshButton(app, 5, views, page, false, reply, false)
        val root = views.apply(app, null)!!
        assertEquals("Summer pass", root.text(IdRes.title))
        assertEquals("Play", root.text(IdRes.launchButtonText))
        assertEquals("reward 4", root.text(IdRes.itemDesc3))
        assertEquals(View.VISIBLE, root.shown(IdRes.itemMore))
        assertEquals(View.VISIBLE, root.shown(IdRes.itemClaimable0))
        assertEquals(View.VISIBLE, root.shown(IdRes.tabIndicator1))
        assertEquals(View.INVISIBLE, root.shown(IdRes.tabIndicator0))
        assertEquals("Kim", root.text(IdRes.playerName))
        assertTrue(root.findViewById<View>(IdRes.refreshContainer)!!.hasOnClickListeners())
    }

    @Test
    fun pkStatesAndCountdown() {
        val end = System.currentTimeMillis() / 1000 + 2 * 3600 + 30 * 60 + 20
        val reply = Gson().fromJson(
            """{"pkInfo":{"pkRound":{"pkStatus":"PK_STATUS_IN_PROGRESS","pkType":"PK_TYPE_1V1","round":3,"endTime":$end},
               "pkPopularity":[{"popularity":120,"player":{"nickname":"Ann"}},{"popularity":80,"player":{"nickname":"Bo"}}]}}""",
            PK.PKWidgetReply::class.java
        )
        var views = RemoteViews(app.packageName, R.layout.meemo_pk_widget)
        PkWidgetHelper.updateNormalUI(app, views, 3, reply, PK.PKWidgetType.FOR_POPULARITY_PK)
        var root = views.apply(app, null)!!
        assertEquals("Ann", root.text(IdRes.leftNickname))
        assertEquals("120", root.text(IdRes.leftPopularity))
        assertEquals(120, root.findViewById<ProgressBar>(IdRes.popularityProgress)!!.progress)
        assertEquals("Round 3", root.text(IdRes.roundText))
        assertEquals("2h 30m left", root.text(IdRes.countdownText))

        // five whole hours left is not "ending"
        val now = 1_000_000_000_000L
        assertEquals("5h 0m left", PkWidgetHelper.formatCountdown(app, now, now + 5 * 3600_000L + 30_000))
        assertEquals(app.getString(StringRes.countdownEnding), PkWidgetHelper.formatCountdown(app, now, now + 60_000))

        val done = Gson().fromJson(
            """{"pkInfo":{"pkRound":{"pkStatus":"PK_STATUS_DONE","pkType":"PK_TYPE_4V4"},"pkResultData":{"result":"PK_RESULT_WIN","finalScore":650,"addScore":50,"targetScore":1000}}}""",
            PK.PKWidgetReply::class.java
        )
        views = RemoteViews(app.packageName, R.layout.meemo_pk_widget)
        PkWidgetHelper.updateNormalUI(app, views, 3, done, PK.PKWidgetType.FOR_POPULARITY_PK)
        root = views.apply(app, null)!!
        assertEquals(View.VISIBLE, root.shown(IdRes.pkMatchEndContainer))
        assertEquals(app.getString(StringRes.pkWin4v4), root.text(IdRes.pkResultText))
        assertEquals(650, root.findViewById<ProgressBar>(IdRes.pkScoreProgress)!!.progress)
    }

    @Test
    fun friendDataIsFetchedKeptAndListed() {
        server.answers["/widget/info"] = """{"code":0,"data":{"md5":"f1","friends":[{"nickname":"Ann","status":"In a match","jump":"igamesdk://meemo/user?id=1"}]}}"""
        FriendReqService().refreshDataAsync(app, 7, "test", Bundle.EMPTY)
        assertEquals(listOf("""{"md5":""}"""), server.bodies("/widget/info"))
        repeat(100) { if (FriendReqService.readCachedRsp().isNotEmpty()) return@repeat; Thread.sleep(50) }

        val intent = Intent(app, FriendWidgetListService::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
        val factory = Robolectric.buildService(FriendWidgetListService::class.java, intent).create().get().onGetViewFactory(intent)
        factory.onCreate()
        assertEquals(1, factory.count)
        val row = factory.getViewAt(0).apply(app, null)!!
        assertEquals("Ann", row.text(IdRes.friendName))

        // the next request sends the kept md5
        FriendReqService().refreshDataAsync(app, 7, "test", Bundle.EMPTY)
        assertEquals("""{"md5":"f1"}""", server.bodies("/widget/info", 2)[1])
    }
}
