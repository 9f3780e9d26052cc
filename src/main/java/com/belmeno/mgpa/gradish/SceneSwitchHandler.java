package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.model.DataRecorder;

/**
 * Marks matches in the report data: entering the game scene starts a match, the lobby ends it.
 */
public class SceneSwitchHandler {
    private static final SceneSwitchHandler instance = new SceneSwitchHandler();

    public static SceneSwitchHandler getInstance() {
        return instance;
    }

    public void onGameScene() {
        DataRecorder.setMatchStartTime();
        DataRecorder.setMatchState("playing");
    }

    public void onLobbyScene() {
        DataRecorder.setMatchState("lobby");
    }
}
