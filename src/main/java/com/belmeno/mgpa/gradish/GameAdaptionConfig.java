package com.belmeno.mgpa.gradish;

import org.json.JSONObject;

/**
 * 管理游戏适配相关的领域。
 */
public class GameAdaptionConfig {
    /**
     * Log tag built from the SDK name; declared here but not read by the code in this class.
     */
    private static final String adaptionTag = SdkConstants.NAME + "_gameAdaption";
    public int apiVersion;
    public int gameCode;
    public String license;
    public int gameCodeQega;
    public int qegaApiVersion;
    private static JSONObject configJson = null;

    public static JSONObject getConfigJson() {
        return configJson;
    }

    public boolean parseConfig(JSONObject conf) {
        if (conf == null) {
            return false;
        }

        // Stored before the fields are read, so getConfigJson returns this object even when
        // parsing later fails.
        configJson = conf;

        try {
            // Missing keys fall back to defaults: apiVersion 100, qegaApiVersion 1, codes 0,
            // license empty.
            apiVersion = conf.optInt("apiVersion", 100);
            gameCode = conf.optInt("gameCode", 0);
            license = conf.optString("license", "");
            gameCodeQega = conf.optInt("gameCodeQega", 0);
            qegaApiVersion = conf.optInt("qegaApiVersion", 1);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
