/*
 * Gets the application Context without one being passed in. It reflectively calls
 * ActivityThread.currentActivityThread() and then getApplication() on the result, and caches the
 * first non-null Context in a static field.
 */
package com.jalnovel.oversea.httpdns.networkchange;

import android.content.Context;

import com.jalnovel.oversea.httpdns.base.log.DnsLog;

import java.lang.reflect.Method;

public class ContextHelper {

    private static Context sAppContext;

    private static Object getActivityThread() {
        try {
            Class<?> clazz = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = clazz.getMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            return currentActivityThread.invoke(null);
        } catch (Exception e) {
            DnsLog.e(e, "ContextHelper getActivityThread failed");
        }
        return null;
    }

    public static Context getApplicationContext() {
        if (sAppContext != null) {
            return sAppContext;
        }

        // Any failure, including a null thread from getActivityThread, ends in the catch and
        // returns null, and the next call tries again.
        try {
            Object activityThread = getActivityThread();
            Method getApplication = activityThread.getClass().getMethod("getApplication");
            sAppContext = (Context)getApplication.invoke(activityThread);
        } catch (Exception e) {
            DnsLog.e(e, "ContextHelper getContext failed");
        }
        return sAppContext;
    }
}
