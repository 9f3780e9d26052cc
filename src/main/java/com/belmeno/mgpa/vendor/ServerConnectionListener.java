package com.belmeno.mgpa.vendor;

/**
 * The host's listener of the vendor bridge chain.
 */
public interface ServerConnectionListener {
    void onConnectSuccess(VendorBridgeType type);

    /**
     * The chain has been walked, whether or not a bridge connected.
     */
    void onConnectFinished();

    void onConnectFail();

    void onConnectionBroken();

    void onUpdatePhoneInfo(VendorKey key, String value);

    void onUpdatePhoneInfo(String key, String value);
}
