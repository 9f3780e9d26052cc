/*
 * Routes log lines either to a LogTool proxy installed with setProxy, with the tag prefixed into
 * the text, or to android.util.Log under that tag when no proxy is set.
 */
package com.belmeno.mgpa.vendor.utils;

import android.util.Log;

import com.belmeno.mgpa.vendor.BuildConfig;
import com.belmeno.mgpa.vendor.IVendorBridge;

public class LogUtil {
    public static final boolean DEBUG = BuildConfig.DEBUG;
    private static final String TAG = "VendorBridge";
    private static IVendorBridge.LogTool sLogTool;

    public static void error(String msg) {
        if (sLogTool != null) {
            sLogTool.error(String.format("%s: %s", TAG, msg));
        } else {
            Log.e(TAG, msg);
        }
    }

    public static void error(String msg, Throwable ex) {
        if (sLogTool != null) {
            sLogTool.error(String.format("%s: %s", TAG, msg));
            // Only the proxy branch prints the stack trace; the Log branch logs just the message.
            ex.printStackTrace();
        } else {
            Log.e(TAG, msg);
        }
    }

    public static void debug(String rfmt, Object... objs) {
        // Formatting runs before routing, so a pattern that does not match its arguments throws
        // here in either branch.
        String msg = String.format(rfmt, objs);

        if (sLogTool != null) {
            sLogTool.debug(String.format("%s: %s", TAG, msg));
        } else {
            Log.d(TAG, msg);
        }

    }

    public static void print(String rfmt, Object... objs) {
        String msg = String.format(rfmt, objs);
        if (sLogTool != null) {
            sLogTool.print(String.format("%s: %s", TAG, msg));
        } else {
            Log.i(TAG, msg);
        }
    }

    public static void setProxy(IVendorBridge.LogTool proxy) {
        sLogTool = proxy;
    }
}
