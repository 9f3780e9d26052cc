/*
 * Turns manager events into listener updates on the owning bridge. thermal becomes
 * TEMPERATURE_LEVEL, and low_battery reports FREQUENCY_SIGNAL "1" whatever its value. input and
 * display are only logged, and other keys are forwarded under their raw name. Exceptions,
 * including one from a null key, are caught and logged.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorKey;

public final class TgpaBinderCallback extends ICallBack2.Stub {
    public final TgpaBinderBridge bridge;

    public TgpaBinderCallback(TgpaBinderBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void systemCallBack(String key, String value) {
        try {
            LogUtil.debug("binder protocol v2: callback type: %s, value: %s ", key, String.valueOf(value));
            switch (key) {
                case "thermal":
                    bridge.listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, value);
                    break;
                case "low_battery":
                    bridge.listener.onUpdatePhoneInfo(VendorKey.FREQUENCY_SIGNAL, "1");
                    break;
                case "input":
                    LogUtil.debug("input=" + value);
                    break;
                case "display":
                    LogUtil.debug("display=" + value);
                    break;
                default:
                    bridge.listener.onUpdatePhoneInfo(key, value);
                    break;
            }
        } catch (Exception e) {
            LogUtil.debug("binder protocol v2 callback exception.");
        }
    }
}
