package com.belmeno.mgpa.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.belmeno.mgpa.vendor.utils.CosaCallbackBase;
import com.belmeno.mgpa.vendor.utils.CosaGameSdkService;
import com.belmeno.mgpa.vendor.utils.IOIfaceService;
import com.samsung.android.game.gamelibnew.GameServiceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import vendorphone.StandardGameService;

@RunWith(RobolectricTestRunner.class)
public class VendorBridgeManagerTest {

    /**
     * What the host hears from the chain.
     */
    static final class Recorder implements ServerConnectionListener {
        final List<VendorBridgeType> connected = new ArrayList<>();
        final AtomicInteger finished = new AtomicInteger();
        final List<String> phoneInfo = new ArrayList<>();

        @Override
        public void onConnectSuccess(VendorBridgeType type) {
            connected.add(type);
        }

        @Override
        public void onConnectFinished() {
            finished.incrementAndGet();
        }

        @Override
        public void onConnectFail() {
        }

        @Override
        public void onConnectionBroken() {
        }

        @Override
        public void onUpdatePhoneInfo(VendorKey key, String value) {
            phoneInfo.add(key + "=" + value);
        }

        @Override
        public void onUpdatePhoneInfo(String key, String value) {
            phoneInfo.add(key + "=" + value);
        }
    }

    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        VendorBridgeManager.setProxyUtils(null, new IVendorBridge.OSTool() {
            @Override
            public String getBrand() {
                return android.os.Build.BRAND;
            }

            @Override
            public String getManufacturer() {
                return android.os.Build.MANUFACTURER;
            }
        });
    }

    @After
    public void tearDown() {
        // Robolectric keeps its system services from test to test.
        Map<?, ?> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
        services.remove("oiface");
    }

    private void check(VendorBridgeType... types) {
        VendorBridgeManager.checkAvailableVendorBridge(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList(types)), recorder);
        VendorPhone.idle();
    }

    @Test
    public void oppoBridgesWithoutTheirServicesHandOnToTheStandardBinder() throws Exception {
        ShadowBuild.setManufacturer("OPPO");
        StandardGameService service = new StandardGameService(0, "strategy-1");
        VendorPhone.installStandardService(service);

        check(VendorBridgeType.OPPO_COSA, VendorBridgeType.OPPO, VendorBridgeType.STANDARD_BINDER_V2);

        assertEquals(Arrays.asList(VendorBridgeType.STANDARD_BINDER_V2), recorder.connected);
        assertEquals(VendorBridgeType.STANDARD_BINDER_V2, VendorBridgeManager.getAvailableVendorBridgeType());
        assertTrue(recorder.phoneInfo.contains("STRATEGY_SUPPORT=strategy-1"));
        service.notifyGame("thermal", "2");
        assertTrue(recorder.phoneInfo.contains("TEMPERATURE_LEVEL=2"));
        // The bind timeout fires after the bind callback; the walk still ends once.
        Thread.sleep(1300);
        VendorPhone.idle();
        assertEquals(1, recorder.finished.get());
        assertEquals(Arrays.asList("{\"18\":\"0\"}"), service.getGameInfo());
    }

    @Test
    public void unsupportedStandardServiceEndsTheWalkWithNoBridge() {
        VendorPhone.installStandardService(new StandardGameService(-1, null));

        check(VendorBridgeType.STANDARD_BINDER_V2);

        assertTrue(recorder.connected.isEmpty());
        assertEquals(1, recorder.finished.get());
        assertEquals(VendorBridgeType.NONE, VendorBridgeManager.getAvailableVendorBridgeType());
    }

    @Test
    public void v1AndTgpaBindersConnectToTheStandardService() {
        StandardGameService service = new StandardGameService(0, "s");
        VendorPhone.installStandardService(service);

        check(VendorBridgeType.STANDARD_BINDER_V1);
        VendorBridgeManager.updateGameInfo(GameKey.FPS.getKey(), "60");
        check(VendorBridgeType.TGPABINDER_INTERNATIONAL);
        VendorBridgeManager.updateGameInfo(GameKey.FPS.getKey(), "30");

        assertEquals(Arrays.asList(VendorBridgeType.STANDARD_BINDER_V1, VendorBridgeType.TGPABINDER_INTERNATIONAL),
                recorder.connected);
        assertTrue(service.getGameInfo().contains("{\"4\":\"60\"}"));
        assertTrue(service.getGameInfo().contains("{\"4\":\"30\"}"));
    }

    @Test
    public void cosaBridgeConnectsAndTurnsServiceEventsIntoPhoneInfo() {
        ShadowBuild.setManufacturer("OPPO");
        final List<String> updates = new ArrayList<>();
        final CosaCallbackBase[] registered = new CosaCallbackBase[1];
        CosaGameSdkService.AudioApi cosa = new CosaGameSdkService.AudioApi() {
            public String getVersion() { return "5.0"; }
            public String getCurrentPackage() { return "com.brataza.cad"; }
            public String getSystemData(String value) { return null; }
            public void updateGameInfo(String value) { updates.add(value); }
            public void refreshCallback() { }
            public boolean registerCallback(CosaCallbackBase callback) { registered[0] = callback; return true; }
        };
        VendorPhone.bindable(new Intent().setComponent(
                new ComponentName("com.oplus.cosa", "com.oplus.cosa.gamemanagersdk.CosaGameSdkService")), cosa);

        check(VendorBridgeType.OPPO_COSA);
        registered[0].systemCallBack("cpuLevel", "2");
        VendorBridgeManager.updateGameInfo(GameKey.SCENE.getKey(), "7");

        assertEquals(Arrays.asList(VendorBridgeType.OPPO_COSA), recorder.connected);
        assertTrue(recorder.phoneInfo.contains("STRATEGY_SUPPORT=com.brataza.cad"));
        assertTrue(recorder.phoneInfo.contains("TEMPERATURE_LEVEL=2"));
        assertTrue(updates.contains("{\"3\":\"7\"}"));
    }

    @Test
    public void oifaceBridgeFindsTheSystemService() throws Exception {
        ShadowBuild.setManufacturer("realme");
        final List<String> updates = new ArrayList<>();
        final CosaCallbackBase[] registered = new CosaCallbackBase[1];
        IOIfaceService.Stub oiface = new IOIfaceService.Stub() {
            public void registerCallback(CosaCallbackBase callback) { registered[0] = callback; }
            public String checkCurrentPackage() { return "com.brataza.cad"; }
            public String getVersion() { return "2"; }
            public String getSystemData(String value) { return null; }
            public void updateGameInfo(String value) { updates.add(value); }
        };
        // Robolectric wraps a system service in its own binder; the phone's is the stub itself.
        ShadowServiceManager.addBinderService("oiface", IOIfaceService.class, oiface);
        Map<?, ?> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
        ReflectionHelpers.setField(services.get("oiface"), "cachedBinder", oiface);

        check(VendorBridgeType.OPPO);
        registered[0].systemCallBack("4", "1");
        VendorBridgeManager.updateGameInfo(GameKey.SCENE.getKey(), "7");

        assertEquals(Arrays.asList(VendorBridgeType.OPPO), recorder.connected);
        assertTrue(recorder.phoneInfo.contains("STRATEGY_SUPPORT=1"));
        assertTrue(updates.contains("{\"3\":7}"));
    }

    @Test
    public void samsungBridgeConnectsOnASamsungPhoneOnly() {
        GameServiceHelper.reset();
        check(VendorBridgeType.SAMSUNG_INTERNATIONAL);
        assertTrue(recorder.connected.isEmpty());

        ShadowBuild.setManufacturer("samsung");
        check(VendorBridgeType.SAMSUNG_INTERNATIONAL);
        GameServiceHelper.notifySystem(1);
        VendorBridgeManager.updateGameInfo(GameKey.FPS.getKey(), "60");

        assertEquals(Arrays.asList(VendorBridgeType.SAMSUNG_INTERNATIONAL), recorder.connected);
        assertTrue(recorder.phoneInfo.contains("TEMPERATURE_LEVEL=1"));
        assertEquals(2, recorder.finished.get());
    }
}
