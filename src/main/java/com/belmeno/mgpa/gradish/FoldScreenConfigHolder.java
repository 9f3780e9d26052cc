/*
 * Keeps the nested "foldScreenCloudData" object of the last config passed in as static state. The
 * setter returns false only for null input or an exception.
 */
package com.belmeno.mgpa.gradish;

import org.json.JSONObject;

public abstract class FoldScreenConfigHolder {

    private static final String foldScreenTag = SdkConstants.NAME + "_foldScreenCloudData";
    private static JSONObject foldScreenCloudData = null;


    public FoldScreenConfigHolder() {

    }

    public static JSONObject getFoldScreenCloudData() {
        return foldScreenCloudData;
    }

    public static boolean setFoldScreenCloudData(JSONObject configData) {
        if (configData == null) {
            return false;
        }
        try {
            // optJSONObject yields null when the key is missing, so a config without it clears any
            // earlier value and still returns true.
            foldScreenCloudData = configData.optJSONObject("foldScreenCloudData");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
