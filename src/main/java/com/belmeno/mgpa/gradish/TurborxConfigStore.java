package com.belmeno.mgpa.gradish;

import org.json.JSONObject;

/**
 * Holds the last turborxConfig object found in a remote config. A null config, or one lacking that
 * key, keeps the earlier value, which is null until first set.
 */
public abstract class TurborxConfigStore {
    private static JSONObject turborxConfig=null;

    public static void loadConfig(JSONObject remoteConfig) {
        if(remoteConfig != null) {
            JSONObject _tbConfig = remoteConfig.optJSONObject("turborxConfig");
            if(_tbConfig != null) {
                turborxConfig = _tbConfig;
            }
        }
    }

    public static JSONObject getConfig() {
        return turborxConfig;
    }
}
