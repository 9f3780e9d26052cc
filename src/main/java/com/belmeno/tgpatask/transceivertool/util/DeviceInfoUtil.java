/*
 * Reads package version data and runs two device heuristics. One is a root check that looks for an
 * su binary in fixed directories. The other is an emulator check over android.os.Build fields and
 * the model string from ReportBase. AppUtil calls the version methods and caches their results.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.belmeno.tgpatask.transceivertool.report.ReportBase;

import java.io.File;
import java.util.ArrayList;

public class DeviceInfoUtil {

    /**
     * Returns 0 when the package cannot be found, which AppUtil treats as "not cached".
     */
    public static int getAPPVersionCode(Context context, String packageName) {
        int versionCode = 0;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.d("can not find app: %s , get version code failed.", packageName);
        }
        return versionCode;
    }

    public static String getAPPVersionName(Context context, String packageName) {
        String versionName = null;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.d("can not find app: %s , get version name failed.", packageName);
        }
        // Never returns null. A missing package, or a package without a versionName, gives an
        // empty string.
        return versionName==null?"":versionName;
    }

    private static final String[] suSearchPaths = {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/" };

    public static boolean isRooted() {
        for (final String path : suSearchPaths) {
            final File suFile = new File(path + "su");
            // True at the first directory that holds a regular file named su; a directory of that
            // name or an absent path does not count.
            if (suFile.isFile() && suFile.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests run in order and return at the first hit: substring tests on Build fields, an exact
     * match of lower-cased HARDWARE against a keyword list, the ReportBase model, MANUFACTURER,
     * then BOARD. The substring tests are case-sensitive. For example, HARDWARE "Goldfish" misses
     * the first test but matches the keyword list after lower-casing.
     */
    public static boolean isRunningOnEmulator() {
        if(Build.BRAND.contains("generic")
                || Build.DEVICE.contains("generic")
                || Build.PRODUCT.contains("sdk")
                || Build.HARDWARE.contains("goldfish")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.PRODUCT.contains("vbox86p")
                || Build.DEVICE.contains("vbox86p")
                || Build.HARDWARE.contains("vbox86")
                )
        {
            return true;
        }

        ArrayList<String> keyWords = new ArrayList<String>(20);
        keyWords.add("ttvm");
        keyWords.add("nox");
        keyWords.add("cancro");
        keyWords.add("intel");
        keyWords.add("vbox");
        keyWords.add("vbox86");
        keyWords.add("vbox86p");
        keyWords.add("android_x86");
        keyWords.add("sdk");
        keyWords.add("emulator");
        keyWords.add("netease");
        keyWords.add("android");
        keyWords.add("goldfish");
        keyWords.add("generic");
        keyWords.add("genymotion");
        // List.contains compares with equals, so the whole HARDWARE value must equal a keyword:
        // "vbox86" matches, while "vbox86x" does not.
        if ( keyWords.contains(Build.HARDWARE.toLowerCase())) {
            return true;
        }

        String curRom = ReportBase.getInstance().getModel();
        // A null model from ReportBase skips this test instead of throwing.
        if (curRom != null) {
            if (curRom.contains("sdk") || curRom.contains("emulator")) {
                return true;
            }
        }

        if ( Build.MANUFACTURER.contains("emulator")
                || Build.MANUFACTURER.contains("netease"))
        {
            return true;
        }

        // Of the Build fields, only BOARD is null-checked.
        return Build.BOARD != null && (Build.BOARD.contains("android") || Build.BOARD.contains("goldfish"));
    }

}
