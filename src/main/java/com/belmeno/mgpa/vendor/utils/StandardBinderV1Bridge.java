/*
 * Implements a chain link that binds a standard binder service, reads its support state and, once
 * supported, forwards game data to it as JSON and serves system data read from it.
 * checkVendorServer starts the bind and a timeout; the bind callback calls isAvailable, which
 * caches the service's support state in the connection, and only state 0 sets the supported flag
 * that gates the get and update methods. A StandardBinderV1CallBack registered on the service
 * carries pushed events back to the listener.
 */
package com.belmeno.mgpa.vendor.utils;

import android.os.RemoteException;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public final class StandardBinderV1Bridge extends BaseVendorBridge {
    public final BinderConnection connection = new BinderConnection();
    public boolean supported = false;

    public StandardBinderV1Bridge() {
        super();
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.STANDARD_BINDER_V1;
    }

    /**
     * Binds the service and also starts a one second timer. Both the bind callback and the timer
     * call checkSuccessor; the first of them advances the chain.
     */
    @Override
    public void checkVendorServer() {
        CallBackBinder connectBlock = new CallBackBinder() {
            @Override
            public void bindCallBack() {
                // isAvailable also refreshes connection.supportState from the service, so the
                // state-0 checks below see the freshly read value.
                if (StandardBinderV1Bridge.this.isAvailable() == VendorErrCode.SUCCESS) {
                    LogUtil.debug("standard binder v1, bind service success.");

                    StandardBinderV1Bridge.this.listener.onConnectSuccess(StandardBinderV1Bridge.this);
                    BinderConnection connection = StandardBinderV1Bridge.this.connection;
                    StandardBinderV1CallBack callBack = new StandardBinderV1CallBack(StandardBinderV1Bridge.this);
                    if (connection.supportState == 0) {
                        StandardBinderService service = connection.service;
                        if (service != null) {
                            try {
                                // Registers this bridge's callback so later pushes from the
                                // service reach the listener; a RemoteException just skips it.
                                service.registerCallback(callBack);
                            } catch (RemoteException e) {
                                // registration is best effort
                            }
                        }
                    }
                    String supportStrategy = null;
                    if (connection.supportState == 0) {
                        StandardBinderService service = connection.service;
                        if (service != null) {
                            try {
                                supportStrategy = service.getSupportStrategy();
                            } catch (RemoteException e) {
                                supportStrategy = null;
                            }
                        }
                    }
                    // Reported even when no strategy was read, in which case the listener gets
                    // null.
                    StandardBinderV1Bridge.this.listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, supportStrategy);
                } else {
                    LogUtil.debug("standard binder v1, bind service failed.");
                }
                // Runs on success and failure alike, so the chain moves on either way; if the
                // timer fired first, this returns without effect.
                StandardBinderV1Bridge.this.checkSuccessor();
            }
        };
        this.connection.bind(AppUtil.getAppContext(), connectBlock);
        // 超时时间
        long TIMEOUT = 1000;
        // Fires once after 1000 ms whatever the bind outcome; when the bind callback already
        // advanced the chain, the guard in checkSuccessor makes this do nothing, and when the bind
        // never answers, this is what moves on.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtil.debug("standard binder v1 bind timeout, is not available.");
                StandardBinderV1Bridge.this.checkSuccessor();
            }
        }, TIMEOUT);
    }

    @Override
    public VendorErrCode isAvailable() {
        // A missing service counts as state -1, while a RemoteException keeps whatever state was
        // stored before.
        try {
            StandardBinderService service = this.connection.service;
            if (service != null) {
                this.connection.supportState = service.getSupportState();
            } else {
                this.connection.supportState = -1;
            }
        } catch (RemoteException e) {
            // keep the previous support state
        }
        // 0 means supported, 1 auth failed, -1 not supported and anything else a failed check;
        // supported is set true on 0 and not cleared by the other cases.
        switch (this.connection.supportState) {
            case 0:
                LogUtil.debug("standard binder v1 is support.");
                this.supported = true;
                return VendorErrCode.SUCCESS;
            case 1:
                LogUtil.debug("standard binder v1 auth failed.");
                return VendorErrCode.TGPA_BINDER_AUTH_FAILED;
            case -1:
                LogUtil.debug("standard binder v1 is not support.");
                return VendorErrCode.TGPA_BINDER_NOT_SUPPORT;
            default:
                LogUtil.debug("standard binder v1 sdk check failed.");
                return VendorErrCode.FAILED;
        }
    }

    @Override
    public String getSystemData(VendorKey key, String packageName) {
        if (this.supported) {
            switch (key) {
                case STRATEGY_SUPPORT:
                    if (this.connection.supportState == 0) {
                        StandardBinderService service = this.connection.service;
                        if (service != null) {
                            try {
                                return service.getSupportStrategy();
                            } catch (RemoteException e) {
                                // fall through to null
                            }
                        }
                    }
                    // A strategy that could not be read leaves the switch and ends in the null
                    // below.
                    break;
                default:
                    if (this.connection.supportState == 0) {
                        StandardBinderService service = this.connection.service;
                        if (service != null) {
                            try {
                                // Other keys are asked for by their numeric id together with the
                                // caller's package name.
                                return service.getSystemData(key.getKey(), packageName);
                            } catch (RemoteException e) {
                                return null;
                            }
                        }
                    }
                    return null;
            }
        }
        return null;
    }

    @Override
    public void updateGameInfo(int key, String data) {
        if (!this.supported) {
            return;
        }
        String json = BaseVendorBridge.buildJsonEntry(key, data, this.getBridgeType());
        updateGameInfo(json);
    }

    @Override
    public void updateGameInfo(String json) {
        if (!this.supported) {
            return;
        }
        // Drops null and anything of two characters or fewer, such as the empty object {}.
        if (json == null || json.length() <= 2) {
            return;
        }
        LogUtil.debug("binder v1 update game json: %s", json);
        if (this.connection.supportState == 0) {
            StandardBinderService service = this.connection.service;
            if (service != null) {
                try {
                    service.updateGameInfo(json);
                } catch (RemoteException e) {
                    // report is best effort
                }
            }
        }
    }

    @Override
    public void updateGameInfo(HashMap<Integer, String> kv) {
        if (!this.supported) {
            return;
        }
        String json = BaseVendorBridge.buildJson(kv, this.getBridgeType());
        updateGameInfo(json);
    }

    @Override
    public boolean isSSPAvailable() {
        // Always claims SSP support, but the SSP methods below delegate to the normal update
        // paths, so they still send nothing until supported is true.
        return true;
    }

    @Override
    public String getSSPHardwareData() {
        return "ERROR";
    }

    @Override
    public void updateGameInfoToSSP(int key, String data) {
        updateGameInfo(key, data);
    }

    @Override
    public void updateGameInfoToSSP(HashMap<Integer, String> kv) {
        updateGameInfo(kv);
    }
}
