/*
 * Lists installed applications and marks those that request a permission whose name starts with
 * the SDK permission prefix. listInstalledApps walks the PackageManager's installed list and
 * leaves out the calling app, and also system apps unless includeSystem is true. For each app it
 * keeps, it loads the label and calls hasSdkPermission, which looks up that package's requested
 * permissions.
 */
package com.dalvolin.common.accel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dalvolin.common.IoUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描设备上已安装的应用
 *
 */
public class InstalledAppScanner {

    private static final int minPermissionLength;

    static {
        // Length of the permission prefix, used to skip shorter names before the startsWith check,
        // since they cannot match.
        minPermissionLength = "com.dalvolin.permission.USE_SDK".length();
    }

    /**
     * 应用信息
     */
    public static class AppEntry {

        private final ApplicationInfo applicationInfo;
        private final String label;
        private final boolean hasSdkPermission;

        public AppEntry(ApplicationInfo applicationInfo, String label, boolean hasSdkPermission) {
            this.applicationInfo = applicationInfo;
            this.label = label;
            this.hasSdkPermission = hasSdkPermission;
        }

        public String getPackageName() {
            return applicationInfo.packageName;
        }

        public int getUid() {
            return applicationInfo.uid;
        }

        public String getLabel() {
            return this.label;
        }

    }

    /**
     * 扫描设备上已安装的应用
     * @param context Context
     * @param includeSystem 如果为true则包含系统应用，否则不包含
     * @return 应用列表
     */
    public static List<AppEntry> listInstalledApps(Context context, boolean includeSystem) {
        String packageName = context.getPackageName();

        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            // Returns null, not an empty list, when the package manager is unavailable or the
            // installed list is null or empty.
            return null;
        }
        List<ApplicationInfo> installedApplications = pm.getInstalledApplications(0);
        if (installedApplications == null || installedApplications.isEmpty()) {
            return null;
        }
        List<AppEntry> result = new ArrayList<>(installedApplications.size());
        for (ApplicationInfo app : installedApplications) {
            // An app counts as system when IoUtils.isAppUid rejects its uid or it carries
            // FLAG_SYSTEM.
            boolean isSystemApp = !IoUtils.isAppUid(app.uid) || (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (includeSystem || !isSystemApp) {
                // The calling app is left out even when includeSystem is true.
                if (IoUtils.objectsEqual(packageName, app.packageName)) {
                    continue;
                }
                // Each kept app costs a label load plus one getPackageInfo call.
                String label = app.loadLabel(pm).toString();
                boolean hasSdkPermission = hasSdkPermission(pm, app.packageName);
                result.add(new AppEntry(app, label, hasSdkPermission));
            }
        }
        return result;
    }

    public static boolean hasSdkPermission(PackageManager packageManager, String packageName) {
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(
                    packageName, PackageManager.GET_PERMISSIONS);
            if (packageInfo == null) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
        String[] permissions = packageInfo.requestedPermissions;
        if (permissions == null) {
            // An unknown package, null package info or no requested permissions all give false.
            return false;
        }
        for (String permission : permissions) {
            if (permission != null && permission.length() >= minPermissionLength) {
                // Prefix match, so any permission name extending the prefix also counts.
                if (permission.startsWith("com.dalvolin.permission.USE_SDK")) {
                    return true;
                }
            }
        }
        return false;
    }

}
