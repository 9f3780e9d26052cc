package com.belmeno.mgpa.gradish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;
import android.os.Vibrator;

import com.belmeno.mgpa.function.BiLinkHelper;
import com.belmeno.mgpa.toolkit.constant.CallbackKey;
import com.belmeno.mgpa.toolkit.model.DataRecorder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceFeaturesTest {
    @Test
    public void aHapticPatternPlaysOnTheVibratorLoopedWithItsInterval() {
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        shadowOf(vibrator).setHasVibrator(true);
        DataRecorder.FeatureStatus.commonHaptic = false;
        DataRecorder.FeatureStatus.useNoneRichTap = true;
        HapticManager.getInstance().initPlayers();

        HapticManager.getInstance().playPattern("{\"loop\":2,\"interval\":100,\"json\":\"{\\\"Pattern\\\":["
                + "{\\\"Event\\\":{\\\"Type\\\":\\\"continuous\\\",\\\"RelativeTime\\\":0,\\\"Duration\\\":100,\\\"Parameters\\\":{\\\"Intensity\\\":50}}},"
                + "{\\\"Event\\\":{\\\"Type\\\":\\\"transient\\\",\\\"RelativeTime\\\":150}}]}\"}");

        assertArrayEquals(new long[]{0, 100, 50, 20, 100, 0, 100, 50, 20}, shadowOf(vibrator).getPattern());
        assertEquals(1, HapticManager.getInstance().getPlayingState());
    }

    @Test
    public void aHotPhoneIsToldToTheGameOncePerLevel() {
        new ConfigParser().parse("{\"switch\":{\"thermalMonitor\":true}}");
        final List<String> heard = new ArrayList<>();
        CallbackDispatcher.getInstance().registerCallback(new CallbackDispatcher.GameCallback() {
            @Override
            public void onCallback(int key, String value) {
                heard.add(key + ":" + value);
            }
        });
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        ThermalMonitor.startThermalMonitor();

        shadowOf(power).setCurrentThermalStatus(0);
        shadowOf(power).setCurrentThermalStatus(4);
        shadowOf(power).setCurrentThermalStatus(3);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(heard.toString(), 1, heard.size());
        assertEquals(CallbackKey.VENDOR.getKey() + ":{\"2\":\"1\",\"3\":\"2\",\"1\":\"4\"}", heard.get(0));
        CallbackDispatcher.getInstance().registerCallback(null);
    }

    @Test
    public void biLinkSettingsComeFromTheCloudConfig() throws Exception {
        new ConfigParser().parse("{\"switch\":{\"bilink\":true},\"config\":{\"bilinkConfig\":{\"wifip2p_uid_prop\":\"net.wifi.test.uid\"}}}");
        assertTrue(BiLinkHelper.isFuncOpen());
        assertEquals("net.wifi.test.uid", BiLinkHelper.INSTANCE.getWifip2pUsingProp());
        assertEquals(false, WirelessDisplayDetector.INSTANCE.checkWirelessByVendor());
    }
}
