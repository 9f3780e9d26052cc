/*
 * Passes each thermal-control level from the Xiaomi SDK to the bridge's listener as a temperature
 * level string, so 2 becomes "2".
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorKey;
import com.xiaomi.boostersdk.GameBoosterEngineCallback;

public final class XiaomiThermalCallback implements GameBoosterEngineCallback {

    public final XiaomiBridge bridge;

    public XiaomiThermalCallback(XiaomiBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onThermalControlChanged(int level) {
        bridge.listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, String.valueOf(level));
    }
}
