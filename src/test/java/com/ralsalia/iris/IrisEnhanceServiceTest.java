package com.ralsalia.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;

import com.ralsalia.iris.util.CmdFactory;
import com.ralsalia.iris.util.CmdInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.TimeUnit;

/** The Qualcomm path: IrisEnhanceService driving the Iris chip. */
@RunWith(RobolectricTestRunner.class)
public class IrisEnhanceServiceTest {
    private Application app;
    private SharedPreferences sp;
    private ServiceController<IrisEnhanceService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(app);
        IrisHost.awaitAppLists();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    private IrisEnhanceService startService() {
        service = Robolectric.buildService(IrisEnhanceService.class).create();
        return service.get();
    }

    private void foreground(String pkg) {
        service.get().mForegroundUtils.onResumedActivityChanged(pkg, pkg + ".Main", 10001);
        IrisHost.idleAll();
    }

    @Test
    public void enhancementSwitchOnTheLauncherScreenReachesTheChip() throws Exception {
        IrisHost.install("com.tclhz.gallery", ApplicationInfo.CATEGORY_IMAGE);
        startService();
        IrisEnhanceActivity screen = Robolectric.buildActivity(IrisEnhanceActivity.class).setup().get();
        CmdInterface chip = CmdFactory.getCMDer();

        foreground("com.tclhz.gallery");
        assertTrue(chip.isMultimediaEnhancementOpend());
        assertEquals("[3]", IrisHost.iris(42));

        SwitchPreference enhancement = (SwitchPreference) screen.findPreference("multimedia_enhancement");
        enhancement.performClick(screen.getPreferenceScreen());
        IrisHost.idleAll();
        assertFalse(sp.getBoolean("multimedia_enhancement", true));
        assertFalse(chip.isMultimediaEnhancementOpend());
        assertEquals("[0]", IrisHost.iris(42));
    }

    @Test
    public void lightSensorWarmsTheScreenInTheDark() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(light);
        startService();

        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[]{2f}).build());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("[6275]", IrisHost.iris(35));
        assertEquals("[2]", IrisHost.iris(39));
    }

    @Test
    public void gameInForegroundGetsEnforcedHdrUntilItLeaves() throws Exception {
        IrisHost.install("com.example.game", ApplicationInfo.CATEGORY_GAME);
        startService();
        CmdInterface chip = CmdFactory.getCMDer();

        foreground("com.example.game");
        assertTrue(chip.isEnforceSDRToHDR());
        assertEquals("[1]", IrisHost.iris(41));

        foreground("com.tcl.android.launcher");
        assertFalse(chip.isEnforceSDRToHDR());
    }

    @Test
    public void videoAppGetsTheHdrCurveUntilTheWallpaperShows() throws Exception {
        IrisHost.install("com.google.android.youtube", ApplicationInfo.CATEGORY_VIDEO);
        startService();
        foreground("com.google.android.youtube");
        assertEquals("[65537]", IrisHost.iris(258));
        assertEquals("[2]", IrisHost.iris(37));

        Settings.Secure.putInt(app.getContentResolver(), "iris_report_wallpaper_visibility", 1);
        IrisHost.idleAll();
        assertEquals("[0]", IrisHost.iris(37));
    }

    @Test
    public void packageRegisteredAsGameByBroadcastIsTreatedAsGame() throws Exception {
        IrisHost.install("com.example.racer", ApplicationInfo.CATEGORY_UNDEFINED);
        startService();
        foreground("com.example.racer");
        assertFalse(CmdFactory.getCMDer().isEnforceSDRToHDR());

        app.sendBroadcast(new Intent("com.ralsalia.iris.save_package_as_game")
                .putExtra("gamepackagename", "com.example.racer"));
        IrisHost.idleAll();
        foreground("com.tcl.android.launcher");
        foreground("com.example.racer");
        assertTrue(CmdFactory.getCMDer().isEnforceSDRToHDR());
    }

    @Test
    public void nightDisplayPausesTheChipAndItsEndRestoresSdrToHdr() {
        startService();
        Settings.Secure.putInt(app.getContentResolver(), "iris_report_wallpaper_visibility", 0);
        IrisHost.idleAll();
        assertEquals("[1]", IrisHost.iris(258));

        Settings.Secure.putInt(app.getContentResolver(), "night_display_activated", 1);
        IrisHost.idleAll();
        assertEquals("[0]", IrisHost.iris(258));
        assertEquals("[0]", IrisHost.iris(36));

        Settings.Secure.putInt(app.getContentResolver(), "night_display_activated", 0);
        IrisHost.idleAll();
        assertEquals("[1]", IrisHost.iris(258));
    }

    @Test
    public void sdrToHdrTurnedOffOverAGameDuringNightDisplayStillLetsAnImageAppOpenEnhancementAfterIt() throws Exception {
        IrisHost.install("com.example.game", ApplicationInfo.CATEGORY_GAME);
        IrisHost.install("com.tclhz.gallery", ApplicationInfo.CATEGORY_IMAGE);
        startService();
        foreground("com.example.game");
        Settings.Secure.putInt(app.getContentResolver(), "night_display_activated", 1);
        IrisHost.idleAll();
        sp.edit().putBoolean("sdr_to_hdr", false).apply();
        IrisHost.idleAll();
        Settings.Secure.putInt(app.getContentResolver(), "night_display_activated", 0);
        IrisHost.idleAll();

        foreground("com.tclhz.gallery");
        assertEquals("[3]", IrisHost.iris(42));
    }

    @Test
    public void sunlightDisplaySwitchSetsTheSystemSetting() {
        startService();
        sp.edit().putBoolean("sunlight_display", false).apply();
        Settings.System.putInt(app.getContentResolver(), "sunshine_enable_setting", 0);
        sp.edit().putBoolean("sunlight_display", true).apply();
        IrisHost.idleAll();
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "sunshine_enable_setting", 0));
    }

    @Test
    public void controlBinderOpensEnhancementUnlessReadingModeIsOn() throws Exception {
        IBinder binder = startService().onBind(new Intent("com.ralsalia.irsi.CONTROL"));
        sp.edit().putBoolean("multimedia_enhancement", false).putBoolean("sdr_to_hdr", false).apply();

        assertEquals(0, call(binder, 8));
        assertTrue(sp.getBoolean("multimedia_enhancement", false));
        assertTrue(sp.getBoolean("sdr_to_hdr", false));

        sp.edit().putBoolean("reading_mode_always_enable", true).apply();
        IrisHost.idleAll();
        assertEquals(2, call(binder, 9));
        assertTrue(sp.getBoolean("multimedia_enhancement", false));
    }

    private static int call(IBinder binder, int code) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.ralsalia.iris.IIrisControlService");
        binder.transact(IBinder.FIRST_CALL_TRANSACTION + code, data, reply, 0);
        reply.readException();
        return reply.readInt();
    }
}
