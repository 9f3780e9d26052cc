package com.fenvitix.foundation;

import android.content.Context;

/**
 * Loads the INTL SDK's native library and hands it the application context. Without the library
 * the SDK's native parts stay off and init does nothing.
 */
public class NDKHelper {
    private static final String LIBRARY = "INTLFoundation";

    private static boolean sLoaded;

    public static synchronized void loadSO() {
        if (sLoaded) {
            return;
        }
        try {
            System.loadLibrary(LIBRARY);
            sLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            INTLLog.e("load lib" + LIBRARY + " failed: " + e.getMessage());
        }
    }

    public static void init(Context context) {
        if (!sLoaded) {
            INTLLog.w("native library not loaded, skip native init");
            return;
        }
        nativeInit(context);
    }

    private static native void nativeInit(Context context);
}
