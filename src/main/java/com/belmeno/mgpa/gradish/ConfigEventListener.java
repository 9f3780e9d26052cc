package com.belmeno.mgpa.gradish;

import java.util.HashMap;

/**
 * Receives the game data that CallbackDispatcher takes in: single key/values, maps of numeric-text
 * keys, and float arrays such as FPS samples.
 */
public interface ConfigEventListener {
    void onKeyValue(int key, String value);

    void onHashMap(HashMap map);

    void onFloatArray(int key, float[] values);
}
