/*
 * Vendor bridge backed by a TGPAManager. checkVendorServer binds it. When binding reports back,
 * isAvailable reads the support state and sets supported on state 0. The listener then gets this
 * bridge, a callback is registered and the strategy is reported, before the successor check. Once
 * supported is set, calls go straight to the manager, with no further state check or error
 * handling here.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;
import com.belmeno.mgpa.vendorsdk.v2_0.TGPAManager;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public final class TgpaBinderBridge extends BaseVendorBridge {
    public final TGPAManager tgpaManager = new TGPAManager();
    /**
     * Only isAvailable sets this, on state 0, and nothing here clears it.
     */
    public boolean supported = false;

    @Override
    public String getSSPHardwareData() {
        return "ERROR";
    }

    @Override
    public boolean isSSPAvailable() {
        return true;
    }

    @Override
    public void updateGameInfoToSSP(int key, String value) {
        updateGameInfo(key, value);
    }

    @Override
    public void updateGameInfoToSSP(HashMap<Integer, String> values) {
        updateGameInfo(values);
    }

    @Override
    public String getSystemData(VendorKey key, String value) {
        if (!supported) {
            return null;
        }

        switch (key) {
            case STRATEGY_SUPPORT:
                // STRATEGY_SUPPORT uses the dedicated strategy query; other keys pass their
                // integer code and the argument to getSystemData.
                return tgpaManager.getSupportStrategy();
            default:
                return tgpaManager.getSystemData(key.getKey(), value);
        }
    }

    @Override
    public void updateGameInfo(int key, String value) {
        if (!supported) {
            return;
        }

        String json = buildJsonEntry(key, value, VendorBridgeType.TGPABINDER_INTERNATIONAL);
        updateGameInfo(json);
    }

    @Override
    public void updateGameInfo(HashMap<Integer, String> values) {
        if (!supported) {
            return;
        }

        String json = buildJson(values, VendorBridgeType.TGPABINDER_INTERNATIONAL);
        updateGameInfo(json);
    }

    @Override
    public void updateGameInfo(String json) {
        if (!supported) {
            return;
        }

        // Strings of two characters or fewer, such as "{}", are not sent.
        if (json != null && json.length() > 2) {
            LogUtil.debug("binder v2 update game json: %s", json);
            tgpaManager.updateGameInfo(json);
        }
    }

    @Override
    public VendorErrCode isAvailable() {
        // Maps the manager's state: 0 supported, 1 auth failed, -1 not supported, anything else a
        // generic failure; only 0 sets supported.
        switch (tgpaManager.getSupportState()) {
            case 0:
                LogUtil.debug("binder protocol v2 is support.");
                supported = true;
                return VendorErrCode.SUCCESS;
            case 1:
                LogUtil.debug("binder protocol v2 auth failed.");
                return VendorErrCode.TGPA_BINDER_AUTH_FAILED;
            case -1:
                LogUtil.debug("binder protocol v2 is not support.");
                return VendorErrCode.TGPA_BINDER_NOT_SUPPORT;
            default:
                LogUtil.debug("binder protocol v2 sdk check failed.");
                return VendorErrCode.FAILED;
        }
    }

    @Override
    public void checkVendorServer() {
        tgpaManager.bind(AppUtil.getAppContext(), new CallBackBinder() {
            @Override
            public void bindCallBack() {
                LogUtil.debug("binder protocol v2, register callback success.");
                // Connect success is reported before the callback is registered and before the
                // strategy is pushed.
                if (isAvailable() == VendorErrCode.SUCCESS) {
                    listener.onConnectSuccess(TgpaBinderBridge.this);
                    tgpaManager.registerGameCallback(new TgpaBinderCallback(TgpaBinderBridge.this));
                    listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, tgpaManager.getSupportStrategy());
                }

                // Reached on both outcomes of the availability check.
                checkSuccessor();
            }
        });

        // If binding does not complete within 1000 ms, the successor check runs anyway; of this
        // check and the one from bindCallBack, only the first goes on.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtil.debug("binder protocol v2 bind timeout, is not available.");
                checkSuccessor();
            }
        }, 1000);
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.TGPABINDER_INTERNATIONAL;
    }
}
