package com.belmeno.mgpa.vendor;

/**
 * The game data keys the bridges treat specially; the numbers are the game's own (toolkit.constant.KogKey).
 */
public enum GameKey {
    SCENE(3),
    FPS(4),
    THREAD_TID(15),
    STRATEGY_CHECK(18);

    private final int key;

    GameKey(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
