package com.belmeno.mgpa.vendor.utils;

import android.os.DeadObjectException;
import android.util.Log;

import java.util.Collections;

import org.json.JSONObject;

/**
 * Client of OPPO's oiface system service, which OppoOifaceBridge looks up and fills in. Every call
 * answers null or does nothing while service is null; a dead service is dropped.
 */
public final class OifaceHolder extends GameService {
    public ConnectListener bindCallback = null;
    public IOIfaceService service = null;
    public CosaCallback contentCallback = null;

    /**
     * Registered with the service; hands each event on as {key: value} to the current content
     * callback.
     */
    public final CosaCallbackBase callback = new CosaCallbackBase() {
        @Override
        public void systemCallBack(String key, String value) {
            CosaCallback target = contentCallback;
            if (target != null) {
                target.onCallbackContent(new JSONObject(Collections.singletonMap(key, value)).toString());
            }
        }
    };

    @Override
    public String getVersion() {
        if (service == null) {
            Log.d("OIfaceService", "game service is not available");
            return null;
        }
        try {
            return service.getVersion();
        } catch (DeadObjectException e) {
            Log.d("OIfaceService", "game service version err: " + e);
            service = null;
        } catch (Throwable e) {
            Log.d("OIfaceService", "version error" + e);
        }
        return null;
    }

    @Override
    public String getCurrentPackage() {
        if (service == null) {
            Log.d("OIfaceService", "game service is not available");
            return null;
        }
        try {
            return service.checkCurrentPackage();
        } catch (DeadObjectException e) {
            Log.d("OIfaceService", "game service current package err: " + e);
            service = null;
        } catch (Throwable e) {
            Log.d("OIfaceService", "current package error" + e);
        }
        return null;
    }

    @Override
    public String getSystemData(String value) {
        if (service == null) {
            Log.d("OIfaceService", "game service is not available");
            return null;
        }
        try {
            return service.getSystemData(value);
        } catch (DeadObjectException e) {
            Log.d("OIfaceService", "game service system data err: " + e);
            service = null;
        } catch (Throwable e) {
            Log.d("OIfaceService", "system data error" + e);
        }
        return null;
    }

    @Override
    public void updateGameInfo(String value) {
        if (service == null) {
            Log.d("OIfaceService", "game service is not available");
            return;
        }
        try {
            service.updateGameInfo(value);
        } catch (DeadObjectException e) {
            Log.d("OIfaceService", "game service update err: " + e);
            service = null;
        } catch (Throwable e) {
            Log.d("OIfaceService", "update error" + e);
        }
    }

    /**
     * The service already holds the callback binder from the bind, so only the target changes.
     */
    @Override
    public void registerCallback(CosaCallback callback) {
        contentCallback = callback;
    }
}
