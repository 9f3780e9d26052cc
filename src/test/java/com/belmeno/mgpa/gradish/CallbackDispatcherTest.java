package com.belmeno.mgpa.gradish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.belmeno.mgpa.report.Reporter;
import com.belmeno.mgpa.report.entity.EventReportConfig;
import com.belmeno.mgpa.report.impl.mgpa.MGPAReporter;
import com.belmeno.mgpa.toolkit.constant.KogKey;
import com.belmeno.mgpa.toolkit.constant.SceneID;
import com.belmeno.mgpa.toolkit.model.DataRecorder;
import com.belmeno.tgpatask.transceivertool.util.AESUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbackDispatcherTest {
    private final CallbackDispatcher dispatcher = CallbackDispatcher.getInstance();

    @Test
    public void fpsSamplesOfAMatchAreReportedInBatchesWhenTheSceneEnds() throws Exception {
        MockWebServer server = new MockWebServer();
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setBody("{\"ret\":0}"));
        }
        server.start();
        Reporter.init("http://127.0.0.1:" + server.getPort(), true, "none");
        Reporter.setReportEventConfig(new EventReportConfig(new JSONObject("{\"allowed_report_keys\":[\"vmp_fps\"]}")));

        dispatcher.putValue(KogKey.SCENE.getKey(), SceneID.PLAYING.getSceneID());
        for (int i = 0; i < 25; i++) {
            dispatcher.putFloats(KogKey.FPS.getKey(), new float[]{60f, 58f});
        }
        dispatcher.putValue(KogKey.SCENE.getKey(), "5");
        // the next match's samples start their own batches
        dispatcher.putValue(KogKey.SCENE.getKey(), SceneID.PLAYING.getSceneID());
        for (int i = 0; i < 12; i++) {
            dispatcher.putFloats(KogKey.FPS.getKey(), new float[]{30f, 30f});
        }
        dispatcher.putValue(KogKey.SCENE.getKey(), "5");

        Field key = MGPAReporter.class.getDeclaredField("sAESKey");
        key.setAccessible(true);
        List<String> batches = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            assertNotNull(request);
            assertEquals("/stat/log_report", request.getPath());
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            assertEquals("vmp_fps", body.getString("event_name"));
            JSONObject data = new JSONObject(AESUtil.decryptFromBase64(body.getString("encrypted_data"), (String) key.get(null)));
            batches.add(data.getString("start_frame") + " " + data.getString("fps").replaceAll("\\|.*", ""));
        }
        // each batch is labelled with the frame count of its first sample
        assertEquals(Arrays.asList("1 60.00_58.00", "13 60.00_58.00", "1 30.00_30.00"), batches);
        server.shutdown();
    }

    @Test
    public void gameValuesKeepTheirReportHistories() {
        dispatcher.putValue(KogKey.USERS_COUNT.getKey(), "1");
        dispatcher.putValue(KogKey.RECORDING.getKey(), "0");
        DataRecorder.resetDataInMap(KogKey.USERS_COUNT.getKeyStr());
        DataRecorder.resetDataInMap(KogKey.FRAME_MISS.getKeyStr());
        DataRecorder.resetDataInMap(KogKey.RECORDING.getKeyStr());
        dispatcher.putValue(KogKey.USERS_COUNT.getKey(), "3");
        dispatcher.putValue(KogKey.FRAME_MISS.getKey(), "30");
        dispatcher.putValue(KogKey.FRAME_MISS.getKey(), "45");
        dispatcher.putValue(KogKey.ROLE_STATUS.getKey(), "2");
        dispatcher.putValue(KogKey.RECORDING.getKey(), "1");
        dispatcher.putValue(42, "x");
        HashMap<Object, String> map = new HashMap<>();
        map.put(KogKey.SCENE.getKey(), SceneID.PLAYING.getSceneID());
        dispatcher.updateGameDataMap(map);

        assertEquals("3_1", DataRecorder.mRecordDataMap.get(KogKey.USERS_COUNT.getKeyStr()));
        assertEquals("30_45", DataRecorder.mRecordDataMap.get(KogKey.FRAME_MISS.getKeyStr()));
        assertEquals("0_1", DataRecorder.mRecordDataMap.get(KogKey.RECORDING.getKeyStr()));
        assertEquals("x", DataRecorder.mRecordDataMap.get("42"));
        assertEquals(SceneID.PLAYING.getSceneID(), DataRecorder.getCurrentSceneId());
        assertEquals("playing", DataRecorder.getMatchState());
    }

    @Test
    public void newThreadRulesAreStoredAndTheGameHearsCallbacks() {
        dispatcher.putValue(KogKey.THREAD_MATCH_RULES.getKey(), "^Render");
        assertEquals("^Render", DataRecorder.getThreadMatchRules());

        final StringBuilder heard = new StringBuilder();
        dispatcher.registerCallback(new CallbackDispatcher.GameCallback() {
            @Override
            public void onCallback(int key, String value) {
                heard.append(key).append(':').append(value);
            }
        });
        dispatcher.notifyCallback(-75, "40");
        assertEquals("-75:40", heard.toString());
        dispatcher.registerCallback(null);
    }
}
