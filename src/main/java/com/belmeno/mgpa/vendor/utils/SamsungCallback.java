/*
 * Receives game-service callbacks for SamsungBridge: results are only logged, while system
 * callbacks pass their integer on as a temperature level string, so 3 becomes "3".
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorKey;
import com.samsung.android.game.gamelibnew.GameServiceHelper;

import java.util.Locale;

public final class SamsungCallback implements GameServiceHelper.Listener {

    public final SamsungBridge bridge;

    public SamsungCallback(SamsungBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void resultCallBack(int dataId, int result) {
        // Locale.ENGLISH keeps the formatted digits ASCII whatever the device locale.
        LogUtil.debug(String.format(Locale.ENGLISH, "samsung callback data id: %d , result: %d", dataId, result));
    }

    @Override
    public void systemCallBack(int data) {
        bridge.listener.onUpdatePhoneInfo(VendorKey.TEMPERATURE_LEVEL, String.valueOf(data));
    }
}
