/*
 * Holds cloud-controlled QoS detection settings and checks them while parsing. parseJson overrides
 * each optional field only when it is present and requires qosType. It accepts the result only if
 * frequency, timeout and duration fall within fixed ranges.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Qos 云控参数
 */
public class QosConfig {
    private String securityTokenUrl = "";
    private String qosType = "";
    private boolean detect = false;
    /**
     * QosStrategyReq divides detectDuration by this value to get the expected number of samples.
     */
    private int detectFreq = 1000;
    private int detectDuration = 5000;
    private int detectTimeout = 200;
    /**
     * Read when present but not range-checked.
     */
    private int detectSync = 0;

    public int getDetecetSync() {
        return this.detectSync;
    }

    public int getDetectDuration() {
        return this.detectDuration;
    }

    public int getDetectFreq() {
        return this.detectFreq;
    }

    public int getDetectTimeout() {
        return this.detectTimeout;
    }

    public String getQosType() {
        return this.qosType;
    }

    public String getSecurityTokenUrl() {
        return this.securityTokenUrl;
    }

    public boolean isDetect() {
        return this.detect;
    }

    public boolean parseJson(JSONObject jsonData) {
        try {
            if (jsonData.has("securityTokenUrl")) {
                this.securityTokenUrl = jsonData.getString("securityTokenUrl");
            }

            if (jsonData.has("detect")) {
                this.detect = jsonData.getBoolean("detect");
            }

            if (jsonData.has("detectFreq")) {
                this.detectFreq = jsonData.getInt("detectFreq");
            }

            if (jsonData.has("detectDuration")) {
                this.detectDuration = jsonData.getInt("detectDuration");
            }

            if (jsonData.has("detectTimeout")) {
                this.detectTimeout = jsonData.getInt("detectTimeout");
            }

            if (jsonData.has("detectSync")) {
                this.detectSync = jsonData.getInt("detectSync");
            }

            // Read without a has check, so a missing qosType throws and the method returns false.
            this.qosType = jsonData.getString("qosType");

            // 参数合法性检查
            if (this.detectFreq <= 2000 && this.detectFreq >= 5) {
                if (this.detectTimeout >= 100 && this.detectTimeout <= 1000) {
                    if (this.detectDuration >= 5 && this.detectDuration <= 60000) {
                        return true;
                    }
                }
            }
            LogUtil.e(ConfigConsts.LOG_TAG, "云控参数错误");
            return false;

        } catch (JSONException ex) {
            LogUtil.e(ConfigConsts.LOG_TAG, ex.toString());
            return false;
        }
    }
}
