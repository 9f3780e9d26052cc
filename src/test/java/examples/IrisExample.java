package examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.ralsalia.iris.IrisEnhanceService;
import com.ralsalia.iris.IrisHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import tct.app.ActivityStatusObserver;

/**
 * Plays the phone's system around the display-enhancement service: apps come to the foreground
 * and the service's commands to the Iris chip are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class IrisExample {

    @Test
    public void foregroundApps() throws Exception {
        IrisHost.install("com.tclhz.gallery", ApplicationInfo.CATEGORY_IMAGE);
        IrisHost.install("com.example.game", ApplicationInfo.CATEGORY_GAME);
        Robolectric.buildService(IrisEnhanceService.class).create();

        for (String pkg : new String[]{"com.tclhz.gallery", "com.example.game", "com.tcl.android.launcher"}) {
            ShadowLog.clear();
            ActivityStatusObserver.dispatchResumedActivityChanged(pkg, pkg + ".Main", 10001);
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            System.out.println(pkg + " in the foreground, Iris chip told:");
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IIris")) {
                System.out.println("  " + item.msg);
            }
        }
    }
}
