package com.belmeno.mgpa.reflectinterface;

/**
 * The SDK's logger as handed to the device id module.
 */
public interface IDeviceTokenLog {
    void debug(String msg);

    void error(String msg);

    void print(String msg);
}
