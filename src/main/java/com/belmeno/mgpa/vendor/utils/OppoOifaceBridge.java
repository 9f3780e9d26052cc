/*
 * Connects to the oiface system service by looking up its binder directly, then relays game info
 * and system-data queries to it as JSON. checkVendorServer resolves the binder, registers the
 * holder's callback and probes the current package. It then signals the OifaceBindListener built
 * with gameService and connectionListener. OppoOifaceConnectionListener confirms a version through
 * isAvailable, which sets connected, then registers an OifaceCallback and reports success and
 * strategy support. gameService holds the service and its state, and every remote call checks it
 * first.
 */
package com.belmeno.mgpa.vendor.utils;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public final class OppoOifaceBridge extends BaseVendorBridge {

    /**
     * Set only by isAvailable and never cleared here; it gates updates and getSystemData.
     */
    public boolean connected = false;

    public final GameManagerState gameService = new GameManagerState();

    public final OppoOifaceConnectionListener connectionListener = new OppoOifaceConnectionListener();

    @Override
    public void checkVendorServer() {
        Context appContext = AppUtil.getAppContext();
        Log.d("GameManager", "try to bind service oiface");
        OifaceHolder client = new OifaceHolder();
        OifaceBindListener bindCallback = new OifaceBindListener(gameService, client, connectionListener);
        // A null context skips the lookup, and neither bind callback runs; only the two error logs
        // are written.
        if (appContext == null) {
            Log.e("OIfaceService", "context is null.");
        } else {
            // Stored before the lookup so the outcome below is delivered through the holder.
            client.bindCallback = bindCallback;
            IOIfaceService service;
            try {
                // oiface is a hidden system service, looked up through ServiceManager by reflection
                Method checkService = Class.forName("android.os.ServiceManager")
                        .getDeclaredMethod("checkService", String.class);
                checkService.setAccessible(true);
                // checkService returns null instead of waiting when no such service is registered,
                // which the null branch handles.
                IBinder binder = (IBinder) checkService.invoke(null, "oiface");
                if (binder == null) {
                    service = null;
                } else {
                    // A local object is returned only when the service lives in this process;
                    // otherwise calls go through a Binder proxy.
                    IInterface localInterface = binder.queryLocalInterface("com.oppo.oiface.IOIfaceService");
                    if (localInterface instanceof IOIfaceService) {
                        service = (IOIfaceService) localInterface;
                    } else {
                        service = new IOIfaceService.Stub.Proxy(binder);
                    }
                }
                client.service = service;
            } catch (Exception e) {
                Log.e("OIfaceService", "can't find oiface service");
                service = null;
            }
            boolean bound = false;
            if (service != null) {
                try {
                    // The bind counts as successful only if registering the callback and reading
                    // the current package both succeed; if either throws, bound stays false.
                    service.registerCallback(client.callback);
                    client.service.checkCurrentPackage();
                    bound = true;
                } catch (DeadObjectException e) {
                    Log.d("OIfaceService", "game service current package err: " + e);
                    client.service = null;
                } catch (Throwable e) {
                    Log.d("OIfaceService", "current package error" + e);
                }
            }
            // Whenever a context exists, exactly one of onConnected or onDisconnected runs, and
            // the early return skips the failure log.
            if (bound) {
                client.bindCallback.onConnected();
                return;
            }
            // Reached when the service is missing or probing threw; the failure log below also
            // runs.
            client.bindCallback.onDisconnected();
        }
        Log.d("GameManager", "bind oiface service failed!");
    }

    @Override
    public String getSystemData(final VendorKey key, final String systemData) {
        if (!connected) return null;

        // Keys numbered at or above SUPPORT_DUAL_WIFI get null without contacting oiface; only
        // lower-numbered keys are wrapped and sent.
        if (key.getKey() >= VendorKey.SUPPORT_DUAL_WIFI.getKey()) {
            LogUtil.debug("oppo oiface maybe don't support this func, key: " + key.getKey());
            return null;
        }

        try {
            JSONObject json = new JSONObject();
            // The request is a one-entry JSON object mapping the key string to systemData, and the
            // reply string is returned.
            json.put(key.getKeyStr(), systemData);

            GameService service = gameService.service;
            if (service != null && gameService.state != ServiceState.NONE) {
                return service.getSystemData(json.toString());
            }
            Log.d("GameManager", "game service is not available");
            return null;
        } catch (Throwable e) {
            LogUtil.debug("oppo get system data exception!");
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
        // A null version marks the device unsupported and leaves connected false.
        if (version == null) return VendorErrCode.OPPO_MOBILE_NOT_SUPPORT_SDK;

        connected = true;
        return VendorErrCode.SUCCESS;
    }

    @Override
    public void updateGameInfo(int eventId, String event) {
        if (connected) {
            // The pair is tagged with the OPPO bridge type and sent through the string overload.
            String json = buildJsonEntry(eventId, event, VendorBridgeType.OPPO);
            updateGameInfo(json);
        }
    }

    /**
     * The SSP variants reach the same oiface service as the plain updates.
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
        // Payloads of two characters or fewer, such as "{}", are not sent.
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
            String json = buildJson(gameInfo, VendorBridgeType.OPPO);
            updateGameInfo(json);
        }
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.OPPO;
    }

    @Override
    public String getSSPHardwareData() {
        return "ERROR";
    }

    @Override
    public boolean isSSPAvailable() {
        // Reports SSP support unconditionally, even before the service has connected.
        return true;
    }

    /**
     * Non-static inner class, so it can call the bridge's isAvailable and reach its gameService
     * and listener.
     */
    class OppoOifaceConnectionListener implements ConnectListener {
        @Override
        public void onConnected() {
            if (VendorErrCode.SUCCESS == isAvailable()) {
                LogUtil.debug("oppo bind oiface service success, sdk is available.");
                LogUtil.debug("oppo sdk should register callback timely after bind success, the app's certify will be done.");
                // The log notes that certification depends on prompt registration, so the callback
                // is registered before success is reported.
                OifaceCallback callback = new OifaceCallback(OppoOifaceBridge.this);
                GameService service = gameService.service;
                if (service != null && gameService.state != ServiceState.NONE) {
                    service.registerCallback(callback);
                } else {
                    Log.d("GameManager", "game service is not available");
                }
                // Success is reported even when registration was skipped because the service had
                // gone.
                listener.onConnectSuccess(OppoOifaceBridge.this);
                String strategySupport;
                GameService currentService = gameService.service;
                if (currentService != null && gameService.state != ServiceState.NONE) {
                    strategySupport = currentService.getCurrentPackage();
                } else {
                    Log.d("GameManager", "game service is not available");
                    strategySupport = null;
                }
                // The current package string, or null if the service is unavailable, is published
                // as strategy support.
                listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, strategySupport);
            } else {
                LogUtil.debug("oppo sdk is not available.");
            }
            // Runs after either branch, so checkSuccessor follows both a supported and an
            // unsupported result.
            checkSuccessor();
        }

        @Override
        public void onDisconnected() {
            LogUtil.debug("oppo bind service failed, sdk is not available.");
            checkSuccessor();
        }
    }

}
