package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import org.json.JSONObject;

/**
 * The type each game scene is sent to the vendor as, from the cloud config's
 * config.sceneTypeConfig ({"<scene id>": type}). It is read again whenever the config changes.
 */
public class SceneTypeManager {
    private static volatile SceneTypeManager instance = null;
    private String configText = null;
    private JSONObject sceneTypes = null;

    public static SceneTypeManager getInstance() {
        if (instance == null) {
            synchronized (SceneTypeManager.class) {
                if (instance == null) {
                    instance = new SceneTypeManager();
                }
            }
        }
        return instance;
    }

    /**
     * -2 when the cloud gives no scene types, -1 when this scene has none (it needs no sending),
     * else its type.
     */
    public synchronized int getSceneType(String sceneId) {
        String text = ConfigManager2.getInstance().cloudConfig.toString();
        if (!text.equals(configText)) {
            configText = text;
            sceneTypes = null;
            try {
                if (!StringUtil.isEmpty(text)) {
                    JSONObject config = new JSONObject(text).optJSONObject("config");
                    sceneTypes = config == null ? null : config.optJSONObject("sceneTypeConfig");
                }
            } catch (Exception e) {
                LogUtil.error("parse scene type config failed.", e);
            }
        }
        if (sceneTypes == null) {
            return -2;
        }
        return sceneTypes.optInt(String.valueOf(sceneId), -1);
    }
}
