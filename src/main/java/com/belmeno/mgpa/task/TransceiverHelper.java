package com.belmeno.mgpa.task;

import com.belmeno.mgpa.gradish.ConfigManager2;
import com.belmeno.mgpa.gradish.TransceiverTool;
import com.belmeno.mgpa.toolkit.constant.KogKey;
import com.belmeno.mgpa.toolkit.model.DataRecorder;

import java.util.HashMap;
import java.util.Map;

/**
 * Game data for the network-diagnosis library: the library starts when the game enters one of the
 * config's start scenes (taskTaskConfig.startScene) while the transceiver switch is on.
 */
public class TransceiverHelper {
    private static final TransceiverHelper instance = new TransceiverHelper();

    public static TransceiverHelper getInstance() {
        return instance;
    }

    public void handleKeyValueData(int key, String value) {
        if (key == KogKey.SCENE.getKey() && DataRecorder.isTransceiverOpen()
                && ConfigManager2.getInstance().config.sceneConfig.isStartScene(value)) {
            TransceiverTool.getInstance().startTransceiver();
        }
    }

    /**
     * Keys are numeric text.
     */
    public void handleHashMapData(HashMap map) {
        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            handleKeyValueData(Integer.parseInt(String.valueOf(entry.getKey())), String.valueOf(entry.getValue()));
        }
    }
}
