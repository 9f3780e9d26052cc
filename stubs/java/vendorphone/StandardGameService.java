package vendorphone;

import com.belmeno.mgpa.vendor.utils.ICallBack2;
import com.belmeno.mgpa.vendor.utils.StandardBinderService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a phone vendor's standard game service, the system service BinderConnection binds
 * (no vendor's is available here). It answers the support state and strategy it was made with,
 * keeps the game info it is sent, and keeps whether each ability (frame interpolation, key 10;
 * super resolution, key 11) is switched on, answering the SDK's {"action": ...} requests about
 * them. notifyGame plays the phone's events.
 */
public class StandardGameService extends StandardBinderService.Stub {
    private final int supportState;
    private final String strategy;
    private final Map<Integer, Boolean> switches = new HashMap<>();
    private final List<String> gameInfo = new ArrayList<>();
    private ICallBack2 callback;

    public StandardGameService(int supportState, String strategy) {
        this.supportState = supportState;
        this.strategy = strategy;
    }

    @Override
    public int getSupportState() {
        return supportState;
    }

    @Override
    public String getSupportStrategy() {
        return strategy;
    }

    /**
     * Null for a key that is no ability or a request it does not know.
     */
    @Override
    public synchronized String getSystemData(int key, String value) {
        if (key != 10 && key != 11) {
            return null;
        }
        try {
            JSONObject request = new JSONObject(value);
            String action = request.optString("action");
            if ("isSupport".equals(action)) {
                return new JSONObject().put("isSupport", "true").toString();
            }
            if ("setSwitchState".equals(action)) {
                switches.put(key, Boolean.parseBoolean(request.optString("switchState")));
            } else if (!"getSwitchState".equals(action)) {
                return null;
            }
            return new JSONObject().put("switchState", String.valueOf(Boolean.TRUE.equals(switches.get(key)))).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public synchronized void updateGameInfo(String json) {
        gameInfo.add(json);
    }

    @Override
    public synchronized void registerCallback(ICallBack2 callback) {
        this.callback = callback;
    }

    // The phone's side.

    public synchronized List<String> getGameInfo() {
        return new ArrayList<>(gameInfo);
    }

    public void notifyGame(String key, String value) {
        ICallBack2 target;
        synchronized (this) {
            target = callback;
        }
        if (target != null) {
            target.systemCallBack(key, value);
        }
    }
}
