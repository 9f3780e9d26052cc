/*
 * Mutable start/end pair for one time range, used in the timestamp arrays of VideoCutAudioInfo;
 * toJsonObject writes it under the keys "start" and "end", and the no-argument constructor sets
 * both to 0.
 */
package com.rallaria.pandora.srp.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class Timestamp {
    public long startTime;
    public long endTime;

    public Timestamp() {
        this(0, 0);
    }

    public Timestamp(long start, long end) {
        this.startTime = start;
        this.endTime = end;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("start", startTime);
        object.put("end", endTime);
        return object;
    }

    @Override
    public String toString() {
        return "Timestamp{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                '}';
    }
}
