package com.belmeno.mgpa.toolkit.constant;

/**
 * Keys of the game data that the game sends to the SDK, by number. Report maps use the number's
 * text (getKeyStr).
 */
public enum KogKey {
    UNKNOWN(-1),
    MAIN_VERCODE(1),
    SUB_VERCODE(2),
    SCENE(3),
    FPS(4),
    FPS_TARGET(5),
    FRAME_MISS(6),
    MODEL_LEVEL(7),
    EFFECT_LEVEL(8),
    ROLE_OUTLINE(9),
    SERVER_IP(10),
    USERS_COUNT(11),
    NET_LATENCY(12),
    RECORDING(13),
    OPEN_ID(14),
    THREAD_TID(15),
    ROLE_STATUS(16),
    LIGHT_THREAD_TID(17),
    STRATEGY_CHECK(18),
    ServerPort(19),
    SocketType(20),
    COMMOND_ID(21),
    CPU_LEVEL(22),
    GPU_LEVEL(23),
    RESET_THREAD_TID(24),
    THREAD_MATCH_RULES(25),
    NET_LATENCY_OPT_SCENE(26),
    LOCAL_WIFI_OPTIMIZE(27),
    WIFI_UPLINK_OPTIMIZE(28),
    NET_SMART_SELECTION(29);

    private final int key;

    KogKey(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public String getKeyStr() {
        return String.valueOf(key);
    }

    /**
     * UNKNOWN for a number that names no key.
     */
    public static KogKey getByKey(int key) {
        for (KogKey kogKey : values()) {
            if (kogKey.key == key) {
                return kogKey;
            }
        }
        return UNKNOWN;
    }
}
