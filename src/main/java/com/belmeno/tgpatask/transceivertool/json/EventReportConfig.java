/*
 * Holds which report keys may be sent and which engine value each key maps to, filled from a JSON
 * object by parse. The two JSON arrays are read in parallel by index, so the i-th entry of
 * key_map_engine belongs to the i-th entry of allowed_report_keys.
 */
package com.belmeno.tgpatask.transceivertool.json;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventReportConfig {
    public static final String KEY = "eventReportConfig";
    private final HashSet<String> mAllowedReportKeys;
    private final HashMap<String, String> mKey2Engine;

    public HashSet<String> getAllowedReportKeys() {
        return mAllowedReportKeys;
    }
    public HashMap<String,String> getKey2Engine(){
        return mKey2Engine;
    }

    public EventReportConfig() {
        mAllowedReportKeys = new HashSet<>();
        mKey2Engine = new HashMap<>();
    }

    /**
     * Adds to both collections without clearing them, so repeated calls merge entries. Any
     * exception is printed and keeps the entries added so far. Example: keys [a, b] with engines
     * [2] give a→2 and b→1, because an index past the end of the engine array falls back to "1".
     */
    public void parse(JSONObject jsonData) {
        try {
            JSONArray allowAry = jsonData.optJSONArray("allowed_report_keys");
            JSONArray map2EngineAry = jsonData.optJSONArray("key_map_engine");
            if ((allowAry != null) && (allowAry.length() > 0)) {
                for (int i = 0; i < allowAry.length(); i++) {
                    String key = allowAry.getString(i);
                    if ((key != null) && (!key.isEmpty())) {
                        mAllowedReportKeys.add(key);
                    }
                    if ((map2EngineAry != null) && (i < map2EngineAry.length())){
                        String engine = map2EngineAry.getString(i);
                        mKey2Engine.put(key, engine);
                    } else {
                        mKey2Engine.put(key, "1");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
