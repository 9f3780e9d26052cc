package com.ralsalia.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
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
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBuild;

/** The MediaTek path: the program started on a MediaTek board, MiravisionEnhanceService driving MiraVision. */
@LazyApplication(LazyLoad.ON)
@RunWith(RobolectricTestRunner.class)
public class MiravisionEnhanceServiceTest {
    private Application app;
    private SharedPreferences sp;
    private ServiceController<MiravisionEnhanceService> service;

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setHardware("mt6765");
        app = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(app);
        IrisHost.awaitAppLists();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    @Test
    public void startInVividModeKeepsPictureModeAndAppliesTheSavedColour() {
        assertEquals(MiravisionEnhanceService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        sp.edit().putBoolean("use_default_color", false).putInt("manual_screen_color", 5000).apply();
        CmdFactory.getCMDer().init(app);
        assertEquals("2", IrisHost.pq("setPictureMode"));
        assertEquals("1", IrisHost.pq("setGammaIndex"));
    }

    @Test
    public void contentAdaptiveAndUltraDimmingSwitchesReachTheEngine() {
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
        service = Robolectric.buildService(MiravisionEnhanceService.class).create();
        Robolectric.buildService(NxtvisionControlService.class).create();

        Settings.Secure.putInt(app.getContentResolver(), "iris_report_wallpaper_visibility", 0);
        IrisHost.idleAll();
        assertEquals("1", IrisHost.pq("setColorEffectIndex"));
        Settings.Secure.putInt(app.getContentResolver(), "iris_report_wallpaper_visibility", 1);
        IrisHost.idleAll();
        assertEquals("0", IrisHost.pq("setColorEffectIndex"));
    }

    @Test
    public void openingTheLauncherFreshChangesNoSystemSetting() {
        ContentResolver cr = app.getContentResolver();
        Settings.System.putInt(cr, "sunshine_enable_setting", 1);
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        SystemProperties.set("persist.sys.aal.function", "4");
        service = Robolectric.buildService(MiravisionEnhanceService.class).create();

        IrisEnhanceActivity launcher = Robolectric.buildActivity(IrisEnhanceActivity.class).setup().get();
        IrisHost.idleAll();
        assertEquals(1, Settings.System.getInt(cr, "sunshine_enable_setting", -1));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(4, SystemProperties.getInt("persist.sys.aal.function", -1));
        assertTrue(((SwitchPreference) launcher.findPreference("sunlight_display")).isChecked());
        assertFalse(((SwitchPreference) launcher.findPreference("ultra_dimming")).isChecked());
    }
}
