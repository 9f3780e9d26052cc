/*
 * Gates Android logging on a fixed level of 5, so error messages are written and verbose messages
 * are never written.
 */
package com.belmeno.mgpa.gradish;

import android.util.Log;

public abstract class LogHelper {
    private static int logLevel = 5;

    public static void logError(String tag, String msg) {
        if(logLevel <= 6) {
            Log.e(tag, msg);
        }
    }

    public static void logVerbose(String tag, String msg) {
        if(logLevel <= 2) {
            Log.v(tag, msg);
        }
    }
}
