package com.tencent.imsdk.android.tools.log;

import android.util.Log;

/**
 * The iMSDK log, written to logcat under one tag.
 */
public class IMLogger {
    private static final String TAG = "iMSDK";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
