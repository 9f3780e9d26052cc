package com.dalvolin.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.dalvolin.common.accel.InstalledAppScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Listing the installed apps and launching one. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void install(String pkg, int uid, int flags, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags = flags;
        info.requestedPermissions = permissions;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void listsUserAppsAndFlagsTheSdkPermission() {
        install("com.example.game", 10123, 0, "com.dalvolin.permission.USE_SDK_V2");
        install("com.example.notes", 1110456, 0, "android.permission.INTERNET");
        install("com.example.system", 1000, ApplicationInfo.FLAG_SYSTEM);

        List<InstalledAppScanner.AppEntry> apps = InstalledAppScanner.listInstalledApps(app, false);
        assertEquals(2, apps.size());
        for (InstalledAppScanner.AppEntry entry : apps) {
            assertTrue(entry.getPackageName().startsWith("com.example."));
        }
        assertEquals(3, InstalledAppScanner.listInstalledApps(app, true).size());
        assertTrue(InstalledAppScanner.hasSdkPermission(app.getPackageManager(), "com.example.game"));
        assertFalse(InstalledAppScanner.hasSdkPermission(app.getPackageManager(), "com.example.notes"));
        assertFalse(InstalledAppScanner.hasSdkPermission(app.getPackageManager(), "com.example.missing"));
    }

    @Test
    public void launchFallsBackToTheLaunchIntentWithoutAShell() {
        install("com.example.game", 10123, 0);
        ComponentName main = new ComponentName("com.example.game", "com.example.game.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);

        assertTrue(AppLauncher.launchApp(app, "com.example.game"));
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        assertFalse(AppLauncher.launchApp(app, "com.example.missing"));
    }
}
