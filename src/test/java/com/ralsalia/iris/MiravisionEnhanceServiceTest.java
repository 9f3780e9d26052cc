package com.ralsalia.iris;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.ralsalia.iris.util.CmdFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The MediaTek path: MiravisionEnhanceService driving MiraVision. */
@RunWith(RobolectricTestRunner.class)
public class MiravisionEnhanceServiceTest {
    private Application app;
    private SharedPreferences sp;
    private ServiceController<MiravisionEnhanceService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(app);
        IrisHost.awaitAppLists();
        App.isQualcom = false;
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        App.isQualcom = true;
    }

    @Test
    public void startInVividModeKeepsPictureModeAndAppliesTheSavedColour() {
        sp.edit().putBoolean("use_default_color", false).putInt("manual_screen_color", 5000).apply();
        CmdFactory.getCMDer().init(app);
        assertEquals("2", IrisHost.pq("setPictureMode"));
        assertEquals("1", IrisHost.pq("setGammaIndex"));
    }

    @Test
    public void contentAdaptiveAndUltraDimmingSwitchesReachTheEngine() {
        CmdFactory.getCMDer().init(app);
        service = Robolectric.buildService(MiravisionEnhanceService.class).create();

        sp.edit().putBoolean("content_adaptive", true).apply();
        sp.edit().putBoolean("content_adaptive", false).apply();
        assertEquals(4, SystemProperties.getInt("persist.sys.aal.function", -1));
        assertEquals("4", IrisHost.pq("setAALFunction"));

        sp.edit().putBoolean("ultra_dimming", true).apply();
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        sp.edit().putBoolean("ultra_dimming", false).apply();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }

    @Test
    public void sdrToHdrClosesWhileAnotherAppListens() {
        CmdFactory.getCMDer().init(app);
        service = Robolectric.buildService(MiravisionEnhanceService.class).create();
        Robolectric.buildService(NxtvisionControlService.class).create();

        Settings.Secure.putInt(app.getContentResolver(), "iris_report_wallpaper_visibility", 0);
        IrisHost.idleAll();
        assertEquals("1", IrisHost.pq("setColorEffectIndex"));
        Settings.Secure.putInt(app.getContentResolver(), "iris_report_wallpaper_visibility", 1);
        IrisHost.idleAll();
        assertEquals("0", IrisHost.pq("setColorEffectIndex"));
    }
}
