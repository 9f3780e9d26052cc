package com.tencent.imsdk.android.api.config;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.imsdk.android.tools.T;
import com.tencent.imsdk.android.tools.log.IMLogger;

/**
 * iMSDK settings. This program pulls no remote config, so a setting comes from the application's
 * manifest meta-data, else the caller's default.
 */
public class IMSDKConfig {

    public static boolean isConfigEnable() {
        return false;
    }

    public static boolean isFinishPullConfig() {
        return false;
    }

    public static boolean getOrMetaData(String configKey, String metaKey, boolean defValue) {
        Bundle metaData = metaData();
        return metaData != null && metaData.containsKey(metaKey) ? metaData.getBoolean(metaKey, defValue) : defValue;
    }

    public static String getOrMetaData(String configKey, String metaKey, String defValue) {
        Bundle metaData = metaData();
        Object value = metaData == null ? null : metaData.get(metaKey);
        return value == null ? defValue : String.valueOf(value);
    }

    private static Bundle metaData() {
        Activity activity = T.mGlobalActivityUpToDate;
        if (activity == null) {
            return null;
        }
        try {
            return activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            IMLogger.e("read meta-data failed: " + e.getMessage());
            return null;
        }
    }
}
