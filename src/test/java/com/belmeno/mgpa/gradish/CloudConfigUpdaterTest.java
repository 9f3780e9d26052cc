package com.belmeno.mgpa.gradish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.belmeno.mgpa.toolkit.constant.KogKey;
import com.belmeno.mgpa.toolkit.constant.SceneID;
import com.belmeno.mgpa.toolkit.model.DataRecorder;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudConfigUpdaterTest {
    static final String CONFIG = "{\"switch\":{\"keepAlive\":true,\"thermalMonitor\":true,\"recordScreen\":true},"
            + "\"config\":{\"fgServiceTimeout\":7200000,\"dataForwardFilter\":[12],\"inputPrimaryKeyCode\":100}}";
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        CloudConfigDownloader.setServerUrl("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        CloudConfigDownloader.setServerUrl(null);
        // the shoulder-key remap is process-wide; later tests expect L1 again
        ConfigDispatcher.INSTANCE.applySwitchConfig(new JSONObject().put("inputPrimaryKeyCode", KeyEvent.KEYCODE_BUTTON_L1));
        server.shutdown();
    }

    @Test
    public void enteringTheMainSceneDownloadsAndAppliesTheCloudConfig() throws Exception {
        server.enqueue(new MockResponse().setBody(CONFIG));
        ConfigManager2 manager = ConfigManager2.getInstance();
        manager.configLocationPath = null;
        CloudConfigUpdater.lastAttemptTime = 0;
        CloudConfigUpdater.attemptCount = 0;

        CallbackDispatcher.getInstance().putValue(KogKey.SCENE.getKey(), SceneID.MAIN_UI.getSceneID());

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/cloud/config", request.getPath());
        for (int i = 0; i < 100 && manager.configLocationPath == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(manager.configLocationPath);
        assertTrue(new File(manager.configLocationPath).isFile());
        assertTrue(manager.switchConfig.keepAliveSwitch);
        assertTrue(manager.remoteConfig.screenRecordEnabled);
        assertEquals(7200000L, manager.cloudConfig.fgServiceConfig.getTimeoutMillis());
        assertTrue(manager.config.dataForwardFilter.containsKey(12));
        assertEquals(100, ConfigDispatcher.INSTANCE.getPrimaryRemapKeyCode());
        assertEquals(CONFIG, manager.cloudConfig.toString());
    }

    @Test
    public void aConfigThatIsNotJsonIsRejectedAndTheOldOneStays() {
        assertEquals(DownloadResult.VMP_SUCCESS, new ConfigParser().parse(CONFIG));
        assertEquals(DownloadResult.VMP_PARSE_ERROR, new ConfigParser().parse("<html>busy</html>"));
        assertTrue(DataRecorder.FeatureStatus.keepAlive);
        assertEquals(CONFIG, ConfigManager2.getInstance().cloudConfig.toString());
    }

    @Test
    public void afterFourFailedAttemptsNoMoreDownloadsWithoutAConfig() throws Exception {
        ConfigManager2.getInstance().configLocationPath = null;
        CloudConfigUpdater.lastAttemptTime = 0;
        CloudConfigUpdater.attemptCount = 4;
        new CloudConfigUpdater().onKeyValue(KogKey.SCENE.getKey(), SceneID.SCENE_LOAD.getSceneID());
        assertEquals(null, server.takeRequest(300, TimeUnit.MILLISECONDS));
        assertFalse(CloudConfigUpdater.attemptCount > 4);
    }
}
