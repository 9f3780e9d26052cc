package com.tencent.hawk.bridge;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import cos.ContextHolder;

/**
 * Device and package facts sent with APM requests; package facts come from the SDK's context.
 */
public class MetaInfo {

    public static String getAbi() {
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Constant.strError;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static int getOsLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static String getPkgName() {
        Context context = ContextHolder.getContext();
        return context == null ? Constant.strError : context.getPackageName();
    }

    public static String getBuildStr() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? Constant.strError : info.versionName;
    }

    public static int getBuildInt() {
        PackageInfo info = packageInfo();
        return info == null ? Constant.intError : info.versionCode;
    }

    private static PackageInfo packageInfo() {
        Context context = ContextHolder.getContext();
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            HawkLogger.w("get package info failed: " + e.getMessage());
            return null;
        }
    }
}
