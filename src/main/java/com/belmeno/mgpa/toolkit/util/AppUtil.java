package com.belmeno.mgpa.toolkit.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The host application's context, package and version. The context is the running application,
 * so the SDK needs no explicit init.
 */
public class AppUtil {
    /**
     * The running application; null before it is created.
     */
    public static Context getAppContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            LogUtil.error("get application context failed.", e);
            return null;
        }
    }

    public static String getGamePackageName() {
        Context context = getAppContext();
        return context == null ? "" : context.getPackageName();
    }

    public static String getAPPVersionName() {
        return DeviceUtil.getAPPVersionName(getAppContext(), getGamePackageName());
    }

    public static long getAPPVersionCode() {
        return DeviceUtil.getAPPVersionCode(getAppContext(), getGamePackageName());
    }

    /**
     * Reads an application meta-data entry of the manifest; null when it is absent.
     */
    public static String getMetaString(String key) throws PackageManager.NameNotFoundException {
        Context context = getAppContext();
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        Bundle meta = info.metaData;
        if (meta == null || meta.get(key) == null) {
            return null;
        }
        return String.valueOf(meta.get(key));
    }

    /**
     * The activity the launcher starts, or null when the app has none.
     */
    public static Class<?> getLauncherActivity() {
        try {
            Context context = getAppContext();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null && intent.getComponent() != null) {
                return Class.forName(intent.getComponent().getClassName());
            }
        } catch (Exception e) {
            LogUtil.error("get launcher activity failed.", e);
        }
        return null;
    }
}
