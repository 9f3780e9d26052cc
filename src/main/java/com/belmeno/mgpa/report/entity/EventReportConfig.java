package com.belmeno.mgpa.report.entity;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Which events may be reported and through which channel ("1" MGPA, "2" TDM), from the cloud
 * config's eventReportConfig. With sampling on, only the listed events are reported.
 */
public class EventReportConfig {
    private final HashSet<String> allowedReportKeys = new HashSet<>();
    private final HashMap<String, String> key2Engine = new HashMap<>();
    private boolean samplingEventReport;

    /**
     * key_map_engine gives the channel of the allowed key at the same index; "1" when missing.
     */
    public EventReportConfig(JSONObject json) {
        samplingEventReport = json.optBoolean("sampling_event_report", false);
        JSONArray keys = json.optJSONArray("allowed_report_keys");
        JSONArray engines = json.optJSONArray("key_map_engine");
        if (keys == null) {
            return;
        }
        for (int i = 0; i < keys.length(); i++) {
            String key = keys.optString(i);
            allowedReportKeys.add(key);
            key2Engine.put(key, engines != null && i < engines.length() ? engines.optString(i) : "1");
        }
    }

    public HashSet<String> getAllowedReportKeys() {
        return allowedReportKeys;
    }

    public boolean isSamplingEventReport() {
        return samplingEventReport;
    }

    public HashMap<String, String> getKey2Engine() {
        return key2Engine;
    }
}
