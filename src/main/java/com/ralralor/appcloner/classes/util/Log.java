package com.ralralor.appcloner.classes.util;

/**
 * Log of the cloned app's added classes.
 */
public class Log {

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, Throwable t) {
        android.util.Log.w(tag, t);
    }
}
