package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.constant.KogKey;
import com.belmeno.mgpa.toolkit.model.DataRecorder;

import java.util.HashMap;

/**
 * Reacts only to thread-match rule updates; map and float updates are accepted and ignored.
 */
public final class RuleConfigReceiver implements ConfigEventListener {

    @Override
    public void onKeyValue(int key, String updatedValue) {
        if (KogKey.THREAD_MATCH_RULES.getKey() == key) {
            DataRecorder.setThreadMatchRules(updatedValue);
            // The old matcher stops and a new one starts matching with the rules just stored.
            LightThreadMatcher.getInstance().stop();
            LightThreadMatcher.getInstance();
        }
    }

    @Override
    public void onHashMap(HashMap map) {

    }

    @Override
    public void onFloatArray(int key, float[] f) {
    }
}
