/*
 * Receives key and value pushes from the bound service and turns them into listener updates for
 * the owning StandardBinderV1Bridge, mapping known string keys to VendorKey values and passing
 * unknown ones through by their raw name.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorKey;

public final class StandardBinderV1CallBack extends ICallBack2.Stub {
    public final StandardBinderV1Bridge bridge;

    public StandardBinderV1CallBack(StandardBinderV1Bridge sdk) {
        this.bridge = sdk;
    }

    @Override
    public void systemCallBack(String key, String value) {
        try {
            LogUtil.debug("standard binder v1: callback type: %s, value: %s ", key, String.valueOf(value));
            // A null key makes the string switch throw NullPointerException, which the catch below
            // absorbs along with a failure from a null listener.
            switch (key) {
                case "sta_status":
                    bridge.listener.onUpdatePhoneInfo(VendorKey.STA_STATUS, value);
                    break;
                case "bss_list":
                    bridge.listener.onUpdatePhoneInfo(VendorKey.AVAILABLE_BSS_LIST, value);
                    break;
                case "input":
                    LogUtil.debug("input: %s", value);
                    break;
                case "display":
                    LogUtil.debug("display: %s", value);
                    break;
                case "thermal":
                    bridge.listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, value);
                    break;
                case "low_battery":
                    // The pushed value is ignored here; a low battery event always reports 1.
                    bridge.listener.onUpdatePhoneInfo(VendorKey.FREQUENCY_SIGNAL, "1");
                    break;
                default:
                    bridge.listener.onUpdatePhoneInfo(key, value);
            }
        } catch (Exception e) {
            LogUtil.debug("standard binder v1 callback exception.");
        }
    }
}
