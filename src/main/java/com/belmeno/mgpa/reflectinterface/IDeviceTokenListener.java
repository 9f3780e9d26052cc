package com.belmeno.mgpa.reflectinterface;

/**
 * The SDK's side of the device id module's result callback; the result is the module's
 * DeviceIDResult, which carries its int "code".
 */
public interface IDeviceTokenListener {
    void onComplete(Object result, String oaid);
}
