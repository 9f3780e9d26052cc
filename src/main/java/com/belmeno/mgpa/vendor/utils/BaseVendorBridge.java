/*
 * Provides the default, inert vendor bridge and the shared pieces its subclasses build on: a
 * successor link that chains bridges to be checked one after another, the guarded step that moves
 * along that chain, and static helpers that turn integer game keys and values into the JSON text
 * each bridge type sends. The instance methods here do nothing or report failure, so a subclass
 * overrides checkVendorServer, isAvailable and the updateGameInfo variants and calls
 * checkSuccessor when its own check ends.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.GameKey;
import com.belmeno.mgpa.vendor.IVendorBridge;
import com.belmeno.mgpa.vendor.VendorBridgeManager;
import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseVendorBridge implements IVendorBridge {
    public VendorConnectListener listener = null;
    public IVendorBridge successor;
    /**
     * Set once under this object's lock and never cleared, so each instance moves the chain along
     * at most once in its lifetime.
     */
    private boolean successorChecked = false;

    public BaseVendorBridge() {
        super();
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.NONE;
    }

    @Override
    public final IVendorBridge getSuccessor() {
        return successor;
    }

    @Override
    public final void setSuccessor(IVendorBridge successor) {
        this.successor = successor;
    }

    @Override
    public void checkVendorServer() {
        LogUtil.debug("The base vendor bridge ignore, start to check!.");
        // With nothing of its own to bind, the base bridge hands control straight to the next
        // link.
        this.checkSuccessor();
    }

    @Override
    public VendorErrCode isAvailable() {
        return VendorErrCode.FAILED;
    }

    @Override
    public String getSystemData(VendorKey key, String packageName) {
        return null;
    }

    @Override
    public void updateGameInfo(int key, String data) {

    }

    @Override
    public void updateGameInfo(String json) {

    }

    @Override
    public void updateGameInfo(HashMap<Integer, String> kv) {

    }

    /**
     * Stops the chain as soon as any bridge is available; otherwise asks the successor, and the
     * last link reports the end. The listener must be set before this runs. A bridge goes on only
     * once, though its bind callback and its bind timeout may both get here.
     */
    @Override
    public final void checkSuccessor() {
        synchronized (this) {
            if (successorChecked) {
                return;
            }
            successorChecked = true;
        }
        if (VendorBridgeManager.getAvailableVendorBridgeAdapter() != null) {
            LogUtil.print("vendor bridge %s check success, no need to check others!",
                    getBridgeType().getName());
            listener.onConnectFinished();
            // With STRATEGY_CHECK's key K this is {"K":"0"}, passed to this bridge's own
            // updateGameInfo(String), which does nothing here unless a subclass overrides it.
            final String checkDetail = String.format(Locale.ENGLISH, "{\"%d\":\"0\"}",
                    GameKey.STRATEGY_CHECK.getKey());
            updateGameInfo(checkDetail);
        } else {
            //寻找下一个可用的厂商桥进行检查
            IVendorBridge successor = getSuccessor();
            if (successor != null) {
                LogUtil.debug("start to check next successor, vendor bridge type: %s", successor.getBridgeType().getName());
                successor.checkVendorServer();
            } else {
                LogUtil.print("check vendor bridge finished. no vendor bridge is available!");
                listener.onConnectFinished();
            }
        }
    }

    @Override
    public boolean isSSPAvailable() {
        // By default only OppoCosaBridge instances claim SSP support.
        return this instanceof OppoCosaBridge;
    }

    @Override
    public String getSSPHardwareData() {
        return "ERROR";
    }

    @Override
    public void updateGameInfoToSSP(int key, String data) {
    }

    @Override
    public void updateGameInfoToSSP(HashMap<Integer, String> kv) {
    }

    public static String getGameKeyName(int key, VendorBridgeType type) {
        // Defaults to the decimal key, so unmapped key 7 is named 7; for the listed types the
        // first mapping entry whose non-null gameKey has this key supplies the name instead.
        String keyName = String.valueOf(key);
        //vivo SOCKET游戏内的key值和系统的key值定义不同
        switch (type) {
            case VIVO_SOCKET:
            case VIVO_BINDER:
                for (VivoKeyMapping internalKey : VivoKeyMapping.values()) {
                    if (internalKey.gameKey != null && internalKey.gameKey.getKey() == key) {
                        keyName = internalKey.keyName;
                        break;
                    }
                }
                break;
            case OPPO:
            case OPPO_COSA:
            case SAMSUNG_INTERNATIONAL:
            case XIAOMI:
                for (OppoKeyMapping internalKey : OppoKeyMapping.values()) {
                    if (internalKey.gameKey != null && internalKey.gameKey.getKey() == key) {
                        keyName = internalKey.keyName;
                        break;
                    }
                }
                break;
            default:
                break;
        }
        return keyName;
    }

    public static String formatValue(int key, String value, VendorBridgeType bridgeType) {
        switch (bridgeType) {
            case OPPO:
            case OPPO_COSA:
            case SAMSUNG_INTERNATIONAL:
            case XIAOMI:
                // For these four types only FPS, SCENE and THREAD_TID values stay bare, so FPS 60
                // is written 60; other keys fall into default and are quoted, as is every value
                // for other types, without escaping.
                if (key == GameKey.FPS.getKey() || key == GameKey.SCENE.getKey() || key == GameKey.THREAD_TID.getKey()) {
                    return value;
                }
            default:
                return new StringBuilder().append("\"").append(value).append("\"").toString();

        }
    }

    public static String buildJson(HashMap<Integer, String> kv, VendorBridgeType bridgeType) {
        //{"1024" : "xx",
        StringBuilder jsonBuilder = new StringBuilder("{");

        // Each entry appends "name":value and a comma, so a single unmapped entry 1 to a leaves
        // {"1":"a", in the builder.
        for (Map.Entry<Integer, String> e : kv.entrySet()) {
            int key = e.getKey();
            String value = e.getValue();
            String keyName = BaseVendorBridge.getGameKeyName(key, bridgeType);
            jsonBuilder.append("\"").append(keyName).append("\":")
                    .append(BaseVendorBridge.formatValue(key, value, bridgeType))
                    .append(",");
        }
        // The trailing comma is swapped for the closing brace, giving {"1":"a"}.
        int lastCommaIndex = jsonBuilder.length();
        jsonBuilder.replace(lastCommaIndex - 1, lastCommaIndex, "}");

        LogUtil.debug("updateGameInfo jsonBuilder: %s", jsonBuilder.toString());
        return jsonBuilder.toString();
    }

    public static String buildJsonEntry(int key, String data, VendorBridgeType type) {
        String keyName = BaseVendorBridge.getGameKeyName(key, type);
        // Here JSONObject escapes the value and writes it as a JSON string; if put throws, the
        // still-empty object yields {}.
        if (type == VendorBridgeType.OPPO_COSA) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(keyName, data);
            } catch (JSONException e) {
                LogUtil.error("transform game data to json exception! ");
            }
            return jsonObject.toString();
        }
        // Other types join the single pair by hand, e.g. {"K":"30"}, or {"K":30} for a key
        // formatValue leaves bare.
        return "{\"" + keyName + "\":" + BaseVendorBridge.formatValue(key, data, type) + "}";
    }
}
