package com.belmeno.mgpa.gradish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmeno.mgpa.reflectinterface.ITransceiverCallback;
import com.belmeno.mgpa.toolkit.constant.CallbackKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    @Test
    public void aStartIsRelayedToTheRecorderAndItsResultBackToTheGame() throws Exception {
        new ConfigParser().parse("{\"switch\":{\"recordScreen\":true}}");
        final List<JSONObject> toGame = new ArrayList<>();
        CallbackDispatcher.getInstance().registerCallback(new CallbackDispatcher.GameCallback() {
            @Override
            public void onCallback(int key, String value) {
                assertEquals(CallbackKey.RECODE_SCREEN_JSON.getKey(), key);
                try {
                    toGame.add(new JSONObject(value).getJSONObject("localTaskApi"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        String start = "{\"cmd\":\"screenrecord\",\"param\":{\"action\":\"start\"}}";
        assertTrue(ScreenRecordHandler.isScreenRecordCommand(start));

        ScreenRecordHandler.handleCommand(start);
        ScreenRecordHandler.handleCommand("{\"cmd\":\"screenrecord\",\"param\":{\"action\":\"PandoraToTGPA\","
                + "\"content\":\"{\\\"type\\\":\\\"PandoraStartRecorderResult\\\",\\\"content\\\":\\\"0\\\"}\"}}");
        ScreenRecordHandler.handleCommand("{\"cmd\":\"screenrecord\",\"param\":{\"action\":\"isRecording\"}}");

        assertEquals(3, toGame.size());
        JSONObject toRecorder = toGame.get(0).getJSONObject("param");
        assertEquals("TGPAToPandora", toRecorder.getString("action"));
        assertEquals("TGPAStartRecorder", new JSONObject(toRecorder.getString("content")).getString("type"));
        assertEquals("start screen record success.", toGame.get(1).getString("msg"));
        assertTrue(toGame.get(2).getJSONObject("param").getBoolean("isRecording"));
        CallbackDispatcher.getInstance().registerCallback(null);
    }

    @Test
    public void theNetworkDiagnosisLibraryAnswersTheGameThroughTheProxiedCallback() throws Exception {
        final List<String> answers = new ArrayList<>();
        TransceiverTool.getInstance().callLocalTaskApiWithCallback("not a task", new ITransceiverCallback() {
            @Override
            public int notifySystemInfo(String content) {
                answers.add(content);
                return 0;
            }
        });

        assertEquals(List.of("{\"localTaskApi\":\"{\\\"code\\\":101,\\\"msg\\\":\\\"parse local task data to json error!\\\","
                + "\\\"param\\\":\\\"not a task\\\",\\\"cmd\\\":\\\"UNKNOWN\\\",\\\"type\\\":\\\"UNKNOWN\\\",\\\"data\\\":{}}\"}"), answers);
    }
}
