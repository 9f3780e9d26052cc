package com.belmeno.mgpa.vendor.utils;

/**
 * Told when an OPPO game service connects or goes away.
 */
public interface ConnectListener {
    void onConnected();

    void onDisconnected();
}
