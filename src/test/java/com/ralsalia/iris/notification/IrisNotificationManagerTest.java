package com.ralsalia.iris.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralsalia.iris.IrisEnhanceService;
import com.ralsalia.iris.IrisHost;
import com.vng.pubgmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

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
}
