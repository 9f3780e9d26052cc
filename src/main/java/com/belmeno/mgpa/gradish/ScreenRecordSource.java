package com.belmeno.mgpa.gradish;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signals that ScreenRecordHandler passes through the game to the screen recorder: the
 * recorder starts on "TGPAStartRecorder" and stops on "TGPAStopRecorder", and answers with
 * "PandoraStartRecorderResult" / "PandoraStopRecorderResult".
 */
public class ScreenRecordSource {
    public String getStartContent() throws JSONException {
        return new JSONObject().put("type", "TGPAStartRecorder").toString();
    }

    public String getEndContent() throws JSONException {
        return new JSONObject().put("type", "TGPAStopRecorder").toString();
    }
}
