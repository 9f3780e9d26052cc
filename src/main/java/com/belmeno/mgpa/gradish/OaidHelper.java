package com.belmeno.mgpa.gradish;

/**
 * Keeps the OAID that the device id module delivered last, as the OaidCallback of its fetch.
 */
public class OaidHelper implements OaidCallback {
    private static volatile String oaid = "";

    public static String getOaid() {
        return oaid;
    }

    @Override
    public void onResult(int code, String result) {
        if (code == ErrorCode2.SUCCESS.code && result != null) {
            oaid = result;
        }
    }
}
