package com.tencent.imsdk.android.tools;

import com.tencent.imsdk.android.tools.log.IMLogger;

import java.util.Properties;

/**
 * Delivers iMSDK's own statistics. This program has no statistics channel, so each report goes to
 * the iMSDK log.
 */
public class InnerStatImpl {

    public static void report(String type, Properties properties) {
        IMLogger.d("inner stat " + type + ": " + properties);
    }
}
