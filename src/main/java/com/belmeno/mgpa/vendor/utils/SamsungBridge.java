package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.samsung.android.game.gamelibnew.GameServiceHelper;

import java.util.HashMap;

/**
 * Bridge to the Samsung game service through Samsung's game SDK helper. Game data is sent only
 * after the helper has connected; the phone's events come back through SamsungCallback.
 */
public final class SamsungBridge extends BaseVendorBridge {

    public GameServiceHelper helper = null;
    public boolean connected = false;

    @Override
    public void checkVendorServer() {
        helper = new GameServiceHelper(AppUtil.getAppContext(), new SamsungCallback(this));
        if (isAvailable() == VendorErrCode.SUCCESS) {
            LogUtil.debug("samsung game service is available.");
            listener.onConnectSuccess(this);
        } else {
            LogUtil.debug("samsung game service is not available.");
        }
        // Always called, so the next vendor is checked whatever the outcome.
        checkSuccessor();
    }

    @Override
    public VendorErrCode isAvailable() {
        if (helper != null && helper.initialize()) {
            connected = true;
            return VendorErrCode.SUCCESS;
        }
        return VendorErrCode.FAILED;
    }

    @Override
    public void updateGameInfo(int key, String value) {
        if (connected) {
            updateGameInfo(buildJsonEntry(key, value, VendorBridgeType.SAMSUNG_INTERNATIONAL));
        }
    }

    @Override
    public void updateGameInfo(HashMap<Integer, String> kv) {
        if (connected) {
            updateGameInfo(buildJson(kv, VendorBridgeType.SAMSUNG_INTERNATIONAL));
        }
    }

    @Override
    public void updateGameInfo(String json) {
        // Payloads of two characters or fewer, such as "{}", are never sent.
        if (connected && json != null && json.length() > 2) {
            LogUtil.debug("samsung update game json: %s", json);
            try {
                helper.setGameData(json);
            } catch (Exception e) {
                LogUtil.error("samsung update game data failed.", e);
            }
        }
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.SAMSUNG_INTERNATIONAL;
    }
}
