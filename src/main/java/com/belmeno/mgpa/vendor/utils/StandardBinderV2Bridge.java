/*
 * Vendor bridge that talks to a remote service held by a BinderConnection. checkVendorServer
 * binds. When binding reports back, it calls isAvailable, which refreshes the support state and
 * sets supported on state 0. Once supported, the listener is told, a callback object is registered
 * and the strategy string is pushed as STRATEGY_SUPPORT. In every case the successor check
 * follows, with a one-second timer as fallback. Game info goes out as JSON, and each remote call
 * needs supported, supportState 0 and a non-null service, with RemoteException swallowed.
 */
package com.belmeno.mgpa.vendor.utils;

import android.os.RemoteException;

import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorErrCode;
import com.belmeno.mgpa.vendor.VendorKey;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public final class StandardBinderV2Bridge extends BaseVendorBridge {
    public final BinderConnection client = new BinderConnection();
    /**
     * Set true only by isAvailable on support state 0 and never reset here; all data methods
     * return early while it is false.
     */
    public boolean supported = false;

    @Override
    public String getSSPHardwareData() {
        // SSP requests reuse the regular paths: hardware data is the fixed string "ERROR", and
        // both update overloads delegate to updateGameInfo.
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
                // Checks supportState as well as supported, because a later isAvailable call can
                // move the state away from 0 while supported stays true.
                if (client.supportState == 0) {
                    StandardBinderService service = client.service;
                    if (service != null) {
                        try {
                            // A RemoteException falls through to the null return below.
                            return service.getSupportStrategy();
                        } catch (RemoteException e) {
                        }
                    }
                }
                return null;
            default:
                // Other keys go to the service as their integer code from VendorKey.getKey,
                // together with the caller's argument.
                int vendorKey = key.getKey();
                if (client.supportState == 0) {
                    StandardBinderService service = client.service;
                    if (service != null) {
                        try {
                            return service.getSystemData(vendorKey, value);
                        } catch (RemoteException e) {
                            return null;
                        }
                    }
                }
                return null;
        }
    }

    @Override
    public void updateGameInfo(int key, String value) {
        if (!supported) {
            return;
        }

        String json = buildJsonEntry(key, value, VendorBridgeType.STANDARD_BINDER_V2);
        updateGameInfo(json);
    }

    @Override
    public void updateGameInfo(HashMap<Integer, String> values) {
        if (!supported) {
            return;
        }

        String json = buildJson(values, VendorBridgeType.STANDARD_BINDER_V2);
        updateGameInfo(json);
    }

    @Override
    public void updateGameInfo(String json) {
        if (!supported) {
            return;
        }

        // Skips null and strings of two characters or fewer, such as an empty JSON object "{}".
        if (json != null && json.length() > 2) {
            LogUtil.debug("binder v2 update game json: %s", json);
            if (client.supportState == 0) {
                StandardBinderService service = client.service;
                if (service != null) {
                    try {
                        service.updateGameInfo(json);
                    } catch (RemoteException e) {
                    }
                }
            }
        }
    }

    @Override
    public VendorErrCode isAvailable() {
        try {
            StandardBinderService service = client.service;
            if (service != null) {
                // Queried live on each call, so a later check can change the state from 0 to
                // another value.
                client.supportState = service.getSupportState();
            } else {
                // An unbound service counts as not supported.
                client.supportState = -1;
            }
        } catch (RemoteException e) {
            // keep the last known state
        }
        int state = client.supportState;
        // Only state 0 sets supported; 1, -1 and any other value return their own error codes and
        // leave the flag unchanged.
        if (state == 0) {
            LogUtil.debug("standard binder v2 is support.");
            supported = true;
            return VendorErrCode.SUCCESS;
        } else if (state == 1) {
            LogUtil.debug("standard binder v2 auth failed.");
            return VendorErrCode.TGPA_BINDER_AUTH_FAILED;
        } else if (state == -1) {
            LogUtil.debug("standard binder v2 is not support.");
            return VendorErrCode.TGPA_BINDER_NOT_SUPPORT;
        } else {
            LogUtil.debug("standard binder v2 sdk check failed.");
            return VendorErrCode.FAILED;
        }
    }

    @Override
    public void checkVendorServer() {
        client.bind(AppUtil.getAppContext(), new CallBackBinder() {
            @Override
            public void bindCallBack() {
                LogUtil.debug("standard binder v2, register callback success.");
                // On success the order is: the listener learns of this bridge first, then the
                // callback is registered, then the current strategy is reported.
                if (isAvailable() == VendorErrCode.SUCCESS) {
                    listener.onConnectSuccess(StandardBinderV2Bridge.this);
                    StandardBinderV2Callback callback = new StandardBinderV2Callback(StandardBinderV2Bridge.this);
                    if (client.supportState == 0) {
                        StandardBinderService service = client.service;
                        if (service != null) {
                            try {
                                service.registerCallback(callback);
                            } catch (RemoteException e) {
                            }
                        }
                    }
                    String supportStrategy = null;
                    if (client.supportState == 0) {
                        StandardBinderService service = client.service;
                        if (service != null) {
                            try {
                                supportStrategy = service.getSupportStrategy();
                            } catch (RemoteException e) {
                                supportStrategy = null;
                            }
                        }
                    }
                    // Reported even when the strategy is null, e.g. after a RemoteException or
                    // when the service is gone.
                    listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, supportStrategy);
                }

                // Reached after both success and failure of the availability check.
                checkSuccessor();
            }
        });

        // If binding does not complete within 1000 ms, the successor check runs anyway; of this
        // check and the one from bindCallBack, only the first goes on.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtil.debug("standard binder v2 bind timeout, is not available.");
                checkSuccessor();
            }
        }, 1000);
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.STANDARD_BINDER_V2;
    }
}
