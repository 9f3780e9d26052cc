/*
 * Forwards key/value config events whose integer key passes the data-forward filter in the global
 * config. Each forwarded pair is wrapped as a one-entry JSON object and handed to
 * DataForwardHelper. Map events are split into single key/value calls, and float-array events are
 * ignored.
 */
package com.belmeno.mgpa.gradish;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DataForwarder implements ConfigEventListener {
    private static final String dataForwardKey = SdkConstants.NAME + "_DataForward";

    @Override // com.belmeno.mgpa.gradish.ConfigEventListener
    public void onFloatArray(int i, float[] fArr) {
    }

    @Override // com.belmeno.mgpa.gradish.ConfigEventListener
    public void onKeyValue(int key, String value) {
        // Nothing is forwarded when no filter is configured; otherwise the key must be in the
        // filter's list.
        if (ConfigManager2.getInstance().config.dataForwardFilter != null
                && ConfigManager2.getInstance().config.dataForwardFilter.containsKey(key)) {
            try {
                JSONObject json = new JSONObject();
                // Example: key 7 with value "on" becomes {"7":"on"}.
                json.put(String.valueOf(key), value);
                DataForwardHelper.getInstance().logYoloUnsupported(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override // com.belmeno.mgpa.gradish.ConfigEventListener
    public void onHashMap(HashMap map) {
        // Keys must be decimal strings. A key such as "abc" throws NumberFormatException, which is
        // logged and skips only that entry, and the loop goes on with the rest.
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            try {
                onKeyValue(Integer.parseInt((String) entry.getKey()), (String) entry.getValue());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }
}
