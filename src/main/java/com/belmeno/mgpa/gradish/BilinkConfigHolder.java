/*
 * Stores the nested "bilinkConfig" object in a static field. A later input that lacks that object,
 * or a null input, leaves the earlier value in place, and the field starts as null.
 */
package com.belmeno.mgpa.gradish;

import org.json.JSONObject;

public abstract class BilinkConfigHolder {
    private static JSONObject bilinkConfig;

    public BilinkConfigHolder() {

    }

    public static void setBilinkConfig(JSONObject obj) {
        if (obj != null) {
            JSONObject tmpBilinkConfig = obj.optJSONObject("bilinkConfig");
            if (tmpBilinkConfig != null) {
                // The value is replaced only when the nested object is present, so a partial
                // config never clears a stored one.
                bilinkConfig = tmpBilinkConfig;
            }
        }
    }

    public static JSONObject getBilinkConfig() {
        return bilinkConfig;
    }

}
