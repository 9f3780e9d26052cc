package com.alletia.meemo.appwidget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alletia.meemo.CommunityServer
import com.alletia.meemo.appwidget.commercial.MeemoCommercialWidget
import com.alletia.meemo.appwidget.pk.MeemoPkWidget
import com.alletia.meemo.appwidget.pk.PK
import com.alletia.meemo.appwidget.pk.PkConfigActivity
import com.alletia.meemo.appwidget.pk.PkInfoReqService
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The commercial and PK widgets as the launcher places them: update, fetch, draw. */
@RunWith(RobolectricTestRunner::class)
class CommercialPkWidgetTest {
    private lateinit var app: Application
    private lateinit var manager: AppWidgetManager
    private val server = CommunityServer()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        manager = AppWidgetManager.getInstance(app)
        server.start()
        UserMgr.instance.init("/home?openid=o1&uid=u3")
    }

    @After
    fun tearDown() = server.shutdown()

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun commercialWidgetFetchesAndDrawsItsTab() {
        server.answers["/widget/commercial"] = """{"code":0,"data":{"md5":"k1","infos":[
            {"mode":1,"launchButton":{"text":"Play"},"items":{"msgId":"m9","title":"Summer pass","itemList":[{"itemDesc":"reward 1","itemNum":1}]}},{},{}]}}"""
        val id = shadowOf(manager).createWidget(MeemoCommercialWidget::class.java, R.layout.meemo_commercial_widget)
        val view = awaitWidgetView(manager, id) { it.text(IdRes.title) == "Summer pass" }
        assertEquals("Summer pass", view.text(IdRes.title))
        assertEquals("Play", view.text(IdRes.launchButtonText))
        assertEquals("reward 1", view.text(IdRes.itemDesc0))
        assertEquals(View.VISIBLE, view.findViewById<View>(IdRes.tabIndicator0)!!.visibility)
        assertTrue(view.findViewById<View>(IdRes.refreshContainer)!!.hasOnClickListeners())
    }

    @Test
    fun aTapOnATabDrawsThatTabOnThatWidgetAndReportsIt() {
        server.answers["/widget/commercial"] = """{"code":0,"data":{"md5":"k1","infos":[
            {"mode":1,"launchButton":{"text":"Play"},"items":{"msgId":"m0","title":"Summer pass"}},
            {"mode":1,"launchButton":{"text":"Shop"},"items":{"msgId":"m1","title":"Gem sale","itemList":[{"itemDesc":"gems","itemNum":1}]}},{}]}}"""
        val first = shadowOf(manager).createWidget(MeemoCommercialWidget::class.java, R.layout.meemo_commercial_widget)
        val second = shadowOf(manager).createWidget(MeemoCommercialWidget::class.java, R.layout.meemo_commercial_widget)
        awaitWidgetView(manager, second) { it.text(IdRes.title) == "Summer pass" }
        awaitWidgetView(manager, first) { it.text(IdRes.title) == "Summer pass" }.findViewById<View>(IdRes.tabIcon1)!!.performClick()
        val view = awaitWidgetView(manager, first) { it.text(IdRes.title) == "Gem sale" }
        assertEquals(listOf("Gem sale", "Shop", "gems"), listOf(IdRes.title, IdRes.launchButtonText, IdRes.itemDesc0).map { view.text(it) })
        assertEquals(1, MMKVUtil.decodeInt("page_index"))
        val report = server.bodies("/qapm/report/send").map(::JSONObject).map { it.getJSONObject("param") }.single { it.optString("name") == "switch_tab" }
        assertEquals("1", JSONObject(report.getString("extra")).getString("tab_type"))
        // the tab fetches again; its redraw keeps the tabs' clicks
        server.bodies("/widget/commercial", 3)
        awaitWidgetView(manager, first) { false }.findViewById<View>(IdRes.tabIcon0)!!.performClick()
        assertEquals("Summer pass", awaitWidgetView(manager, first) { it.text(IdRes.title) == "Summer pass" }.text(IdRes.title))
    }

    @Test
    fun pkWidgetFetchesTheTypeItFollowsAndDrawsIt() {
        server.answers["/widget/pk"] = """{"code":0,"data":{"md5":"p1","pkInfo":{"pkRound":{"pkStatus":"PK_STATUS_IN_PROGRESS","round":3},
            "pkPopularity":[{"popularity":120,"player":{"nickname":"Ann"}},{"popularity":80,"player":{"nickname":"Bo"}}],"jump":"igamesdk://meemo/pk"}}}"""
        val id = shadowOf(manager).createWidget(MeemoPkWidget::class.java, R.layout.meemo_pk_widget)
        val view = awaitWidgetView(manager, id) { it.text(IdRes.leftNickname) == "Ann" }
        assertEquals("""{"pkWidgetType":"FOR_POPULARITY_PK","md5":""}""", server.bodies("/widget/pk").first())
        assertEquals("Ann", view.text(IdRes.leftNickname))
        assertEquals("Bo", view.text(IdRes.rightNickname))
        assertEquals("Round 3", view.text(IdRes.roundText))
        assertTrue(view.findViewById<View>(IdRes.inProgressLayout)!!.hasOnClickListeners())

        // the settings button opens PkConfigActivity; choosing the homestead PK fetches it
        view.findViewById<View>(IdRes.settingButton)!!.performClick()
        val settings = Robolectric.buildActivity(PkConfigActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        ((settings.window.decorView.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("""{"pkWidgetType":"FOR_HOMESTEAD_PK","md5":"p1"}""", server.bodies("/widget/pk", 2)[1])
    }

    @Test
    fun eachPkStateShowsOnlyItsOwnPartOverAnEarlierStateOrFresh() {
        val pk = """{"code":0,"data":{"md5":"%s","pkInfo":{"pkRound":{"pkStatus":"%s","round":3},"pkResultData":{"result":"PK_RESULT_WIN"},
            "pkPopularity":[{"popularity":120,"player":{"nickname":"Ann"}},{"popularity":80,"player":{"nickname":"Bo"}}]}}}"""
        fun View.parts() = listOf(IdRes.inProgressLayout, IdRes.prepareLayout, IdRes.matchLayout).map { findViewById<View>(it)!!.visibility }
        fun update(id: Int) = app.sendBroadcast(AppWidgetHelper.getRefreshIntent(app, WidgetCommonType.WidgetInternalType.TYPE_PK).putExtra("widgetId", id))
        server.answers["/widget/pk"] = pk.format("p1", "PK_STATUS_IN_PROGRESS")
        val id = shadowOf(manager).createWidget(MeemoPkWidget::class.java, R.layout.meemo_pk_widget)
        awaitWidgetView(manager, id) { it.text(IdRes.leftNickname) == "Ann" }

        // the same PK ends: its result replaces the in-progress part
        server.answers["/widget/pk"] = pk.format("p2", "PK_STATUS_DONE")
        update(id)
        val done = awaitWidgetView(manager, id) { it.findViewById<View>(IdRes.matchLayout)!!.visibility == View.VISIBLE }
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), done.parts())
        assertEquals(app.getString(StringRes.pkWin), done.text(IdRes.pkResultText))
        val fresh = shadowOf(manager).createWidget(MeemoPkWidget::class.java, R.layout.meemo_pk_widget)
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE),
            awaitWidgetView(manager, fresh) { it.findViewById<View>(IdRes.pkMatchEndContainer)!!.visibility == View.VISIBLE }.parts())

        // a homestead PK shows its match in the in-progress part only
        PkInfoReqService.savePKPlayerInfo(id, listOf(PK.PKWidgetType.FOR_HOMESTEAD_PK.name))
        update(id)
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE),
            awaitWidgetView(manager, id) { it.findViewById<View>(IdRes.matchLayout)!!.visibility == View.GONE }.parts())
    }

    @Test
    fun aMatchingPkWithAnEnabledRewardOpensTheGameFromItsShownMatchPart() {
        server.answers["/widget/pk"] = """{"code":0,"data":{"md5":"p1","pkInfo":{"pkRound":{"pkStatus":"PK_STATUS_MATCHING","round":3},
            "pkMatchData":{"rewardStatus":"PK_REWARD_STATUS_ENABLE"},"jump":"igamesdk://meemo/pk"}}}"""
        val id = shadowOf(manager).createWidget(MeemoPkWidget::class.java, R.layout.meemo_pk_widget)
        val view = awaitWidgetView(manager, id) { it.findViewById<View>(IdRes.inProgressLayout)!!.visibility == View.GONE }
        assertEquals(View.VISIBLE, view.findViewById<View>(IdRes.matchLayout)!!.visibility)
        assertTrue(view.findViewById<View>(IdRes.matchLayout)!!.hasOnClickListeners())
    }
}
