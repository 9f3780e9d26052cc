package com.rallaria.pandora.srp;

import com.rallaria.pandora.srp.sdk.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the SDK reports about a recorded or generated video.
 */
public class VideoInfo {
    /** seconds */
    public double duration;
    /** bytes */
    public long size;
    /** cover image path */
    public String cover;
    public String md5;
    public int videoWidth;
    public int videoHeight;
    public String localVideoPath;
    public Timestamp[] originalTimeStamp;
    public Timestamp[] trueTimeStamp;
    public int type;

    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("duration", duration);
            obj.put("size", size);
            obj.put("cover", cover);
            obj.put("md5", md5);
            obj.put("videoWidth", videoWidth);
            obj.put("videoHeight", videoHeight);
            obj.put("localVideoPath", localVideoPath);
            obj.put("type", type);
            obj.put("originalTimeStamp", toJsonArray(originalTimeStamp));
            obj.put("trueTimeStamp", toJsonArray(trueTimeStamp));
        } catch (JSONException e) {
            // every value above is a plain value; nothing to report
        }
        return obj;
    }

    private static JSONArray toJsonArray(Timestamp[] stamps) throws JSONException {
        JSONArray array = new JSONArray();
        if (stamps != null) {
            for (Timestamp stamp : stamps) {
                array.put(stamp == null ? JSONObject.NULL : stamp.toJsonObject());
            }
        }
        return array;
    }
}
