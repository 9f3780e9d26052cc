package com.belmeno.mgpa.vendor.utils;

import android.content.Context;

/**
 * The application context the bridge manager was given, for the bridges that bind services.
 */
public final class AppUtil {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        appContext = context == null ? null : context.getApplicationContext();
    }
}
