/*
 * Parses JSON pushed by the oiface service and forwards it to the owning bridge's listener. A
 * payload containing IsSupport is passed whole as strategy support, and one containing cpuLevel
 * passes just that value as temperature level. Any other payload is split key by key. Because the
 * checks run in order, a payload with both IsSupport and cpuLevel reports only strategy support.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorKey;

import java.util.Iterator;

import org.json.JSONObject;

public final class OifaceCallback implements CosaCallback {

    public final OppoOifaceBridge bridge;

    public OifaceCallback(OppoOifaceBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onCallbackContent(String content) {
        try {
            LogUtil.debug("oppo callback content: %s", content);
            JSONObject json = new JSONObject(content);
            if (json.has("IsSupport")) {
                bridge.listener.onUpdatePhoneInfo(VendorKey.STRATEGY_SUPPORT, content);
            } else if (json.has("cpuLevel")) {
                bridge.listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, json.getString("cpuLevel"));
            } else {
                // Known keys go out as their VendorKey and unrecognised ones as the raw key
                // string, so no field is dropped.
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String keyStr = keys.next();
                    VendorKey vendorKey = VendorKey.getVendorKey(keyStr);
                    if (vendorKey != VendorKey.UNKNOWN) {
                        bridge.listener.onUpdatePhoneInfo(vendorKey, json.getString(keyStr));
                    } else {
                        bridge.listener.onUpdatePhoneInfo(keyStr, json.getString(keyStr));
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.debug("oppo callback content parse json exception.");
        }
    }
}
