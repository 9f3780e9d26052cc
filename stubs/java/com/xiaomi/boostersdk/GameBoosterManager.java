package com.xiaomi.boostersdk;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Xiaomi game booster SDK (not served by any registry), which talks to the game
 * booster service of a Xiaomi phone. The service counts as present on a phone whose manufacturer
 * is Xiaomi. It keeps the game info it is sent and answers the data the phone has shared; the
 * phone's side (shareGameData, notifyThermalControl, notifySystem) is played by a test or example.
 */
public final class GameBoosterManager {
    private static final Map<Integer, String> sharedData = new HashMap<>();
    private static final List<GameBoosterEngineCallback> thermalListeners = new ArrayList<>();
    private static final List<SystemCallback> systemCallbacks = new ArrayList<>();
    private static String gameInfo;

    private GameBoosterManager() {
    }

    public static boolean checkIfSupportGameBooster() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static synchronized void registerThermalControlListener(Context context, GameBoosterEngineCallback callback) {
        thermalListeners.add(callback);
    }

    public static synchronized void registerSystemCallback(Context context, SystemCallback callback) {
        systemCallbacks.add(callback);
    }

    /**
     * What the phone shares under the id, or null.
     */
    public static synchronized String getPlatformShareGameData(int id, String arg) {
        return sharedData.get(id);
    }

    public static synchronized void updateGameInfo(String json) {
        gameInfo = json;
    }

    // The phone's side.

    public static synchronized void shareGameData(int id, String value) {
        sharedData.put(id, value);
    }

    public static synchronized String getGameInfo() {
        return gameInfo;
    }

    public static synchronized void notifyThermalControl(int level) {
        for (GameBoosterEngineCallback listener : thermalListeners) {
            listener.onThermalControlChanged(level);
        }
    }

    public static synchronized void notifySystem(String key, String value) {
        for (SystemCallback callback : systemCallbacks) {
            callback.systemCallback(key, value);
        }
    }

    /**
     * Forgets what the phone shared, the game info and the listeners.
     */
    public static synchronized void reset() {
        sharedData.clear();
        thermalListeners.clear();
        systemCallbacks.clear();
        gameInfo = null;
    }
}
