/*
 * Ethernet/Wi-Fi network policy that accepts everything: every availability, usability, retry,
 * prefetch, recovery and type check returns true. Callback registration goes through the base
 * class's registerType with key 1.
 */
package com.jalnovel.oversea.httpdns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

/**
 * 网络状态管理
 */

class EthWifiNetworkPolicy  extends NetworkPolicy{

    @Override
    public boolean isAvailable(Context context) {
        return true;
    }

    @Override
    public boolean registerCallback(Context context, ConnectivityManager.NetworkCallback callback) {
        // The result of registerType is passed straight back to the caller.
        return this.registerType(1, context, callback);
    }

    @Override
    public boolean isNetworkUsable(Context context ,Network network) {
        return true;
    }

    @Override
    public boolean supportsRetry(Context context) {
        return true;
    }

    @Override
    public boolean isPrefetchAllowed(Context context) {
        return true;
    }

    @Override
    public boolean isRecoverable(Context context) {
        return true;
    }

    @Override
    public String getTypeName() {
        return "TYPE_ETH_WIFI";
    }

    @Override
    public boolean isTypeSupported(int typeKey) {
        return true;
    }
}
