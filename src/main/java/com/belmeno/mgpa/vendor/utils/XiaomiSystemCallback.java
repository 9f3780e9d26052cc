/*
 * Forwards Xiaomi system callbacks to XiaomiBridge's listener, as a VendorKey when the key string
 * maps to one and as the raw key string otherwise.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorKey;
import com.xiaomi.boostersdk.SystemCallback;

public final class XiaomiSystemCallback implements SystemCallback {

    public final XiaomiBridge bridge;

    public XiaomiSystemCallback(XiaomiBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void systemCallback(String strKey, String value) {
        try {
            // String.valueOf lets a null key log as "null".
            LogUtil.debug("xiaomi system callback key %s  value: %s ", String.valueOf(strKey), value);
            VendorKey key = VendorKey.getVendorKey(strKey);
            if (key != VendorKey.UNKNOWN) {
                bridge.listener.onUpdatePhoneInfo(key, value);
            } else {
                bridge.listener.onUpdatePhoneInfo(strKey, value);
            }
        } catch (Exception e) {
            LogUtil.debug("xiaomi system callback exception.");
        }
    }
}
