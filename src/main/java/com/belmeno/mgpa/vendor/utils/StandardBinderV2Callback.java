/*
 * Translates string-keyed events from the remote service into listener updates on the owning
 * bridge. Known keys map to VendorKey values, and low_battery reports FREQUENCY_SIGNAL "1"
 * whatever its value. input and display are only logged, and unknown keys pass through under their
 * raw name. Any exception, including the one a null key raises in the switch, is caught and logged
 * here.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorKey;

public final class StandardBinderV2Callback extends ICallBack2.Stub {
    public final StandardBinderV2Bridge bridge;

    public StandardBinderV2Callback(StandardBinderV2Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void systemCallBack(String key, String value) {
        try {
            LogUtil.debug("standard binder v2: callback type: %s, value: %s ", key, String.valueOf(value));
            switch (key) {
                case "thermal":
                    bridge.listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, value);
                    break;
                case "low_battery":
                    bridge.listener.onUpdatePhoneInfo(VendorKey.FREQUENCY_SIGNAL, "1");
                    break;
                case "sta_status":
                    bridge.listener.onUpdatePhoneInfo(VendorKey.STA_STATUS, value);
                    break;
                case "input":
                    LogUtil.debug("input=" + value);
                    break;
                case "display":
                    LogUtil.debug("display=" + value);
                    break;
                case "bss_list":
                    bridge.listener.onUpdatePhoneInfo(VendorKey.AVAILABLE_BSS_LIST, value);
                    break;
                default:
                    bridge.listener.onUpdatePhoneInfo(key, value);
                    break;
            }
        } catch (Exception e) {
            LogUtil.debug("standard binder v2 callback exception.");
        }
    }
}
