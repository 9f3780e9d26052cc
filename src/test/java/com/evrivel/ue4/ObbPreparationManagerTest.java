package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ObbPreparationManagerTest {
    private final int sdk = Build.VERSION.SDK_INT;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();

    private final ObbPreparationManager.ObbPreparationCallback callback = new ObbPreparationManager.ObbPreparationCallback() {
        public void onObbReady() {
            events.add("ready");
        }

        public void onStartGoogleDownload() {
            events.add("google");
        }

        public void onLogDebug(String message) {
        }
    };

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        ObbPreparationManager.getInstance(activity).reset();
    }

    private List<String> prepare() throws InterruptedException {
        ObbPreparationManager.getInstance(activity).prepareObbFiles(activity, callback);
        for (int i = 0; i < 200 && events.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return events;
    }

    @Test
    public void belowAndroid16TheGoogleDownloadStarts() throws Exception {
        assertEquals(List.of("google"), prepare());
    }

    @Test
    public void filesInTheObbDirectoryAreReady() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 36);
        // the phone's shared storage, where Android keeps the app's OBB directory
        ShadowEnvironment.addExternalDir("storage");
        File obb = new File(activity.getObbDir(), "main.90.com.brataza.cad.obb");
        try (FileOutputStream out = new FileOutputStream(obb)) {
            out.write(new byte[]{1});
        }
        assertEquals(List.of("ready"), prepare());
    }

    @Test
    public void withoutFilesOrANearbyDeviceTheGoogleDownloadStarts() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 36);
        assertEquals(List.of("google"), prepare());
    }
}
