/*
 * Parses JSON pushed by the cosa game service into listener updates for OppoCosaBridge. The checks
 * run in a fixed order: IsSupport forwards the whole payload as strategy support, cpuLevel
 * forwards its value as temperature level, then station status and the available BSS list each
 * forward their own value. Only the first match fires, so a payload holding both cpuLevel and a
 * station status reports only the level.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorKey;

import java.util.Iterator;

import org.json.JSONObject;

public final class OppoCosaCallback implements CosaCallback {

    public final OppoCosaBridge bridge;

    public OppoCosaCallback(OppoCosaBridge bridge) {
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
            } else if (json.has(VendorKey.STA_STATUS.getKeyStr())) {
                bridge.listener.onUpdatePhoneInfo(VendorKey.STA_STATUS,
                        json.getString(VendorKey.STA_STATUS.getKeyStr()));
            } else if (json.has(VendorKey.AVAILABLE_BSS_LIST.getKeyStr())) {
                bridge.listener.onUpdatePhoneInfo(VendorKey.AVAILABLE_BSS_LIST,
                        json.getString(VendorKey.AVAILABLE_BSS_LIST.getKeyStr()));
            } else {
                // Otherwise each key is forwarded, as its VendorKey when known and as the raw
                // string when it maps to UNKNOWN.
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
