/*
 * Binds to an external game SDK service and wraps its remote interface, so callers can query the
 * version, current package and system data, push game info, and receive events as JSON.
 * connectService starts the bind. The inner connection object then fills gameSdk, registers
 * callbackStub with the service and notifies the listener, and it clears gameSdk again on
 * disconnect, binding death or null binding. Every remote call first checks gameSdk and returns
 * null or does nothing when it is unset. A DeadObjectException drops the reference, so later calls
 * stop trying until the next connect.
 */
package com.belmeno.mgpa.vendor.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import java.util.Collections;

import org.json.JSONObject;

public final class CosaServiceClient extends GameService {
    /**
     * Remote interface: null until onServiceConnected, and null again after any disconnect event
     * or a DeadObjectException from a call.
     */
    public CosaGameSdkService gameSdk = null;
    public ConnectListener listener = null;
    /**
     * Consumer that systemCallBack forwards to; it may be set before the service is connected.
     */
    public CosaCallback callback = null;
    /**
     * Binder object handed to the service in registerCallbackOnService; it reads the callback
     * field at event time, so replacing callback needs no new registration.
     */
    public final CosaCallbackStub callbackStub = new CosaCallbackStub();
    public final CosaServiceConnection serviceConnection = new CosaServiceConnection();

    @Override
    public String getVersion() {
        if (gameSdk == null) {
            Log.d("CosaService", "game service is not available");
            return null;
        }

        try {
            // Appends a fixed suffix: a service version of "V" gives "V:4.1".
            return gameSdk.getVersion() + ":4.1";
        } catch (DeadObjectException e) {
            Log.d("CosaService", "game service current package err: " + e);
            // A dead binder means the remote side is gone; clearing the reference makes later
            // calls return early instead of failing again.
            gameSdk = null;
        } catch (Throwable e) {
            Log.d("CosaService", "current package error" + e);
        }
        return null;
    }

    @Override
    public String getCurrentPackage() {
        if (gameSdk == null) {
            Log.d("CosaService", "game service is not available");
            return null;
        }

        try {
            return gameSdk.getCurrentPackage();
        } catch (DeadObjectException e) {
            Log.d("CosaService", "game service current package err: " + e);
            gameSdk = null;
        } catch (Throwable e) {
            Log.d("CosaService", "current package error" + e);
        }
        return null;
    }

    @Override
    public String getSystemData(String value) {
        if (gameSdk == null) {
            Log.d("CosaService", "game service is not available");
            return null;
        }

        String retValue = null;
        try {
            retValue = gameSdk.getSystemData(value);
        } catch (DeadObjectException e) {
            Log.d("CosaService", "game service current package err: " + e);
            gameSdk = null;
        } catch (Throwable e) {
            Log.d("CosaService", "current package error" + e);
        }

        return retValue;
    }

    @Override
    public void updateGameInfo(String value) {
        if (gameSdk == null) {
            Log.d("CosaService", "game service is not available");
            return;
        }
        try {
            gameSdk.updateGameInfo(value);
        } catch (DeadObjectException e) {
            Log.d("CosaService", "game service current package err: " + e);
            gameSdk = null;
        } catch (Throwable e) {
            Log.d("CosaService", "current package error" + e);
        }
    }

    @Override
    public void registerCallback(CosaCallback callback) {
        // Stored even when unconnected, so the stub delivers events to it once the service
        // connects and registers the stub.
        this.callback = callback;
        if (gameSdk == null) {
            Log.d("CosaService", "game service is not available");
            return;
        }

        try {
            // The stub was already registered on connect; this call does not pass the new callback
            // object to the service.
            gameSdk.refreshCallback();
        } catch (DeadObjectException e) {
            Log.d("CosaService", "game service current package err: " + e);
            gameSdk = null;
        } catch (Throwable e) {
            Log.d("CosaService", "current package error" + e);
        }
    }

    public boolean connectService(Context context, ConnectListener connectListener) {
        if (null == context) {
            Log.e("CosaService", "context is null.");
            return false;
        }

        boolean bindFlag = false;
        // Set before binding so it is in place when the connection callbacks run.
        listener = connectListener;
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.oplus.cosa", "com.oplus.cosa.gamemanagersdk.CosaGameSdkService"));
        try {
            // BIND_AUTO_CREATE starts the service if it is not running.
            bindFlag = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            Log.d("CosaService", bindFlag ? "bind service success." : "bind service failed.");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("CosaService", "Permission denied.");
        }

        // True means only that the bind request was accepted; gameSdk stays null until
        // onServiceConnected.
        return bindFlag;
    }

    private class CosaServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("CosaService", "game service connect!");
            if (service == null) {
                gameSdk = null;
            } else {
                // use the local object when the service lives in this process, else a proxy
                IInterface localInterface = service.queryLocalInterface("com.oplus.cosa.gamemanagersdk.ICosaGameSdkService");
                gameSdk = localInterface instanceof CosaGameSdkService
                        ? (CosaGameSdkService) localInterface
                        : new CosaGameSdkService.AudioApi.Proxy(service);
            }
            // Registration runs before the listener is told, so a listener that queries the
            // service finds callbacks already wired; a null binder makes it return false.
            boolean result = registerCallbackOnService(CosaServiceClient.this);
            if (result) {
                Log.d("CosaService", "game service register callback ok!");
            }

            if (listener != null) {
                listener.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("CosaService", "game service disconnect");
            gameSdk = null;
            if (listener != null) {
                listener.onDisconnected();
            }
        }

        @Override
        public void onBindingDied(ComponentName name) {
            Log.d("CosaService", "game service onBindingDied");
            gameSdk = null;
            if (listener != null) {
                listener.onDisconnected();
            }

        }

        @Override
        public void onNullBinding(ComponentName name) {
            Log.d("CosaService", "game service onNullBinding");
            gameSdk = null;
            if (listener != null) {
                listener.onDisconnected();
            }
        }
    }

    /**
     * Returns true only when the service accepted the stub; false when unbound, on a dead binder
     * (which also clears gameSdk) or on any other error.
     */
    public static boolean registerCallbackOnService(CosaServiceClient serviceClient) {
        if (serviceClient.gameSdk != null) {
            try {
                boolean result = serviceClient.gameSdk.registerCallback(serviceClient.callbackStub);
                return result;
            } catch (DeadObjectException e) {
                Log.d("CosaService", "game service current package err: " + e);
                serviceClient.gameSdk = null;
                return false;
            } catch (Throwable e) {
                Log.d("CosaService", "current package error" + e);
                return false;
            }
        }

        return false;
    }

    private final class CosaCallbackStub extends CosaCallbackBase {

        @Override
        public void systemCallBack(String key, String value) {
            CosaCallback callback = CosaServiceClient.this.callback;
            if (callback != null) {
                // Wraps each event as a one-entry JSON object, e.g. key "k" with value "v" gives
                // {"k":"v"}; nothing is sent while no callback is registered.
                callback.onCallbackContent(new JSONObject(Collections.singletonMap(key, value)).toString());
            }
        }
    }
}
