/*
 * Listens for config events and reacts only to float-array events carrying the FPS key, for which
 * it asks FpsMonitor to refresh.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.constant.KogKey;

import java.util.HashMap;

public class FpsTransceiverObserver implements ConfigEventListener{
    @Override
    public void onKeyValue(int key, String value) {

    }

    @Override
    public void onHashMap(HashMap map) {

    }

    @Override
    public void onFloatArray(int key, float[] data) {
        if (key == KogKey.FPS.getKey()) {
            FpsMonitor.getInstance().refresh();
        }
    }
}
