package com.rallaria.pandora.srp;

import com.rallaria.pandora.srp.sdk.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One clip request of clipVideo / generateMomentsVideo, e.g.
 * {"srcVideo":"/x.mp4","destVideo":"","cover":true,"speed":1,"bgmFilePath":"","tss":[{"start":0,"end":5000}]}.
 * srcVideo defaults to the current recording.
 */
public class VideoEditInfo {
    public int eventID;
    public String srcVideo;
    public String destVideo = "";
    public boolean cover;
    public float speed = 1.0f;
    public String bgmFilePath;
    public Timestamp[] tss = new Timestamp[0];

    public VideoEditInfo(int eventID, String tmpVideoPath) {
        this.eventID = eventID;
        this.srcVideo = tmpVideoPath;
    }

    public void fromJson(JSONObject json) throws JSONException {
        srcVideo = json.optString("srcVideo", srcVideo);
        destVideo = json.optString("destVideo", destVideo);
        cover = json.optBoolean("cover", cover);
        speed = (float) json.optDouble("speed", speed);
        bgmFilePath = json.optString("bgmFilePath", bgmFilePath);
        JSONArray array = json.getJSONArray("tss");
        tss = new Timestamp[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONObject stamp = array.getJSONObject(i);
            tss[i] = new Timestamp(stamp.getLong("start"), stamp.getLong("end"));
        }
    }
}
