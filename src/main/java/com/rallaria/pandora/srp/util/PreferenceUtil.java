package com.rallaria.pandora.srp.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
    private static final String GLOBAL_CACHE = "qmi.srp.global.cache";

    /** Preferences that outlive one dialog, such as the floating icon position. */
    public static SharedPreferences getGlobalCachePreference(Context context) {
        return context.getSharedPreferences(GLOBAL_CACHE, Context.MODE_PRIVATE);
    }
}
