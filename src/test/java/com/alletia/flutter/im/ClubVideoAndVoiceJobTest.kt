package com.alletia.flutter.im

import android.media.MediaMetadataRetriever
import android.os.Looper
import flutter.voice.FlutterVoiceApiImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import video.compress.VideoCompressManager

@RunWith(RobolectricTestRunner::class)
class ClubVideoAndVoiceJobTest {
    // The manager keeps the first Application it was given; each test, and an earlier class, has its own.
    @Before
    @After
    fun forgetManager() = VideoCompressManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    @Test
    fun dartOnTheClubPageCompressesAVideo() {
        val page = Robolectric.buildActivity(SNSFlutterActivity::class.java).setup()
        val engine = page.get().flutterEngine
        val video = "video.compress.VideoCompressManager"
        val toDart = ArrayList<Pair<String, Any?>>()
        engine.dartExecutor.setDartMessageHandler(video) { call, _ -> toDart.add(call.method to call.arguments) }

        val clip = File(page.get().cacheDir, "clip.mp4").apply { writeBytes(ByteArray(2_000_000)) }
        ShadowStatFs.registerStats(page.get().cacheDir, 1000, 1000, 1000)
        val source = DataSource.toDataSource(clip.path)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "8000000")
        engine.callFromDart(video, "setConfig", mapOf(
            "policy" to """{"maxWH":1280,"frameRate":30,"dataRatePerPix":0.1,"fileSize":1,"minRate":0.2,
                "deviceRequire":{"minWH":720,"sdkVer":24,"cpu":[{"cpuNum":8,"cpuFreq":2000.0}]}}""",
            "deviceInfo" to """{"cpuNum":8,"maxFreq":2400000000,"sdkVer":35,"width":1080,"height":2400}"""))
        engine.callFromDart(video, "compressVideo", mapOf("taskId" to "v1", "srcPath" to clip.path))
        val end = System.currentTimeMillis() + 5000
        while (toDart.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // the policy and the device pass, so the video reaches the transcoder; Robolectric's MediaExtractor knows only
        // tracks added with ShadowMediaExtractor.addTrack, so it finds no video track in the clip
        val fail = (toDart.single().second as Map<*, *>)["data"] as Map<*, *>
        assertEquals(listOf("onFail", -100018, "v1"), listOf(toDart.single().first, fail["code"], fail["task_id"]))
    }

    @Test
    fun dartRecordsSpeechAgainAfterDestroyOnTheSamePage() {
        val page = Robolectric.buildActivity(SNSFlutterActivity::class.java).setup()
        val engine = page.get().flutterEngine
        val voice = "flutter.voice.FlutterVoiceApi"
        val toDart = ArrayList<Pair<String, Any?>>()
        engine.dartExecutor.setDartMessageHandler(voice) { call, _ -> toDart.add(call.method to call.arguments) }
        val login = mapOf("serverInfo" to "udp://127.0.0.1:10001", "appId" to "app", "appKey" to "key", "userId" to "u1")
        engine.callFromDart(voice, "init", login)
        engine.callFromDart(voice, "destroy")
        assertEquals(0, engine.callFromDart(voice, "init", login).value)
        // the message key arrives on a later poll
        assertEquals(-1, engine.callFromDart(voice, "startRecord", mapOf("transType" to 1, "langType" to 2)).value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(0, engine.callFromDart(voice, "startRecord", mapOf("transType" to 1, "langType" to 2)).value)
        engine.callFromDart(voice, "stopRecord")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // the voice stand-in has no speech service: code 1, no text
        val result = toDart.single()
        assertEquals("onResult", result.first)
        assertEquals(listOf(1, ""), (result.second as Map<*, *>).let { listOf(it["code"], it["srcText"]) })

        page.pause().stop().destroy()
        assertNull(FlutterVoiceApiImpl.getEngine())
    }
}
