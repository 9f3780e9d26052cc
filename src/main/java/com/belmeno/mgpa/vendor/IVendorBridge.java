package com.belmeno.mgpa.vendor;

import java.util.HashMap;

/**
 * One link of the vendor bridge chain: a connection to one phone vendor's game service.
 */
public interface IVendorBridge {
    VendorBridgeType getBridgeType();

    IVendorBridge getSuccessor();

    void setSuccessor(IVendorBridge successor);

    /**
     * Connects to the vendor service; when done, the bridge hands the check on with checkSuccessor.
     */
    void checkVendorServer();

    VendorErrCode isAvailable();

    String getSystemData(VendorKey key, String value);

    void updateGameInfo(int key, String value);

    void updateGameInfo(String json);

    void updateGameInfo(HashMap<Integer, String> kv);

    void checkSuccessor();

    boolean isSSPAvailable();

    String getSSPHardwareData();

    void updateGameInfoToSSP(int key, String value);

    void updateGameInfoToSSP(HashMap<Integer, String> kv);

    /**
     * The host's logger; the bridges log through it once it is set.
     */
    interface LogTool {
        void debug(String message);

        void print(String message);

        void error(String message);

        boolean isDebugMode();
    }

    /**
     * The host's view of the phone's brand and manufacturer.
     */
    interface OSTool {
        String getBrand();

        String getManufacturer();
    }
}
