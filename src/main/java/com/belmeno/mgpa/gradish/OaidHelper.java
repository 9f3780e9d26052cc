package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.deviceid.DeviceIDResult;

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
        if (code == DeviceIDResult.SUCCESS.code && result != null) {
            oaid = result;
        }
    }
}
