/*
 * Keeps one flag, whether the red dot is shown, in a private app preferences file, through a
 * singleton that is built when the class loads. If SRCommon.getContext() is null at that moment,
 * the preferences stay null for the process: reads then give false and writes are dropped.
 */
package com.rallaria.pandora.srp.cache;

import android.content.Context;

import com.rallaria.pandora.srp.util.SRCommon;

public class SharedPreferences {
    public static final String CONFIG_NAME = "qmi.srp.setting";//存储的xml文件名
    public static final String KEY_OPEN_RED_DOT = "is_open_red_dot";  //动态开关红点

    private android.content.SharedPreferences mSharedPreferences = null;
    private static SharedPreferences sInstance = new SharedPreferences();

    private SharedPreferences(){
        Context context = SRCommon.getContext();
        if (context != null && mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        }
    }

    public static SharedPreferences getInstance() {
        return sInstance;
    }

    public boolean isRedDotShow() {
        if (mSharedPreferences == null) {
            return  false;
        }
        return mSharedPreferences.getBoolean(KEY_OPEN_RED_DOT, false);
    }

    public void setOpenRedDot(boolean isOpen) {
        if (mSharedPreferences == null) {
            return;
        }
        // apply() writes to disk asynchronously, but the new value is visible to isRedDotShow at
        // once.
        mSharedPreferences.edit().putBoolean(KEY_OPEN_RED_DOT, isOpen).apply();
    }
}
