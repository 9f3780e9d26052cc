package com.belmeno.mgpa.toolkit.util;

/**
 * Game-side flags that the toolkit itself reads: debug mode, emulator, and the open id, which is
 * kept in preferences for the next launch.
 */
public class AppDataUtil {
    private static volatile boolean debugMode = false;
    private static volatile boolean isSimulator = false;

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void setIsSimulator(boolean simulator) {
        isSimulator = simulator;
    }

    public static void setOpenId(String openId) {
        SharedPrefUtil.put(SharedPrefUtil.KEY_USER_ID, openId);
    }
}
