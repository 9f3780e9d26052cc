package flutter.voice

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceJobTest {
    @Test
    fun recordStartsOnceTheKeyArrivesAndTheResultReachesTheCallback() {
        val voice = FlutterVoiceApiImpl()
        val results = ArrayList<Int>()
        val cb = object : RstsCallback {
            override fun onResult(code: Int, srcText: String, targetText: String, duration: Int) { results.add(code) }
        }
        assertEquals(0, voice.init(RuntimeEnvironment.getApplication(), "udp://127.0.0.1:10001", null, "app", "key", "u1"))
        assertEquals(-1, voice.startRecord(1, 2, cb))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(0, voice.startRecord(1, 2, cb))
        voice.stopRecord()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(listOf(1), results)

        // a paused screen gets no result
        val screen = Robolectric.buildActivity(android.app.Activity::class.java).setup()
        voice.startRecord(1, 2, cb)
        screen.pause()
        voice.stopRecord()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(listOf(1), results)

        // destroy drops the engine and stops the polling a resumed screen restarted
        screen.resume()
        voice.destroy()
        assertNull(FlutterVoiceApiImpl.getEngine())
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }
}
