package com.belmeno.mgpa.toolkit.privacy;

import android.os.Build;

public class PrivacyDeviceInfo {
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
