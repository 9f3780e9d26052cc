package com.ralralor.appcloner.classes;

import android.content.Context;
import android.content.SharedPreferences;

public class Utils {
    private static final String PREFERENCES_NAME = "app_cloner_classes";

    /**
     * The preferences where the added classes keep their settings, such as the SOCKS proxy.
     */
    public static SharedPreferences getAppClonerClassesPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
