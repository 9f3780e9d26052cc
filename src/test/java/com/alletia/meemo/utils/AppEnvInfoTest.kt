package com.alletia.meemo.utils

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.alletia.meemo.utils.iswitch.BitSetSwitch
import com.alletia.meemo.utils.iswitch.SwitchBit
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.report.ReportUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.zip.CRC32

@RunWith(RobolectricTestRunner::class)
class AppEnvInfoTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = MMKVUtil.init(app)

    class PlainService : Service() {
        override fun onBind(intent: Intent?): IBinder? = null
    }

    @Test
    fun programStartSetsUpTheEnvironment() {
        assertEquals(app, AppEnvInfo.getContext())
        assertTrue(CoreNet.instance.isInit())
        assertEquals(CoreNet.Env.RELEASE, CoreNet.env)
        assertTrue(ReportUtil.inited)
        MMKVUtil.encodeInt("k", 3)
        assertEquals(3, MMKVUtil.decodeInt("k"))
    }

    @Test
    fun detectedCpuArchIsNotOverwrittenByTheReport() {
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        app.applicationInfo.nativeLibraryDir = "/data/app/pkg/lib/arm"
        AppEnvInfo.detectCpuArch(app)
        assertEquals("arm64", AppEnvInfo.getCpuArch())
        assertEquals("arm64-v8a", AppEnvInfo.getPreferredAbi())
    }

    @Test
    fun installFlagTellsFreshInstallFromReinstall() {
        assertTrue(GameReInstallLogic.isFirstInstall())
        assertFalse(GameReInstallLogic.isFirstInstall())
        assertEquals(AppEnvInfo.getVersionName(), GameReInstallLogic.getGameInstallFlag())

        MMKVUtil.encodeString("game_install_flag", "")
        MMKVUtil.encodeBool("req_cfg_first", true)
        assertFalse(GameReInstallLogic.isFirstInstall())
        assertEquals("-" + AppEnvInfo.getVersionName(), GameReInstallLogic.getGameInstallFlag())
    }

    @Test
    fun utilities() {
        val file = File(app.filesDir, "f.bin").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        assertEquals(CRC32().apply { update(byteArrayOf(1, 2, 3)) }.value, FileUtil2.getCrc32(file.path))
        assertEquals("5289df737df57326fcdd22597afb1fac", FileUtil2.getMd5(file))
        assertEquals("1.50", NumberFormatUtil.formatTwoDecimals(1.5))

        BitSetSwitch.UniversalBitSwitch.updateSwitches("5")
        assertTrue(BitSetSwitch.UniversalBitSwitch.isEnabled(SwitchBit.GET_ASSETS_INFO))
        assertFalse(BitSetSwitch.UniversalBitSwitch.isEnabled(SwitchBit.LAUNCH_SDK))
        assertEquals(5, BitSetSwitch.UniversalBitSwitch.getSwitchValue())

        assertFalse(SystemUtil.isMIUI())
        assertEquals(0, MMKVUtil.decodeInt("is_miui", -1))
        assertEquals(true, NetworkUtils.getNetworkInfoMap(app)["connected"])

        val service = Robolectric.buildService(PlainService::class.java).create().get()
        NotificationUtil.startForegroundNotification(service)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        WebViewWarmer.initWebViewIfSupported(app)
        assertTrue(ShadowLog.getLogsForTag("MeemoUtil").none { it.msg.startsWith("onCreate createWebView e=") })
    }
}
