/*
 * Binds to a game service through CosaServiceClient, then relays game info and system-data queries
 * to it as JSON strings. checkVendorServer starts the bind and passes gameService and
 * connectionListener to a CosaBindListener. The listener's onConnected calls isAvailable, which
 * sets connected only when the service reports a version. It then registers an OppoCosaCallback
 * and reports success and the current package as strategy support. Every call into the service
 * first checks that gameService holds a service whose state is not NONE, and both outcomes end in
 * checkSuccessor.
 */
package com.belmeno.mgpa.vendor.utils;

import android.content.Context;
import android.util.Log;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;

import java.util.HashMap;

import org.json.JSONObject;

public final class OppoCosaBridge extends BaseVendorBridge {

    /**
     * Set only by isAvailable and never cleared in this class; it gates every update and
     * getSystemData.
     */
    public boolean connected = false;

    /**
     * Holds the bound service and its state; it is passed to the bind listener and read before
     * each remote call.
     */
    public final GameManagerState gameService = new GameManagerState();

    public final OppoCosaConnectionListener connectionListener = new OppoCosaConnectionListener();

    @Override
    public void checkVendorServer() {
        Context appContext = AppUtil.getAppContext();
        Log.d("GameManager", "try to bind service cosa");
        CosaServiceClient client = new CosaServiceClient();
        // A false return means binding never started, so the state is reset to NONE and the
        // failure path runs at once, still reaching checkSuccessor.
        if (!client.connectService(appContext, new CosaBindListener(gameService, client, connectionListener))) {
            Log.d("GameManager", "bind cosa service failed!");
            gameService.state = ServiceState.NONE;
            connectionListener.onDisconnected();
        }
    }

    @Override
    public String getSystemData(final VendorKey key, final String systemData) {
        // Returns null until isAvailable has confirmed a version.
        if (!connected) return null;
        try {
            JSONObject json = new JSONObject();
            // The query is wrapped as a one-entry JSON object mapping the key string to
            // systemData, and the service's reply string is returned.
            json.put(key.getKeyStr(), systemData);
            LogUtil.debug("oppo get system data: %s", json.toString());

            GameService service = gameService.service;
            if (service != null && gameService.state != ServiceState.NONE) {
                return service.getSystemData(json.toString());
            }
            Log.d("GameManager", "game service is not available");
            return null;
        } catch (Throwable e) {
            LogUtil.error("oppo get system data exception!");
        }
        return null;
    }

    @Override
    public VendorErrCode isAvailable() {
        String version;
        GameService service = gameService.service;
        if (service != null && gameService.state != ServiceState.NONE) {
            version = service.getVersion();
        } else {
            Log.d("GameManager", "game service is not available");
            version = null;
        }
        // A null version, whether the service is missing or returned none, marks the device
        // unsupported and leaves connected unchanged.
        if (version == null) return VendorErrCode.OPPO_MOBILE_NOT_SUPPORT_SDK;

        connected = true;
        return VendorErrCode.SUCCESS;
    }

    @Override
    public void updateGameInfo(int eventId, String event) {
        if (connected) {
            // The single id and value pair becomes JSON tagged with the OPPO_COSA bridge type,
            // then goes through the string overload.
            String json = buildJsonEntry(eventId, event, VendorBridgeType.OPPO_COSA);
            updateGameInfo(json);
        }
    }

    /**
     * The SSP variants route to the same service as the plain updates.
     */
    @Override
    public void updateGameInfoToSSP(int infoId, String info) {
        updateGameInfo(infoId, info);
    }

    @Override
    public void updateGameInfoToSSP(HashMap<Integer, String> gameData) {
        updateGameInfo(gameData);
    }

    @Override
    public void updateGameInfo(String json) {
        // The length check skips near-empty payloads such as "{}" (two characters), so only JSON
        // with content is sent.
        if (connected && json != null && json.length() > 2) {
            LogUtil.debug("oppo update game json: %s", json);
            GameService service = gameService.service;
            if (service != null && gameService.state != ServiceState.NONE) {
                service.updateGameInfo(json);
                return;
            }
            Log.d("GameManager", "game service is not available");
        }
    }

    @Override
    public void updateGameInfo(HashMap<Integer, String> gameInfo) {
        if (connected) {
            String json = buildJson(gameInfo, VendorBridgeType.OPPO_COSA);
            updateGameInfo(json);
        }
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.OPPO_COSA;
    }

    @Override
    public String getSSPHardwareData() {
        // No hardware data is offered; callers get the literal ERROR.
        return "ERROR";
    }

    /**
     * Non-static inner class, so it can call isAvailable and read the enclosing bridge's
     * gameService and listener.
     */
    class OppoCosaConnectionListener implements ConnectListener {
        @Override
        public void onConnected() {
            if (VendorErrCode.SUCCESS == isAvailable()) {
                LogUtil.debug("bind cosa service success, service is available.");
                // The log says registering promptly after binding completes the app's
                // certification, so registration happens before success is reported.
                LogUtil.debug("oppo sdk should register callback timely after bind success, the app's certify will be done.");
                OppoCosaCallback callback = new OppoCosaCallback(OppoCosaBridge.this);
                GameService service = gameService.service;
                if (service != null && gameService.state != ServiceState.NONE) {
                    service.registerCallback(callback);
                } else {
                    Log.d("GameManager", "game service is not available");
                }
                // Success is reported even when registration was skipped because the service had
                // gone.
                listener.onConnectSuccess(OppoCosaBridge.this);
                String strategySupport;
                GameService currentService = gameService.service;
                if (currentService != null && gameService.state != ServiceState.NONE) {
                    strategySupport = currentService.getCurrentPackage();
                } else {
                    Log.d("GameManager", "game service is not available");
                    strategySupport = null;
                }
                // The current package string, or null, is published as strategy support.
                listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, strategySupport);
            } else {
                LogUtil.debug("cosa service is not available.");
            }
            // Reached in both branches, so checkSuccessor runs whether or not a version was found.
            checkSuccessor();
        }

        @Override
        public void onDisconnected() {
            LogUtil.debug("bind cosa service failed, service is not available.");
            checkSuccessor();
        }
    }

}
