package com.rallaria.pandora.srp.util;

import android.app.Activity;

import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * Loads the native recorder (NSR) library and hands it the app's storage paths.
 */
public class NDKHelper {
    private static final String TAG = "PSR NDKHelper";
    private static boolean sLoaded;

    static {
        try {
            System.loadLibrary("nsr");
            sLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            sLoaded = false;
            LogUtil.e(TAG, "load nsr failed: " + e.getMessage());
        }
    }

    public NDKHelper(Activity activity) {
    }

    public static boolean checkSOLoaded() {
        return sLoaded;
    }

    public native void nativeSetSystemPath(Activity activity, String fileDir, String extFileDir);
}
