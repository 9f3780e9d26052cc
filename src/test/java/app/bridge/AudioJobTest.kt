package app.bridge

import android.Manifest
import android.content.pm.PackageManager
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.flutter.im.callFromDart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioJobTest {
    @Test
    fun recordingWaitsForThePermissionThenRecordsIntoTheAudioFolder() {
        val club = Robolectric.buildActivity(SNSFlutterActivity::class.java).setup().get()
        val engine = club.flutterEngine
        assertEquals(false, engine.callFromDart("app.bridge.api.AudioApi", "startRecording", "42").value)
        val asked = shadowOf(club).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))

        shadowOf(club.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        club.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        val path = engine.callFromDart("app.bridge.api.AudioApi", "stopRecording").value as String
        assertTrue(path, path.startsWith(club.getExternalFilesDir("")!!.path + "/audio/") && path.endsWith("_42.amr"))
        assertEquals(0L, engine.callFromDart("app.bridge.api.AudioApi", "playAudio", "/no/such.amr").value)
    }
}
