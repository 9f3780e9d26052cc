package com.ralsalia.iris.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralsalia.iris.IrisEnhanceService;
import com.ralsalia.iris.IrisHost;
import com.ralsalia.iris.util.IrisAppListManager;
import com.vng.pubgmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** The one-time floating prompt offered when a game comes to the foreground. */
@RunWith(RobolectricTestRunner.class)
public class IrisNotificationManagerTest {

    @Test
    public void gamePromptIsShownOnceAndTurnsEnhancementOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        IrisHost.install("com.example.game", ApplicationInfo.CATEGORY_GAME);
        sp.edit().putBoolean("multimedia_enhancement", false).apply();
        ServiceController<IrisEnhanceService> service = Robolectric.buildService(IrisEnhanceService.class).create();

        service.get().mForegroundUtils.onResumedActivityChanged("com.example.game", "com.example.game.Main", 10001);
        IrisHost.idleAll();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
        assertEquals(1, windows.size());

        TextView button = windows.get(0).findViewById(R.id.bt_notification);
        button.performClick();
        IrisHost.idleAll();
        assertTrue(sp.getBoolean("multimedia_enhancement", false));
        assertTrue(sp.getBoolean("sdr_to_hdr", false));
        assertEquals(app.getString(R.string.iris_notifi_user_got_it), button.getText().toString());

        sp.edit().putBoolean("multimedia_enhancement", false).apply();
        assertEquals(false, IrisNotificationManager.getInstance().showNotification(app, "iris_notify_type_game"));
        service.destroy();
    }

    @Test
    public void videoPromptHeldBackInABlacklistedPlayerIsShownOnceInAnotherPlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("multimedia_enhancement", false).putBoolean("sdr_to_hdr", false).apply();
        IrisHost.awaitAppLists();
        IrisAppListManager.getInstance().mVideoNotificationBlackList.add("com.example.shorts");
        ServiceController<IrisEnhanceService> service = Robolectric.buildService(IrisEnhanceService.class).create();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));

        service.get().mForegroundUtils.onResumedActivityChanged("com.example.shorts", "com.example.shorts.Main", 10001);
        Settings.Secure.putInt(cr, "iris_full_screen_surface", 1);
        Settings.Secure.putString(cr, "iris_video_sdr2hdr", "01");
        IrisHost.idleAll();
        assertEquals(0, windows.getViews().size());

        Settings.Secure.putString(cr, "iris_video_sdr2hdr", "00");
        IrisHost.idleAll();
        service.get().mForegroundUtils.onResumedActivityChanged("com.example.player", "com.example.player.Main", 10002);
        Settings.Secure.putString(cr, "iris_video_sdr2hdr", "01");
        IrisHost.idleAll();
        assertEquals(1, windows.getViews().size());

        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(0, windows.getViews().size());
        Settings.Secure.putString(cr, "iris_video_sdr2hdr", "00");
        IrisHost.idleAll();
        Settings.Secure.putString(cr, "iris_video_sdr2hdr", "01");
        IrisHost.idleAll();
        assertEquals(0, windows.getViews().size());
        IrisAppListManager.getInstance().mVideoNotificationBlackList.remove("com.example.shorts");
        service.destroy();
    }
}
