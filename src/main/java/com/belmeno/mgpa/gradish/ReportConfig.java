/*
 * Holds reporting settings read from a JSON object. parse requires config, reportDomain,
 * reportPort, checkTimeout, connectTimeout and heartbeatInterval. A missing or mistyped one makes
 * it return false, with the fields read before the failure already overwritten. The other settings
 * fall back to defaults. portList keeps its previous value, which is null on a new instance, when
 * the array is absent.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.constant.SceneID;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportConfig {
    public String configName;
    public String reportDomain;
    public int reportPort;
    public int checkTimeout;
    public int connectTimeout;
    public int heartbeatInterval;
    public int liveTimeInBackground;
    public int latencyMeasurement;
    public int samplingCount;
    public ArrayList portList;
    public String startScene;
    public String stopScene;

    public boolean parse(JSONObject json) {
        if (json == null) {
            return false;
        }
        try {
            this.configName = json.getString("config");
            this.reportDomain = json.getString("reportDomain");
            this.reportPort = json.getInt("reportPort");
            this.checkTimeout = json.getInt("checkTimeout");
            this.connectTimeout = json.getInt("connectTimeout");
            this.heartbeatInterval = json.getInt("heartbeatInterval");
            this.liveTimeInBackground = json.optInt("liveTimeInBackground", 30);
            // The key is read exactly as spelled here, "latencyMeasurment"; any other spelling in
            // the JSON leaves the default 120.
            this.latencyMeasurement = json.optInt("latencyMeasurment", 120);
            this.samplingCount = json.optInt("samplingCount", 10);
            this.startScene = json.optString("startScene", SceneID.PLAYING.getSceneID());
            this.stopScene = json.optString("stopScene", SceneID.MAIN_UI.getSceneID());
            JSONArray ports = json.optJSONArray("portList");
            if (ports != null) {
                this.portList = new ArrayList();
                for (int i = 0; i < ports.length(); i++) {
                    // getInt throws on a non-numeric entry, so parse returns false with portList
                    // only partly filled.
                    this.portList.add(Integer.valueOf(ports.getInt(i)));
                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
