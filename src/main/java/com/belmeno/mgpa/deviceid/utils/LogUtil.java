/*
 * Routes the device id module's log messages to a LogTool set through setProxy or, when none is
 * set, to Android's Log under a fixed tag; proxied messages carry that tag as a prefix.
 */
package com.belmeno.mgpa.deviceid.utils;

import android.util.Log;

import com.belmeno.mgpa.deviceid.IDeviceIDGetter;

public class LogUtil {

    private static final String TAG = "DeviceID";
    private static IDeviceIDGetter.LogTool sLogTool;

    public static void error(String msg) {
        if (sLogTool != null) {
            sLogTool.error(String.format("%s: %s", TAG, msg));
        } else {
            Log.e(TAG, msg);
        }
    }

    public static void error(String msg, Throwable throwable) {
        if (sLogTool != null) {
            sLogTool.error(String.format("%s: %s", TAG, msg));
            throwable.printStackTrace();
        } else {
            Log.e(TAG, msg);
        }
    }

    /**
     * The message is built with String.format, so a literal % in fmt must be escaped even when no
     * params are passed.
     */
    public static void debug(String fmt, Object... params) {
        String msg = String.format(fmt, params);
        if (sLogTool != null) {
            sLogTool.debug(String.format("%s: %s", TAG, msg));
        } else {
            Log.d(TAG, msg);
        }
    }

    public static void print(String msg) {
        if (sLogTool != null) {
            sLogTool.print(String.format("%s: %s", TAG, msg));
        } else {
            Log.i(TAG, msg);
        }
    }

    /**
     * Passing null sends logging back to Android's Log.
     */
    public static void setProxy(IDeviceIDGetter.LogTool logTool) {
        sLogTool = logTool;
    }

}
