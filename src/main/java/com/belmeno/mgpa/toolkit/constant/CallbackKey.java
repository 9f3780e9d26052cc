package com.belmeno.mgpa.toolkit.constant;

/**
 * Keys of the callbacks the SDK sends to the game.
 */
public enum CallbackKey {
    VENDOR(-70),
    PRE_DOWNLOAD_SERVICE(-71),
    RECODE_SCREEN_JSON(-72),
    VACANT_DOWNLOAD(-74);

    private final int key;

    CallbackKey(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
