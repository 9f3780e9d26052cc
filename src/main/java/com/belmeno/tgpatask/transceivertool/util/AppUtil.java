/*
 * Keeps the application Context in a static field and caches the host app's version code and name,
 * which it looks up through DeviceInfoUtil. init should run first. If it has not, getAppContext
 * reads the current Application by reflection on android.app.ActivityThread. The version getters
 * pass getAppContext() before getGamePackageName(), and Java evaluates arguments left to right, so
 * the reflective fallback sets the context before the package name is read.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AppUtil {
    private static Context sApplicationContext = null;
    private static volatile int sAppVersionCode = 0;
    private static volatile String sAppVersionName = null;

    public static synchronized int getAPPVersionCode() {
        // Zero marks "not yet known", and DeviceInfoUtil also returns zero when the package is
        // missing, so a failed lookup is retried on every call.
        if (sAppVersionCode != 0) {
            return sAppVersionCode;
        }

        sAppVersionCode = DeviceInfoUtil.getAPPVersionCode(getAppContext(), getGamePackageName());

        return sAppVersionCode;
    }

    public static synchronized String getAPPVersionName() {
        // Only names longer than three characters are cached. A name such as "1.0", or the empty
        // fallback, is fetched again on each call.
        if (sAppVersionName != null && sAppVersionName.length() > 3) {
            return sAppVersionName;
        }

        sAppVersionName = DeviceInfoUtil.getAPPVersionName(getAppContext(), getGamePackageName());

        return sAppVersionName;
    }

    public static Context getAppContext() {
        if (sApplicationContext == null) {
            try {
                Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                Method method = activityThreadClass.getMethod("currentApplication");
                sApplicationContext = (Application) method.invoke(null, (Object[]) null);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        if (sApplicationContext == null) {
            Log.e("TGPA_ENQ", "AppUtil: context is null! U should init sdk first.");
        }

        return sApplicationContext;
    }

    public static String getGamePackageName() {
        String packageName = "";
        // This method never tries the reflective fallback, so it returns an empty string until
        // init or getAppContext has set the context.
        if (sApplicationContext == null) {
            return packageName;
        } else {
            return sApplicationContext.getPackageName();
        }
    }

    public static void init(Context context) {
        if (context != null) {
            // Stores the application context rather than the one passed in, so an Activity passed
            // here is not kept alive.
            sApplicationContext = context.getApplicationContext();
        }
    }

}
