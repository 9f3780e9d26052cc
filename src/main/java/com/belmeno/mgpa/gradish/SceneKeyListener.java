package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.constant.KogKey;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 监听场景数据变化，并处理场景切换。
 */
public final class SceneKeyListener implements ConfigEventListener {
    @Override
    public void onFloatArray(int key, float[] array) {
        // Do Nothing
    }

    @Override
    public void onKeyValue(int key, String scene) {
        if (key == KogKey.SCENE.getKey()) {
            handleScene(scene);
        }
    }

    @Override
    public void onHashMap(HashMap map) {
        Set set = map.entrySet();
        for (Object aSet : set) {
            Map.Entry entry = (Map.Entry) aSet;
            // Map keys are numeric strings; a non-numeric key throws NumberFormatException out of
            // this loop.
            if (Integer.parseInt((String) entry.getKey()) == KogKey.SCENE.getKey()) {
                handleScene((String) entry.getValue());
                // Only the first SCENE entry is handled; any later entries are ignored.
                break;
            }
        }
    }

    private void handleScene(String scene) {
        String game = ConfigManager2.getInstance().config.sceneConfig.getGameScene();
        String lobby = ConfigManager2.getInstance().config.sceneConfig.getLobbyScene();
        // A null scene throws here; a scene matching neither configured name is ignored.
        if (scene.equals(game)) {
            SceneSwitchHandler.getInstance().onGameScene();
        } else if (scene.equals(lobby)) {
            SceneSwitchHandler.getInstance().onLobbyScene();
        }
    }
}
