/*
 * Xiaomi helpers: a manufacturer check, a foldable check through a system property read by
 * reflection, and a posture query that maps a global setting to FoldScreenHelper's fold states.
 */
package com.belmeno.mgpa.foldscreen.impl;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import com.belmeno.mgpa.foldscreen.FoldScreenHelper;

import java.lang.reflect.Method;
import java.util.Locale;

public abstract class XiaomiFoldUtil {
    public static boolean isXiaomiDevice() {
        return "xiaomi".equals(Build.MANUFACTURER.toLowerCase(Locale.ROOT));
    }

    public static boolean isXiaomiFoldDevice() {
        int property = 0;
        try {
            Class clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("getInt", String.class, int.class);
            // Reads the property through SystemProperties.getInt with a default of 0. Any
            // reflection failure returns false at once, and only the value 2 counts as foldable.
            property = (int) method.invoke(null, "persist.sys.muiltdisplay_type", 0);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return property == 2;
    }

    /**
     * 查询小米折叠屏折叠状态
     **/
    public static int getXiaomiFoldStatus(Activity activity) {
        if (activity == null) {
            return FoldScreenHelper.UNKNOWN;
        }
        // The default of 0 makes a missing setting yield UNKNOWN. A value of 1 maps to folded,
        // while 2 and 3 both map to flat.
        int state = Settings.Global.getInt(activity.getContentResolver(), "device_posture", 0);
        if (state == 1) {
            return FoldScreenHelper.STATUS_FOLD;
        } else if (state == 2) {
            return FoldScreenHelper.STATUS_FLAT;
        } else if (state == 3) {
            return FoldScreenHelper.STATUS_FLAT;
        } else {
            return FoldScreenHelper.UNKNOWN;
        }
    }
}
