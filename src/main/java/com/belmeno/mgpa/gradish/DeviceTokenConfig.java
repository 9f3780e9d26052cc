/*
 * Holds two integer settings, first and init, taken from a JSON object; both start at 1, and parse
 * falls back to 1 for any missing key.
 */
package com.belmeno.mgpa.gradish;

import org.json.JSONObject;

public class DeviceTokenConfig {
    private static final String deviceTokenKey = SdkConstants.NAME + "_deviceToken";

    public int first;
    public int init ;

    public DeviceTokenConfig() {
        this.first = 1;
        this.init = 1;
    }

    /**
     * Returns false for a null object and changes nothing; otherwise it overwrites both fields and
     * returns true.
     */
    public boolean parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return false;
        }
        try
        {
            first = jsonObject.optInt("first", 1);
            init = jsonObject.optInt("init", 1);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
