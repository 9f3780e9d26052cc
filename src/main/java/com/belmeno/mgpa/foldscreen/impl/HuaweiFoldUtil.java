/*
 * Huawei-specific helpers: a manufacturer check, a posture sensor feature check that needs the
 * context from FoldScreenHelper.init, and a read of a global setting mapped to the helper's fold
 * states.
 */
package com.belmeno.mgpa.foldscreen.impl;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.belmeno.mgpa.foldscreen.FoldScreenHelper;

import java.util.Locale;

public abstract class HuaweiFoldUtil {
    public static boolean isHuaweiDevice() {
        return "huawei".equals(Build.MANUFACTURER.toLowerCase(Locale.ROOT));
    }

    public static boolean hasHuaweiPostureSensor() {
        if (FoldScreenHelper.getInstance().getAppContext() != null) {
            PackageManager packageManager = FoldScreenHelper.getInstance().getAppContext().getPackageManager();
            if (packageManager != null) {
                return packageManager.hasSystemFeature("com.huawei.hardware.sensor.posture");
            }
        }
        return false;
    }

    public static int getHuaweiFoldStatus(Activity activity) {
        if (activity == null) {
            return FoldScreenHelper.UNKNOWN;
        }
        int displayMode = -1;
        try {
            // getInt without a default throws when the setting is missing. The exception is caught
            // and displayMode stays -1, which gives UNKNOWN.
            displayMode = Settings.Global.getInt(activity.getContentResolver(), "hw_fold_display_mode_prepare");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The mapping is 1 to flat, 2 to folded and 3 to half folded; any other value is unknown.
        if (displayMode == 1) {
            return FoldScreenHelper.STATUS_FLAT;
        } else if (displayMode == 2) {
            return FoldScreenHelper.STATUS_FOLD;
        } else if (displayMode == 3) {
            return FoldScreenHelper.STATUS_HALF_FOLD;
        } else {
            return FoldScreenHelper.UNKNOWN;
        }
    }


}
