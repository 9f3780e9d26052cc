/*
 * NetworkPolicy variant whose every check reports true, so availability, stack support, network
 * validity, and the mobile, VPN and Wi-Fi tests always pass. It reports the combined type name
 * TYPE_WIFI_MOBILE.
 */
package com.jalnovel.oversea.httpdns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

/**
 * 所有检测均视为可用。
 */
class PermissiveNetworkChecker extends NetworkPolicy {

    @Override
    public String getTypeName() {
        return "TYPE_WIFI_MOBILE";
    }

    @Override
    public boolean isStackSupported(int stackType) {
        return true;
    }

    @Override
    public boolean isAvailable(Context context) {
        return true;
    }

    /**
     * Registration goes through the inherited registerType with type 0, and its result is returned
     * as is.
     */
    @Override
    public boolean registerCallback(Context context, ConnectivityManager.NetworkCallback callback) {
        return registerType(0, context, callback);
    }

    @Override
    public boolean isNetworkValid(Context context, Network network) { return true; }

    @Override
    public boolean isMobileAllowed(Context context) { return true; }

    @Override
    public boolean isVpnAllowed(Context context) { return true; }

    @Override
    public boolean isWifiAvailable(Context context) { return true; }
}
