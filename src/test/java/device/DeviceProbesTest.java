package device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceProbesTest {

    @Test
    public void probesAnswer() {
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(Activity.class.getName(), ActivityHelper.getCurrentClassName());
        assertFalse(CrashSightBridge.fetchDeviceId().isEmpty());
        assertEquals(Runtime.getRuntime().availableProcessors(), CpuFrequency.getCpuFrequencies().length);
        assertEquals("YWJj\n", StringUtils2.encodeBase64("abc"));
        assertTrue(StringUtils2.isBlank(" \t"));
        assertTrue(ProcessStartTime.getStartUpTime() >= 0);
    }
}
