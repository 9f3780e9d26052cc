package com.belmeno.mgpa.toolkit.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belmeno.mgpa.gradish.SdkConstants;

/**
 * The SDK's own preferences file.
 */
public class SharedPrefUtil {
    static final String KEY_USER_ID = "user_id";

    private static SharedPreferences prefs() {
        return AppUtil.getAppContext().getSharedPreferences(SdkConstants.NAME + "_sp", Context.MODE_PRIVATE);
    }

    public static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static String get(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    /**
     * The game's user (open) id, as last set through AppDataUtil.setOpenId.
     */
    public static String getUserId() {
        return get(KEY_USER_ID, "");
    }
}
