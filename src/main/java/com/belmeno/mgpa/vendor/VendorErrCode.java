package com.belmeno.mgpa.vendor;

/**
 * Results of a bridge's availability check; some also stand in for a value, as getStringCode().
 */
public enum VendorErrCode {
    SUCCESS(0),
    FAILED(-1),
    OPPO_MOBILE_NOT_SUPPORT_SDK(-2),
    TGPA_BINDER_AUTH_FAILED(-3),
    TGPA_BINDER_NOT_SUPPORT(-4),
    XIAOMI_MOBILE_NOT_SUPPORT_SDK(-5),
    XIAOMI_MOBILE_GET_DEVICE_ID_NO_SUPPORT(-6),
    XIAOMI_MOBILE_GET_DEVICE_ID_PERMISSION_ERROR(-7),
    XIAOMI_MOBILE_GET_DEVICE_ID_EXCEPTION(-8);

    private final int code;

    VendorErrCode(int code) {
        this.code = code;
    }

    public String getStringCode() {
        return String.valueOf(code);
    }
}
