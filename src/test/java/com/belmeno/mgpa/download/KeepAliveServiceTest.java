package com.belmeno.mgpa.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belmeno.mgpa.gradish.ConfigParser;
import com.belmeno.mgpa.gradish.KeepAliveHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {
    @Before
    @After
    public void stopTheKeepAlive() {
        KeepAliveHelper.getInstance().stopKeepAlive();
    }

    private static ServiceController<KeepAliveService> bindableKeepAliveService(Application app) {
        new ConfigParser().parse("{\"switch\":{\"keepAlive\":true}}");
        ServiceController<KeepAliveService> controller = Robolectric.buildService(KeepAliveService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, KeepAliveService.class), controller.get().onBind(null));
        return controller;
    }

    @Test
    public void startKeepAliveBindsTheServiceAndShowsTheTitleInTheForeground() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<KeepAliveService> controller = bindableKeepAliveService(app);

        shadowOf(app).clearStartedServices();
        KeepAliveHelper.getInstance().startKeepAlive("{\"title\":\"Downloading resources\"}");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(controller.get()).getLastForegroundNotification() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
        controller.withIntent(started).startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(103);
        assertEquals("Downloading resources", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void startingTheKeepAliveAgainAfterItWasStoppedBindsTheServiceAgainAndBringsItToTheForeground() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<KeepAliveService> controller = bindableKeepAliveService(app);

        KeepAliveHelper.getInstance().startKeepAlive("{\"title\":\"Downloading resources\"}");
        shadowOf(Looper.getMainLooper()).idle();
        KeepAliveHelper.getInstance().stopKeepAlive();
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        KeepAliveHelper.getInstance().startKeepAlive("{\"title\":\"Downloading resources\"}");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertFalse(shadowOf(controller.get()).isForegroundStopped());
    }
}
