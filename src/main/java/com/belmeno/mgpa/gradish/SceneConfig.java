/*
 * Holds scene identifiers read from the taskTaskConfig section of a JSON object: one game scene,
 * one lobby scene and a set of start scenes. Defaults come from SceneID, the main UI scene is
 * placed in the start set when the object is built, and isStartScene checks an id against that
 * set.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.constant.SceneID;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class SceneConfig {
    /**
     * Only grows: parse adds entries and never removes any, so the main UI default and ids from
     * earlier parses remain.
     */
    private final HashSet startScenes;
    private String gameScene = SceneID.PLAYING.getSceneID();
    private String lobbyScene = SceneID.MAIN_UI.getSceneID();

    public static SceneConfig create() {
        return new SceneConfig();
    }

    public SceneConfig() {
        startScenes = new HashSet();
        startScenes.add(SceneID.MAIN_UI.getSceneID());
    }

    /**
     * Returns false and keeps the current values when the object or its taskTaskConfig section is
     * missing. Keys absent from the section keep their current values. For "startScene":
     * ["a","b","a"], both ids join the set once. If reading an entry throws, false is returned,
     * but entries added before it stay in the set.
     */
    public boolean parse(JSONObject jsonObject){
        try {
            if (jsonObject == null) {
                LogUtil.e("[MGPA|TaskTaskConfig]", "[parse]: jsonObject is null.");
                return false;
            } else {
                JSONObject transceiverConfigObj = jsonObject.optJSONObject("taskTaskConfig");
                if (transceiverConfigObj == null) {
                    LogUtil.e("[MGPA|TaskTaskConfig]", "[parse]: transceiverConfigObj is null.");
                    return false;
                } else {
                    gameScene = transceiverConfigObj.optString("gameScene", gameScene);
                    lobbyScene = transceiverConfigObj.optString("lobbyScene", lobbyScene);
                    JSONArray sceneBodyConfigObj = transceiverConfigObj.optJSONArray("startScene");
                    if (sceneBodyConfigObj != null) {
                        int i = 0;
                        for(int length = sceneBodyConfigObj.length(); i < length; ++i) {
                            String startSceneStateConfig = sceneBodyConfigObj.getString(i);
                            startScenes.add(startSceneStateConfig);
                        }
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The match scene; taskTaskConfig.gameScene, the playing scene by default.
     */
    public String getGameScene() {
        return gameScene;
    }

    /**
     * taskTaskConfig.lobbyScene, the main UI scene by default.
     */
    public String getLobbyScene() {
        return lobbyScene;
    }

    public boolean isStartScene(String sceneId) {
        return this.startScenes.contains(sceneId);
    }

}
