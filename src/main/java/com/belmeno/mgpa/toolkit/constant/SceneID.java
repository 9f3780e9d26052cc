package com.belmeno.mgpa.toolkit.constant;

/**
 * Scene ids the game sends under KogKey.SCENE.
 */
public enum SceneID {
    START("0"),
    MAIN_UI("1"),
    SCENE_LOAD("2"),
    PLAYING("3");

    private final String sceneID;

    SceneID(String sceneID) {
        this.sceneID = sceneID;
    }

    public String getSceneID() {
        return sceneID;
    }
}
