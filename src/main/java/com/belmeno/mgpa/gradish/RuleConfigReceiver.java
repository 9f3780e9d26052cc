package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.constant.KogKey;
import com.belmeno.mgpa.toolkit.model.DataRecorder;

import java.util.HashMap;

/**
 * Reacts only to thread-match rule updates; map and float updates are accepted and ignored.
 */
public final class RuleConfigReceiver implements ConfigEventListener {

    @Override
    public void onStringUpdated(int key, String updatedValue) {
        if (KogKey.THREAD_MATCH_RULES.getKey() == key) {
            DataRecorder.setThreadMatchRules(updatedValue);
            // Stop the matcher after the new rules are stored, so any later run picks up the
            // updated rules rather than the old ones.
            LightThreadMatcher.getInstance().stop();
        }
    }

    @Override
    public void onMapUpdated(HashMap map) {

    }

    @Override
    public void onFloatsUpdated(int key, float[] f) {
    }
}
