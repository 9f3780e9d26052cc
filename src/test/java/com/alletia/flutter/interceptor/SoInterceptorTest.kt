package com.alletia.flutter.interceptor

import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.os.SystemClock
import com.alletia.flutter.MeemoSDK
import com.alletia.flutter.const_.SoConst
import com.alletia.flutter.im.FlutterConfig
import com.alletia.meemo.CommunityServer
import com.alletia.meemo.utils.AppEnvInfo
import com.alletia.meemo.utils.InstallStateUtil
import com.alletia.meemo.utils.ObbFileUtil
import dalvik.system.PathClassLoader
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class SoInterceptorTest {
    private lateinit var app: Application
    private lateinit var apk: File
    private val server = CommunityServer()
    private val files = mapOf("libapp.so" to "app-code".toByteArray(), "libflutter.so" to "engine".toByteArray())

    private fun zip(entries: Map<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z -> entries.forEach { (name, bytes) -> z.putNextEntry(ZipEntry(name)); z.write(bytes); z.closeEntry() } }
        return out.toByteArray()
    }

    private fun reported(name: String, count: Int = 1): List<JSONObject> {
        repeat(60) { if (found(name).size >= count) return found(name); Thread.sleep(50) }
        return found(name)
    }

    private fun found(name: String): List<JSONObject> = server.requests.filter { it.first == "/qapm/report/send" }
        .map { JSONObject(it.second).getJSONObject("param") }.filter { it.optString("name") == name }

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        server.start()
        FlutterConfig.ENABLE_SLICE_MODE = true
        val version = AppEnvInfo.getVersionName().substringBefore("-")
        files.forEach { (name, bytes) ->
            SoConst.MAP_LEN_SO["${name}_${version}_len"] = bytes.size.toLong()
            SoConst.MAP_CRC_SO["${name}_${version}_crc"] = CRC32().apply { update(bytes) }.value.toString()
        }
        val sos = "ShadowTrackerExtra/Content/libs/${AppEnvInfo.getPreferredAbi()}/sos.zip"
        // an APK whose bundled OBB carries the .so archive
        apk = File(app.cacheDir, "game.apk").apply { writeBytes(zip(mapOf("assets/main.obb.png" to zip(mapOf(sos to zip(files)))))) }
    }

    @After
    fun tearDown() {
        FlutterConfig.ENABLE_SLICE_MODE = false
        SoConst.MAP_LEN_SO.clear()
        SoConst.MAP_CRC_SO.clear()
        server.shutdown()
    }

    @Test
    fun withoutAnObbDirTheObbIsFoundInTheBackupStore() {
        val noObbDir = object : ContextWrapper(app) { override fun getObbDir(): File? = null }
        val name = "main.${AppEnvInfo.getVersionCodeFromPackage(app)}.${app.packageName}.obb"
        val obb = File(app.filesDir, "obbstore/$name").apply { parentFile!!.mkdirs(); writeText("obb") }
        assertEquals(obb.absolutePath, ObbFileUtil.getObbFilePath(noObbDir))
    }

    @Test
    fun launchExtractsTheSoFilesChecksThemAndStopsAtTheNativeBoundary() {
        val gate = SoInterceptor(app)
        assertFalse(gate.shouldIntercept(Intent("widget_push")))
        assertTrue(gate.shouldIntercept(Intent("launch_club")))
        assertFalse(File(ObbFileUtil.getSoDir(app), "libapp.so").exists())

        ObbFileUtil.decompressSoFromApk(app, ZipFile(apk), SoConst.SLICE_SO_LIST.map { it.name })
        // verified, but this JVM's class loader takes no native library dir, so the launch is held back
        assertTrue(gate.shouldIntercept(Intent("launch_club")))
        files.forEach { (name, bytes) -> assertTrue(File(ObbFileUtil.getSoDir(app), name).readBytes().contentEquals(bytes)) }
        assertTrue(reported("slice_so_check_failed").all { it.getString("scence") == "exist" })
        // the launch checks before and after extracting, and each check reports its failed injection
        assertEquals(2, reported("check_flutter_avail_failed", 2).size)
        assertEquals("-1", reported("check_launch").last().getString("code"))

        // a file that no longer matches its CRC is reported as such
        File(ObbFileUtil.getSoDir(app), "libflutter.so").writeBytes("tampered".toByteArray())
        SoConst.MAP_LEN_SO.keys.filter { it.startsWith("libflutter") }.forEach { SoConst.MAP_LEN_SO[it] = 8L }
        assertFalse(SoInterceptor(app).canLaunch("launch_club"))
        val crcFailed = { found("slice_so_check_failed").filter { it.getString("scence") == "crc" } }
        repeat(100) { if (crcFailed().isNotEmpty()) return@repeat; Thread.sleep(50) }
        assertEquals("libflutter.so", crcFailed().single().getString("id"))
    }

    @Test
    fun verifiedSoFilesAreInjectedAlsoAfterTodaysInstallReport() {
        server.applyConfig("""{"restrict_install_so_report":"1"}""")
        ObbFileUtil.decompressSoFromApk(app, ZipFile(apk), SoConst.SLICE_SO_LIST.map { it.name })
        // an earlier start of the app sent today's report (the device clock shows today)
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        InstallStateUtil.markReported("install_so_finish")
        // a host whose class loader takes native library dirs, as Android's does
        val host = object : ContextWrapper(app) {
            val loader = PathClassLoader("", app.classLoader)
            override fun getClassLoader() = loader
        }
        assertFalse(SoInterceptor(host).shouldIntercept(Intent("launch_club")))
        assertTrue(host.loader.toString().contains(ObbFileUtil.getSoDir(app).path))
    }

    @Test
    fun clubOpensOnlyThroughTheGate() {
        MeemoSDK.launchClub(app, "/home?openid=o1")
        assertNull(shadowOf(app).nextStartedActivity)
        FlutterConfig.ENABLE_SLICE_MODE = false
        MeemoSDK.handleCmd(app, Intent("launch_club").putExtra("init_router", "/home?openid=o1"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals("com.alletia.flutter.im.SNSFlutterActivity", started.component!!.className)
        assertEquals("/home?openid=o1", started.dataString)
        // the game's command passes the gate once (a pass asks canLaunch before and after extracting)
        assertEquals(2, ShadowLog.getLogsForTag("SMInterceptor").count { it.msg == "not use dynamic so and no need check" })
    }
}
