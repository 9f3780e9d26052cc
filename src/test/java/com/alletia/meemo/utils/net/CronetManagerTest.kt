package com.alletia.meemo.utils.net

import com.alletia.meemo.utils.MMKVUtil
import org.chromium.net.CronetEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CronetManagerTest {
    @Test
    fun withoutPlayServicesTheJavaFallbackEngineIsBuilt() {
        val app = RuntimeEnvironment.getApplication()
        MMKVUtil.init(app)
        MMKVUtil.encodeBool("proto_quic", true)
        MMKVUtil.encodeBool("fallback_cronet", true)
        var engine: CronetEngine? = null
        var type: CoreNet.CronetType? = null
        CronetManager.initialize(app, CronetCallback { e, t, _ -> engine = e; type = t })
        repeat(100) {
            ShadowLooper.idleMainLooper()
            if (type != null) return@repeat
            Thread.sleep(30)
        }
        assertEquals(CoreNet.CronetType.FALLBACK, type)
        assertTrue(engine!!.versionString.contains("java"))
    }
}
