package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.model.DataRecorder;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's junction with the game. Game data (key/values, maps, float arrays) comes in here and
 * goes to the data dealer and every ConfigEventListener; callbacks for the game go out through the
 * callback the game registered.
 */
public class CallbackDispatcher {
    /**
     * What the game registers to hear from the SDK.
     */
    public interface GameCallback {
        void onCallback(int key, String value);
    }

    private static volatile CallbackDispatcher instance = null;
    private final DataDealer dataDealer = new DataDealer();
    private final List<ConfigEventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile GameCallback gameCallback;

    private CallbackDispatcher() {
        listeners.add(new CloudConfigUpdater());
        listeners.add(new DataForwarder());
        listeners.add(new LatencyReporter());
        listeners.add(new FpsTransceiverObserver());
        listeners.add(new RuleConfigReceiver());
        listeners.add(new SceneKeyListener());
        listeners.add(new TransceiverHelperObserver());
    }

    public static CallbackDispatcher getInstance() {
        if (instance == null) {
            synchronized (CallbackDispatcher.class) {
                if (instance == null) {
                    instance = new CallbackDispatcher();
                }
            }
        }
        return instance;
    }

    public void registerCallback(GameCallback callback) {
        gameCallback = callback;
    }

    /**
     * One game value, e.g. key 3 (scene) with "1".
     */
    public void putValue(int key, String value) {
        dataDealer.handleStringData(key, value);
        // The vendor gets game data once its bridge check is done; until then it is cached.
        if (VendorSync.isVendorConnected()) {
            VendorSync.handleGameData(key, value);
        } else {
            DataRecorder.saveGameDataInCacheMap(key, value);
        }
        for (ConfigEventListener listener : listeners) {
            try {
                listener.onKeyValue(key, value);
            } catch (Throwable t) {
                LogUtil.error("dispatch game data " + key + " failed.", t);
            }
        }
    }

    public void putFloats(int key, float[] values) {
        dataDealer.handleFloatData(key, values);
        for (ConfigEventListener listener : listeners) {
            try {
                listener.onFloatArray(key, values);
            } catch (Throwable t) {
                LogUtil.error("dispatch game floats " + key + " failed.", t);
            }
        }
    }

    /**
     * Game values keyed by number or numeric text; listeners get the keys as text.
     */
    public void updateGameDataMap(HashMap map) {
        HashMap<String, String> data = new HashMap<>();
        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String key = String.valueOf(entry.getKey());
            String value = String.valueOf(entry.getValue());
            data.put(key, value);
            try {
                dataDealer.handleStringData(Integer.parseInt(key), value);
                if (!VendorSync.isVendorConnected()) {
                    DataRecorder.saveGameDataInCacheMap(Integer.parseInt(key), value);
                }
            } catch (NumberFormatException e) {
                LogUtil.debug("game data key is not a number: %s", key);
            }
        }
        if (VendorSync.isVendorConnected()) {
            VendorSync.sendGameDataMap(data);
        }
        for (ConfigEventListener listener : listeners) {
            try {
                listener.onHashMap(data);
            } catch (Throwable t) {
                LogUtil.error("dispatch game data map failed.", t);
            }
        }
    }

    /**
     * A game value under a text key; it goes into the report data only.
     */
    public void updateStringData(String key, String value) {
        DataRecorder.saveDataInMap(key, value);
    }

    /**
     * Calls the game's callback on the calling thread.
     */
    public void dispatch(CallbackEvent event) {
        notifyCallback(event.getKey().getKey(), event.getContent());
    }

    /**
     * Calls the game's callback from the SDK thread.
     */
    public void postCallback(final CallbackEvent event) {
        MessageDispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                dispatch(event);
            }
        });
    }

    public void notifyCallback(int key, String value) {
        GameCallback callback = gameCallback;
        if (callback == null) {
            LogUtil.debug("no game callback for key %d.", key);
            return;
        }
        try {
            callback.onCallback(key, value);
        } catch (Throwable t) {
            LogUtil.error("game callback " + key + " failed.", t);
        }
    }
}
