package com.belmeno.mgpa.vendorsdk.v2_0;

import android.content.Context;
import android.os.RemoteException;

import com.belmeno.mgpa.vendor.utils.BinderConnection;
import com.belmeno.mgpa.vendor.utils.CallBackBinder;
import com.belmeno.mgpa.vendor.utils.ICallBack2;
import com.belmeno.mgpa.vendor.utils.StandardBinderService;

/**
 * The binder protocol v2 client: the phone's standard game service through a BinderConnection,
 * with remote failures turned into "not supported" answers (-1 or null).
 */
public class TGPAManager {
    private final BinderConnection connection = new BinderConnection();

    /**
     * The callback runs once the service is connected, never when no service is found.
     */
    public boolean bind(Context context, CallBackBinder callback) {
        return connection.bind(context, callback);
    }

    public int getSupportState() {
        StandardBinderService service = connection.service;
        try {
            return service == null ? -1 : service.getSupportState();
        } catch (RemoteException e) {
            return -1;
        }
    }

    public String getSupportStrategy() {
        StandardBinderService service = connection.service;
        try {
            return service == null ? null : service.getSupportStrategy();
        } catch (RemoteException e) {
            return null;
        }
    }

    public String getSystemData(int key, String value) {
        StandardBinderService service = connection.service;
        try {
            return service == null ? null : service.getSystemData(key, value);
        } catch (RemoteException e) {
            return null;
        }
    }

    public void updateGameInfo(String json) {
        StandardBinderService service = connection.service;
        try {
            if (service != null) {
                service.updateGameInfo(json);
            }
        } catch (RemoteException e) {
            // the update is best effort
        }
    }

    public void registerGameCallback(ICallBack2.Stub callback) {
        StandardBinderService service = connection.service;
        try {
            if (service != null) {
                service.registerCallback(callback);
            }
        } catch (RemoteException e) {
            // registration is best effort
        }
    }
}
