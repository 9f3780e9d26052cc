package com.belmeno.mgpa.toolkit.util;

import android.util.Log;

import com.belmeno.mgpa.gradish.SdkConfig;
import com.belmeno.mgpa.gradish.SdkConstants;

/**
 * The SDK's logger. debug lines appear only while debug logging is on (local SDK config log flag
 * or debug mode); print, warn and error lines always appear.
 */
public class LogUtil {
    private static final String TAG = SdkConstants.NAME;

    public static boolean isDebugLogOpen() {
        return AppDataUtil.isDebugMode() || SdkConfig.INSTANCE.isEnabled();
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void debug(String fmt, Object... args) {
        if (isDebugLogOpen()) {
            Log.d(TAG, format(fmt, args));
        }
    }

    public static void print(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }

    public static void error(String fmt, Object... args) {
        Log.e(TAG, format(fmt, args));
    }

    private static String format(String fmt, Object... args) {
        return args == null || args.length == 0 ? fmt : String.format(fmt, args);
    }
}
