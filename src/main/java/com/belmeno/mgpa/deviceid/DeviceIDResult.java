/*
 * Lists outcomes of obtaining a device identifier, each holding a fixed integer: zero for success,
 * negatives for failure causes; getCodeString gives that integer as decimal text, such as "-9".
 */
package com.belmeno.mgpa.deviceid;

public enum DeviceIDResult {

    SUCCESS(0),

    PLATFORM_NOT_SUPPORT(-1),

    WAITING_TO_GET(-2),

    NO_DEVICE_TOKEN_MODULE(-3),

    GETTER_IS_NULL(-9),

    CONTEXT_IS_NULL(-10),

    OAID_GET_NULL(-11),

    VENDOR_NOT_SUPPORT(-12),

    CLOUD_IS_CLOSE(-13),

    OAID_GET_EXCEPTION(-14),

    OAID_SERVICE_BIND_FAILED(-15),

    OAID_SERVICE_BIND_EXCEPTION(-16);

    public final int code;

    DeviceIDResult(int errorCode)
    {
        code = errorCode;
    }

    public String getCodeString()
    {
        return String.valueOf(code);
    }
}
