package com.ellaza.ads.base.log;

import android.util.Log;

/**
 * Debug log of the ad SDK; silent unless isDebug is set.
 */
public class Logger {

    public static boolean isDebug = false;

    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, msg);
        }
    }
}
