package com.belmeno.mgpa.superframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmeno.mgpa.gradish.ConfigParser;
import com.belmeno.mgpa.gradish.VendorSync;
import com.belmeno.mgpa.superframe.service.VendorAbilityService;
import com.belmeno.mgpa.vendor.VendorPhone;
import com.xiaomi.boostersdk.GameBoosterManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import vendorphone.StandardGameService;

@RunWith(RobolectricTestRunner.class)
public class VendorAbilityManagerTest {
    private final List<String> events = new ArrayList<>();

    private final VendorAbilityListener listener = new VendorAbilityListener() {
        @Override
        public void switchStateChange(VendorAbilityType type, int state, String msg) {
            events.add("switch " + type + "=" + state);
        }

        @Override
        public void isSupported(VendorAbilityType type, int state, String msg) {
            events.add("support " + type + "=" + state);
        }
    };

    private static void loadVendorList(String vendor) {
        new ConfigParser().parse("{\"config\":{\"vendorList\":[\"" + vendor + "\"]}}");
    }

    @Test
    public void abilitiesAreSetAndReadThroughTheVendor() throws Exception {
        VendorPhone.installStandardService(new StandardGameService(0, "s"));
        loadVendorList("standard_binder_v2");
        VendorSync.init();
        VendorPhone.idle();
        // What registerCallback does after its native Initialize, which has no library here.
        VendorAbilityService.INSTANCE.init(listener);
        VendorAbilityManager manager = new VendorAbilityManager();

        assertEquals(SupportState.SUPPORTED.getState(), manager.isSupported(VendorAbilityType.VendorSuperResolution));
        assertEquals(SwitchState.OFF.getState(), manager.getAbilityState(VendorAbilityType.VendorFrameInterpolation));
        assertEquals(SuperFrameErrorCode.SUCCESS.getCode(),
                manager.setAbilityState(VendorAbilityType.VendorFrameInterpolation, SwitchState.ON));
        assertEquals(SwitchState.ON.getState(), manager.getAbilityState(VendorAbilityType.VendorFrameInterpolation));
        assertTrue(events.contains("switch VendorFrameInterpolation=1"));
        assertEquals(SuperFrameErrorCode.VENDOR_ABILITY_UNKNOWN.getCode(), manager.getAbilityState(99));
    }

    @Test
    public void vendorEventsReachTheListeners() throws Exception {
        GameBoosterManager.reset();
        ShadowBuild.setManufacturer("Xiaomi");
        GameBoosterManager.shareGameData(10, "{\"isSupport\":\"true\"}");
        GameBoosterManager.shareGameData(11, "{\"isSupport\":\"false\"}");
        loadVendorList("xiaomi");
        VendorSync.init();
        VendorAbilityService.INSTANCE.init(listener);
        assertTrue(events.contains("support VendorFrameInterpolation=1"));
        assertTrue(events.contains("support VendorSuperResolution=0"));
        // registering again replaces the earlier registration
        VendorAbilityService.INSTANCE.init(listener);

        GameBoosterManager.notifySystem("11", "{\"11\":{\"switchState\":\"true\"}}");

        assertEquals(1, Collections.frequency(events, "switch VendorSuperResolution=1"));
    }
}
