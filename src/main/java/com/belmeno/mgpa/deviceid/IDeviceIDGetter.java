package com.belmeno.mgpa.deviceid;

/**
 * Receives the result of one OAID request: the result code and, on success, the id.
 */
public interface IDeviceIDGetter {
    void onComplete(DeviceIDResult result, String oaid);

    /**
     * The host's logger; the getters log through it once it is registered.
     */
    interface LogTool {
        void debug(String message);

        void error(String message);

        void print(String message);
    }

    /**
     * The host's view of the phone's brand and manufacturer, by which the getter is chosen.
     */
    interface OSTool {
        String getBrand();

        String getManufacturer();
    }
}
