package video.compress

import android.media.MediaMetadataRetriever
import channel.ChannelSender
import com.alletia.meemo.plugins.video_processer.compress.DeviceBaseInfo
import com.alletia.meemo.plugins.video_processer.compress.bean.VideoCompresserPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoCompressJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val fails = ArrayList<Int>()
    private val sent = ArrayList<Map<String, Any>>()
    private val listener = object : VideoCompressManager.CompressListener {
        override fun onFail(task_id: String, err_code: Int, msg: String, trackInfo: Map<String, String>) { fails.add(err_code) }
        override fun onSuccess(task_id: String, path: String, trackInfo: Map<String, String>) {}
    }
    private val policy = VideoCompresserPolicy().apply {
        maxWH = 1280; frameRate = 30; dataRatePerPix = 0.1; fileSize = 1; minRate = 0.2
        deviceRequire.minWH = 720; deviceRequire.sdkVer = 24
        deviceRequire.cpu = listOf(VideoCompresserPolicy.Cpu().apply { cpuNum = 8; cpuFreq = 2000.0 })
    }

    // The manager keeps the first Application it was given; each test, and an earlier class, has its own.
    @Before
    @After
    fun forgetManager() = VideoCompressManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    @Test
    fun compressChecksInputPolicyAndDeviceBeforeTranscoding() {
        val manager = VideoCompressManager.getInstance(app)
        manager.setConfig(VideoCompresserPolicy(), DeviceBaseInfo(), null)
        val earlierOutput = File(app.cacheDir, "compress_video/1.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(8)) }
        manager.compressVideo(null, "/x.mp4", listener)
        // each compression first clears the outputs of earlier ones
        assertFalse(earlierOutput.exists())
        manager.compressVideo("t1", File(app.cacheDir, "missing.mp4").path, listener)
        val video = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(2_000_000)) }
        manager.compressVideo("t1", video.path, listener)
        ShadowStatFs.registerStats(app.cacheDir, 1000, 1000, 1000)
        manager.compressVideo("t1", video.path, listener)
        assertEquals(listOf(-100001, -100017, -10012, -100002), fails)

        val source = DataSource.toDataSource(video.path)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "8000000")
        val slowPhone = DeviceBaseInfo().apply { cpuNum = 4; maxFreq = 1_800_000_000; sdkVer = 35; width = 1080; height = 2400 }
        manager.setConfig(policy, slowPhone, object : ChannelSender {
            override fun send(method: String, data: Map<String, Any>) { sent.add(mapOf(method to data["data"]!!)) }
        })
        manager.compressVideo("t2", video.path, listener)
        assertEquals(-100004, fails.last())
        assertEquals(mapOf("onFail" to mapOf("code" to -100004, "task_id" to "t2", "msg" to "path:${video.path}")), sent.single())
    }
}
