/*
 * Stores vendor settings from a JSON object. applyConfig keeps the whole object in a static field
 * shared by all instances and copies three values into this instance.
 */
package com.belmeno.mgpa.gradish;

import org.json.JSONObject;

public class VendorConfig {
    private static final String configKey = SdkConstants.NAME + "_vendorConfig";
    private static JSONObject configJson = null;
    private String permissionCode = null;
    private String gameFlags = null;
    public int thermalUpdateInterval = 5000;

    public static JSONObject getConfigJson() {
        return configJson;
    }

    public String getGameFlags() {
        return gameFlags;
    }

    public String getPermissionCode() {
        return permissionCode;
    }

    public boolean applyConfig(JSONObject jsonObject) {
        if (jsonObject == null) {
            return false;
        }
        configJson = jsonObject;
        // optString gives an empty string, not null, for a missing key, so these getters return
        // null only before the first successful apply.
        this.permissionCode = jsonObject.optString("permissionCode");
        this.gameFlags = jsonObject.optString("gameFlags");
        this.thermalUpdateInterval = jsonObject.optInt("thermalUpdateInterval", 5000);
        return true;
    }
}
