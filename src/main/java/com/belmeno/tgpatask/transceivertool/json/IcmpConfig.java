/*
 * Holds ICMP probe settings with defaults: timeout, packet count, gap between packets and probe
 * frequency. parseJson overrides them from a JSON object one field at a time.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class IcmpConfig {
    private int soTimeout = 500;    // icmp超时时间，默认500ms
    private int sendCount = 1;      // icmp发包次数，默认1
    private int sendInterval = 50;  // icmp发包间隔，默认50ms
    private int freq = 1000;        // icmp发包频率，默认1000ms

    public int getSendCount() {
        return sendCount;
    }

    public int getSendInterval() {
        return sendInterval;
    }

    public int getFreq() {
        return freq;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    /**
     * Each field changes only when its key is present, and its value is read as a string and
     * converted with Integer.parseInt. On a JSONException it logs and returns false. Fields
     * assigned before the failing key keep their new values, and the rest keep their previous
     * ones.
     */
    public boolean parseJson(JSONObject jsonData) {
        try {
            if (jsonData.has("soTimeout")) {
                soTimeout = Integer.parseInt(jsonData.getString("soTimeout"));
            }
            if (jsonData.has("sendCount")) {
                sendCount = Integer.parseInt(jsonData.getString("sendCount"));
            }
            if (jsonData.has("sendInterval")) {
                sendInterval = Integer.parseInt(jsonData.getString("sendInterval"));
            }
            if (jsonData.has("freq")) {
                freq = Integer.parseInt(jsonData.getString("freq"));
            }
        } catch (JSONException ex) {
            LogUtil.e(ConfigConsts.LOG_TAG, "[IcmpConfig.parseJson]\n" + ex.toString());
            return false;
        }

        return true;
    }
}
