package com.rallaria.pandora.nsr;

import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * Log shorthand of the native recorder (NSR) classes.
 */
class Logger {
    private static final String TAG = "PSR NSR";

    static void d(String msg) {
        LogUtil.i(TAG, msg);
    }

    static void e(String msg) {
        LogUtil.e(TAG, msg);
    }
}
