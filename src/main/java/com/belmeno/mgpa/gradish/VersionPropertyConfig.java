/*
 * Holds rom and software strings parsed from a JSON object.
 */
package com.belmeno.mgpa.gradish;

import org.json.JSONObject;

public class VersionPropertyConfig {
    private static final String versionConfigKey = SdkConstants.NAME + "_versionPropertyConfig";

    public String software;
    public String rom;

    /**
     * A null object returns false and leaves both fields unchanged; missing keys become empty
     * strings through optString.
     */
    public boolean parse(JSONObject versionPropertyConfigObj) {
        if (versionPropertyConfigObj != null) {
            rom = versionPropertyConfigObj.optString("rom");
            software = versionPropertyConfigObj.optString("software");
            return true;
        }
        return false;
    }
}
