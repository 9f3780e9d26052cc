package com.belmeno.mgpa.gradish;

import org.json.JSONObject;

/**
 * Scene ids the vendor gets in place of the game's, from the cloud's {"<scene id>": "<sent id>"}.
 */
public class SceneTransformConfig {
    private JSONObject scenes;

    /**
     * Returns false for a null or empty object.
     */
    public boolean parseScenes(JSONObject scenes) {
        if (scenes == null || scenes.length() <= 0) {
            return false;
        }
        this.scenes = scenes;
        return true;
    }

    /**
     * Null when the scene is not transformed.
     */
    public String getTransformedScene(String sceneId) {
        return scenes.has(String.valueOf(sceneId)) ? scenes.optString(String.valueOf(sceneId)) : null;
    }
}
