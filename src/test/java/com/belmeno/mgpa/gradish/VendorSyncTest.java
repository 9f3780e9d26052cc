package com.belmeno.mgpa.gradish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmeno.mgpa.toolkit.constant.KogKey;
import com.belmeno.mgpa.toolkit.model.DataRecorder;
import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.xiaomi.boostersdk.GameBoosterManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class VendorSyncTest {
    private final BlockingQueue<String> gameCallbacks = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        GameBoosterManager.reset();
        ShadowBuild.setManufacturer("Xiaomi");
        new ConfigParser().load("{\"switch\":{\"sceneToVendor\":true,\"sceneTransform\":true,\"sceneType\":false,\"spa\":false},"
                + "\"config\":{\"vendorList\":[\"xiaomi\"],\"vendorConfig\":{\"thermalUpdateInterval\":0},"
                + "\"sceneTransformConfig\":{\"5\":\"50\"},\"gameDataFilter\":{\"4\":[\"60\"]}}}");
        CallbackDispatcher.getInstance().registerCallback(new CallbackDispatcher.GameCallback() {
            @Override
            public void onCallback(int key, String value) {
                gameCallbacks.add(key + ":" + value);
            }
        });
        VendorSync.init();
    }

    private JSONObject nextCallback(int key) throws Exception {
        String callback = gameCallbacks.poll(5, TimeUnit.SECONDS);
        assertTrue(callback, callback != null && callback.startsWith(key + ":"));
        return new JSONObject(callback.substring(callback.indexOf(':') + 1));
    }

    @Test
    public void gameDataReachesTheVendorAndVendorEventsReachTheGame() throws Exception {
        assertEquals(VendorBridgeType.XIAOMI, VendorSync.getBridgeType());
        CallbackDispatcher.getInstance().putValue(KogKey.SCENE.getKey(), "5");
        assertEquals("{\"3\":50}", GameBoosterManager.getGameInfo());

        GameBoosterManager.notifyThermalControl(3);
        JSONObject thermal = nextCallback(-70);
        assertEquals("3", thermal.getString("1"));
        assertEquals("2", thermal.getString("2"));
        assertEquals("2", thermal.getString("3"));
    }

    @Test
    public void blockedAndFilteredGameDataStaysOnThePhone() {
        String sent = GameBoosterManager.getGameInfo();
        CallbackDispatcher.getInstance().putValue(KogKey.OPEN_ID.getKey(), "user");
        CallbackDispatcher.getInstance().putValue(KogKey.FPS.getKey(), "60");
        assertEquals(sent, GameBoosterManager.getGameInfo());

        CallbackDispatcher.getInstance().putValue(KogKey.FPS.getKey(), "30");
        assertEquals("{\"4\":30}", GameBoosterManager.getGameInfo());
    }

    @Test
    public void vendorSwitchAndUnknownKeysReachTheGameAsJson() throws Exception {
        GameBoosterManager.notifySystem("9", "1");
        assertEquals("1", nextCallback(-71).getString("PreDownloadServiceSwitch"));

        GameBoosterManager.notifySystem("wifi_state", "on");
        assertEquals("on", nextCallback(-70).getString("wifi_state"));
    }

    @Test
    public void sspGameDataGoesThroughTheSspThread() throws Exception {
        setSsp(true);
        try {
            VendorSync.handleGameData(KogKey.FPS.getKey(), "45");
            for (int i = 0; i < 50 && !"{\"4\":45}".equals(GameBoosterManager.getGameInfo()); i++) {
                Thread.sleep(20);
            }
            assertEquals("{\"4\":45}", GameBoosterManager.getGameInfo());
        } finally {
            setSsp(false);
        }
    }

    private static void setSsp(boolean on) {
        DataRecorder.FeatureStatus.spa = on;
    }
}
