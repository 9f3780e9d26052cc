package com.rallaria.pandora.srp.util;

import android.os.Build;

public class PlatformUtil {
    /** The Android API level. */
    public static int version() {
        return Build.VERSION.SDK_INT;
    }
}
