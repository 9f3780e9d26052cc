package com.alletia.meemo.utils.report

import com.alletia.meemo.CommunityServer
import com.alletia.meemo.utils.UserMgr
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReportUtilTest {
    private val server = CommunityServer()

    @Before
    fun setUp() {
        server.start()
        UserMgr.instance.init("/home?openid=o9&region=sg&env=1")
    }

    @After
    fun tearDown() = server.shutdown()

    private fun tdmEvents(name: String) = ShadowLog.getLogsForTag("TDataMaster").map { it.msg }.filter { it.contains("name:$name ") }

    @Test
    fun eventGoesToTdmAndQapmWithBaseParams() {
        val done = CountDownLatch(1)
        var ok = false
        ReportUtil.reportEvent("ei", mapOf("name" to "tap", "from" to "widget"), callback = object : QAPMReport.ReportCallback {
            override fun onResult(success: Boolean, message: String?) {
                ok = success
                done.countDown()
            }
        })
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertTrue(ok)
        // the process's first request also carries the one-off CPU-arch reports; this event's body is the one named tap
        val body = server.bodies("/qapm/report/send").map(::JSONObject).single { it.getJSONObject("param").getString("name") == "tap" }
        assertEquals(22, body.getInt("scene"))
        assertEquals("widget", body.getJSONObject("param").getString("s_from"))
        assertEquals("o9", body.getJSONObject("param").getString("openid"))
        assertEquals("sg", body.getJSONObject("common").getString("region"))
        val tdm = tdmEvents("ei").single { it.contains("name=tap") }
        assertTrue(tdm, tdm.contains("src:15073") && tdm.contains("from=widget") && tdm.contains("openid=o9"))
    }

    @Test
    fun ignoredAndSampledOutEventsSkipTheirChannel() {
        server.applyConfig("""{"qapm_ignore_event":"noisy","tdm_sample_rate":"{\"noisy\":0}"}""")
        ReportUtil.reportEvent("ei", mapOf("name" to "noisy"))
        ReportUtil.reportEvent("pi", mapOf("name" to "kept"))
        assertEquals(23, JSONObject(server.bodies("/qapm/report/send").single()).getInt("scene"))
        assertEquals(0, ShadowLog.getLogsForTag("TDataMaster").count { it.msg.contains("noisy") })
    }
}
