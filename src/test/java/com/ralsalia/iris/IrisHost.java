package com.ralsalia.iris;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.ralsalia.iris.util.IrisAppListManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Test helper: plays the device around the display-enhancement part. */
public final class IrisHost {

    /** Waits for the app lists that the program's start loads on a thread of its own. */
    public static void awaitAppLists() throws InterruptedException {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().startsWith(IrisAppListManager.class.getName())) {
                    e.getKey().join(20000);
                    break;
                }
            }
        }
    }

    /** Installs an app with a launcher activity, then loads the app lists again as at start. */
    public static void install(String pkg, int category) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.category = category;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        awaitAppLists();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        IrisAppListManager.getInstance().initList(app);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) thread.join(20000);
        }
    }

    /** Runs what is queued on every looper, the main one and the command threads. */
    public static void idleAll() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    /** The values last sent to the Iris chip for a command type, such as "[6500]", or null. */
    public static String iris(int type) {
        return last("IIris", "irisConfigureSet " + type + " ");
    }

    /** The value last given to a MiraVision setting, such as "2", or null. */
    public static String pq(String setting) {
        return last("PictureQuality", setting + " ");
    }

    private static String last(String tag, String prefix) {
        idleAll();
        String value = null;
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        for (ShadowLog.LogItem item : logs) {
            if (item.msg.startsWith(prefix)) {
                value = item.msg.substring(prefix.length());
            }
        }
        return value;
    }
}
