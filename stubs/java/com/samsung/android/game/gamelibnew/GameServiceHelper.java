package com.samsung.android.game.gamelibnew;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Samsung's game SDK helper (not served by any registry), which connects a game to
 * the game service of a Samsung phone. The service counts as present on a phone whose
 * manufacturer is Samsung. It keeps the game data it is sent and answers each numeric key with
 * resultCallBack(key, 0); the phone's system events (notifySystem) are played by a test or
 * example.
 */
public class GameServiceHelper {
    private static final List<GameServiceHelper> helpers = new ArrayList<>();

    private final Listener listener;
    private String gameData;

    public interface Listener {
        void resultCallBack(int dataId, int result);

        void systemCallBack(int data);
    }

    public GameServiceHelper(Context context, Listener listener) {
        this.listener = listener;
    }

    /**
     * Connects to the phone's game service; false when the phone has none.
     */
    public boolean initialize() {
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            return false;
        }
        synchronized (helpers) {
            helpers.add(this);
        }
        return true;
    }

    public void setGameData(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        gameData = json;
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                listener.resultCallBack(Integer.parseInt(key), 0);
            } catch (NumberFormatException e) {
                listener.resultCallBack(-1, -1);
            }
        }
    }

    // The phone's side.

    public String getGameData() {
        return gameData;
    }

    public static void notifySystem(int data) {
        synchronized (helpers) {
            for (GameServiceHelper helper : helpers) {
                helper.listener.systemCallBack(data);
            }
        }
    }

    public static void reset() {
        synchronized (helpers) {
            helpers.clear();
        }
    }
}
