package com.belmeno.mgpa.vendor.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.belmeno.mgpa.vendor.VendorBridgeManager;

import java.util.List;

/**
 * Binds the phone's standard game service: the service that answers ACTION. The game's permission
 * code and flags (the manager's config slots 1 and 2) go with the bind for the service to check.
 */
public final class BinderConnection {
    public static final String ACTION = "com.belmeno.mgpa.vendorsdk.action.GAME_SERVICE";

    public StandardBinderService service = null;
    public int supportState = -1;

    /**
     * Returns whether a service was found and the bind accepted. The callback runs on the main
     * thread once the service is connected; it never runs when none is.
     */
    public boolean bind(Context context, final CallBackBinder callBack) {
        if (context == null) {
            LogUtil.error("standard binder: context is null.");
            return false;
        }
        Intent intent = new Intent(ACTION);
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            LogUtil.debug("standard binder: no vendor game service on this phone.");
            return false;
        }
        ServiceInfo info = services.get(0).serviceInfo;
        intent.setComponent(new ComponentName(info.packageName, info.name));
        intent.putExtra("permissionCode", VendorBridgeManager.getConfigData(1));
        intent.putExtra("gameFlags", VendorBridgeManager.getConfigData(2));
        try {
            return context.bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    service = StandardBinderService.Stub.asInterface(binder);
                    callBack.bindCallBack();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    service = null;
                }
            }, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            LogUtil.error("standard binder: bind vendor game service failed.", e);
            return false;
        }
    }
}
