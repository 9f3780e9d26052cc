package com.fenvitix.foundation;

import android.content.Context;
import android.util.Log;

/**
 * Log of the INTL SDK, under one tag.
 */
public class INTLLog {
    private static final String TAG = "INTL";

    private static Context sAppContext;

    public static void setAppContext(Context context) {
        sAppContext = context;
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
