/*
 * Decides once per process whether the device is foldable by dispatching on the manufacturer to a
 * vendor-specific check, and caches the answer in static fields. The Honor, Huawei and Samsung
 * checks need the application context stored by FoldScreenHelper.init, so calling isFoldDevice
 * before init caches false for them. Failed reflection or feature lookups also count as not
 * foldable.
 */
package com.belmeno.mgpa.foldscreen.impl;

import android.content.pm.PackageManager;
import android.os.Build;

import com.belmeno.mgpa.foldscreen.FoldScreenHelper;

import java.lang.reflect.Method;
import java.util.Locale;

// 折叠屏设备检测器
public abstract class FoldDeviceDetector {
    public static boolean detected = false;
    public static boolean foldDeviceCache;

    public static boolean isFoldDevice() {
        // detected is set after the cache is filled, so later calls return foldDeviceCache without
        // detecting again.
        if (!detected) {
            foldDeviceCache = detectFoldDevice();
            detected = true;
        }
        return foldDeviceCache;
    }

    public static boolean detectFoldDevice() {
        // Lower-casing with Locale.ROOT keeps the match independent of the default locale; any
        // unlisted manufacturer is not foldable.
        switch (Build.MANUFACTURER.toLowerCase(Locale.ROOT)) {
            case "samsung":
                return isSamsungFoldDevice();
            case "huawei":
                return isHuaweiFoldDevice();
            case "oppo":
                return isOppoFoldDevice();
            case "vivo":
                return isVivoFoldDevice();
            case "xiaomi":
                return isXiaomiFoldDevice();
            case "honor":
                return hasHonorPostureSensor();
            default:
                return false;
        }
    }

    public static boolean hasHonorPostureSensor() {
        if (FoldScreenHelper.getInstance().getAppContext() != null) {
            PackageManager packageManager = FoldScreenHelper.getInstance().getAppContext().getPackageManager();
            if (packageManager != null) {
                // Asks the package manager for the vendor posture sensor feature; without a stored
                // context the answer is false.
                return packageManager.hasSystemFeature("com.hihonor.hardware.sensor.posture");
            }
        }
        return false;
    }

    public static boolean isHuaweiFoldDevice() {
        return HuaweiFoldUtil.hasHuaweiPostureSensor();
    }

    public static boolean isOppoFoldDevice() {
        try {
            // Reaches the vendor feature manager through reflection. A missing class or method is
            // caught and counts as not foldable, and a non-Boolean result is also treated as
            // false.
            Class<?> cls1 = Class.forName("com.oplus.content.OplusFeatureConfigManager");
            Object obj1 = cls1.getMethod("getInstance").invoke(null);
            Method method = cls1.getDeclaredMethod("hasFeature", String.class);
            Object result = method.invoke(obj1, "oplus.hardware.type.fold");
            if (result instanceof Boolean) {
                return (Boolean) result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isSamsungFoldDevice() {
        return SamsungFoldUtil.isFoldDeviceType();
    }

    public static boolean isVivoFoldDevice() {
        try {
            Class<?> cls1 = Class.forName("android.util.FtDeviceInfo");
            Method method1 = cls1.getMethod("getDeviceType");
            // getDeviceType is called as a static method, so the receiver passed is ignored; only
            // the exact string foldable counts.
            Object result = method1.invoke(cls1);
            return "foldable".equals(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isXiaomiFoldDevice() {
        return XiaomiFoldUtil.isXiaomiFoldDevice();
    }
}
