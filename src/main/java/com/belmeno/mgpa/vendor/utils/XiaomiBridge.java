/*
 * Checks whether the device supports GameBoosterManager, then relays game info and system-data
 * queries to it. checkVendorServer calls isAvailable, which sets connected on support, then
 * reports success and registers thermal and system callbacks that forward device changes. It also
 * publishes strategy support, and checkSuccessor runs on both outcomes. getSystemData maps a few
 * keys to fixed share-data ids and passes the others by their own number, and updates go out only
 * once connected.
 */
package com.belmeno.mgpa.vendor.utils;

import android.content.Context;
import android.text.TextUtils;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;
import com.xiaomi.boostersdk.GameBoosterManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 处理手机厂商相关的事件
 */
public final class XiaomiBridge extends BaseVendorBridge {

    public boolean connected = false;

    @Override
    public void checkVendorServer() {
        // isAvailable also sets connected, which every update path requires.
        if (isAvailable() == VendorErrCode.SUCCESS) {
            LogUtil.debug("xiaomi sdk is available.");
            listener.onConnectSuccess(this);

            Context context = AppUtil.getAppContext();
            XiaomiThermalCallback thermalCallback = new XiaomiThermalCallback(this);
            XiaomiSystemCallback systemCallback = new XiaomiSystemCallback(this);
            try {
                GameBoosterManager.registerThermalControlListener(context, thermalCallback);
                GameBoosterManager.registerSystemCallback(context, systemCallback);
            } catch (Exception e) {
                LogUtil.debug("xiaomi register game callback failed.");
            }

            // Uses the same share-data id as getSystemData does for STRATEGY_SUPPORT.
            String strategySupport = GameBoosterManager.getPlatformShareGameData(1003, null);
            listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, strategySupport);
        } else {
            LogUtil.debug("xiaomi sdk is not available.");
        }
        checkSuccessor();
    }

    @Override
    public String getSystemData(VendorKey key, String systemData) {
        // Runs without checking connected, so queries reach the SDK even if isAvailable never
        // succeeded.
        switch (key) {
            case UNIQUE_ID: {
                String uniqueId = getDeviceUniqueId();
                // A null id is replaced by the no-support error code string, so UNIQUE_ID never
                // returns null.
                return (uniqueId != null) ? uniqueId : VendorErrCode.XIAOMI_MOBILE_GET_DEVICE_ID_NO_SUPPORT.getStringCode();
            }
            case CTRL_PRE_DOWNLOAD_SERVICE_SWITCH:
                return GameBoosterManager.getPlatformShareGameData(1006, systemData);
            case STRATEGY_SUPPORT:
                return GameBoosterManager.getPlatformShareGameData(1003, null);
            default:
                // Other keys use their own number as the share-data id and pass systemData
                // through.
                return GameBoosterManager.getPlatformShareGameData(key.getKey(), systemData);
        }
    }

    @Override
    public void updateGameInfo(int eventId, String event) {
        if (connected) {
            String json = buildJsonEntry(eventId, event, VendorBridgeType.XIAOMI);
            updateGameInfo(json);
        }
    }

    @Override
    public void updateGameInfo(HashMap<Integer, String> gameInfo) {
        if (connected) {
            String json = buildJson(gameInfo, VendorBridgeType.XIAOMI);
            updateGameInfo(json);
        }
    }

    @Override
    public void updateGameInfo(String json) {
        // Payloads of two characters or fewer, such as "{}", are not sent.
        if (connected && json != null && json.length() > 2) {
            LogUtil.debug("xiaomi update game json: %s", json);
            GameBoosterManager.updateGameInfo(json);
        }
    }

    @Override
    public void updateGameInfoToSSP(HashMap<Integer, String> gameData) {
        updateGameInfo(gameData);
    }

    @Override
    public void updateGameInfoToSSP(int infoId, String info) {
        updateGameInfo(infoId, info);
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.XIAOMI;
    }

    @Override
    public VendorErrCode isAvailable() {
        // connected stays false when the device is unsupported, so later updates are dropped.
        if (GameBoosterManager.checkIfSupportGameBooster()) {
            connected = true;
            return VendorErrCode.SUCCESS;
        } else {
            return VendorErrCode.XIAOMI_MOBILE_NOT_SUPPORT_SDK;
        }
    }

    @Override
    public boolean isSSPAvailable() {
        return true;
    }

    /**
     * 得到设备唯一 ID
     *
     * @return 返回设备的唯一ID, 可能为null
     */
    private String getDeviceUniqueId() {
        String result = null;
        String json = GameBoosterManager.getPlatformShareGameData(1002, null);
        // A null from the SDK, or JSON without uuid, returns null; an empty uuid becomes the
        // permission-error code, and unparsable JSON becomes the exception code.
        if (json != null) {
            try {
                JSONObject uuid = new JSONObject(json);
                if (uuid.has("uuid")) {
                    result = uuid.getString("uuid");
                    if (TextUtils.isEmpty(result)) {
                        result = VendorErrCode.XIAOMI_MOBILE_GET_DEVICE_ID_PERMISSION_ERROR.getStringCode();
                    }
                }
            } catch (Exception e) {
                LogUtil.debug("xiaomi device get unique id exception!");
                result = VendorErrCode.XIAOMI_MOBILE_GET_DEVICE_ID_EXCEPTION.getStringCode();
            }
        }
        return result;
    }

    @Override
    public String getSSPHardwareData() {
        return "ERROR";
    }
}
