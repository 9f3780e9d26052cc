package com.ralsalia.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.widget.ListView;
import android.widget.SeekBar;

import com.ralsalia.iris.apps.IrisAppsListAdapter;
import com.ralsalia.iris.apps.IrisSwitch;
import com.ralsalia.iris.multimediaenhancement.DisplayEnhancemntSetupActivity;
import com.ralsalia.iris.multimediaenhancement.MultiMediaEnhancementChooseActivity;
import com.ralsalia.iris.readingmode.ReadingmodeChooseActivity;
import com.ralsalia.iris.readingmode.ReadingmodeTile;
import com.ralsalia.iris.screencolor.ScreenColorActivity;
import com.ralsalia.iris.util.CmdFactory;
import com.vng.pubgmobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The settings screens, the reading-mode tile, the setup-wizard page and the user-switch receiver. */
@RunWith(RobolectricTestRunner.class)
public class IrisScreensTest {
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

    private void startService() {
        service = Robolectric.buildService(IrisEnhanceService.class).create();
    }

    /** Flips the app's switch in a chooser screen as the user's finger does. */
    private static void toggleApp(Activity chooser, String pkg) {
        ListView list = chooser.findViewById(R.id.iris_apps_list);
        IrisAppsListAdapter adapter = (IrisAppsListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (pkg.equals(adapter.getItem(i).getPackageInfo().activityInfo.packageName)) {
                IrisSwitch sw = list.getChildAt(i).findViewById(R.id.clone);
                sw.setPressed(true);
                sw.performClick();
                return;
            }
        }
        throw new AssertionError(pkg + " not listed");
    }

    @Test
    public void openingTheLauncherFreshChangesNoSystemSetting() {
        Settings.System.putInt(app.getContentResolver(), "sunshine_enable_setting", 0);
        startService();
        IrisEnhanceActivity launcher = Robolectric.buildActivity(IrisEnhanceActivity.class).setup().get();
        IrisHost.idleAll();
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "sunshine_enable_setting", -1));
        assertFalse(((SwitchPreference) launcher.findPreference("sunlight_display")).isChecked());
    }

    @Test
    public void colourModeAndManualTemperatureReachTheChip() {
        sp.edit().putBoolean("multimedia_enhancement", false).putBoolean("adaptive_light", false).apply();
        startService();
        ScreenColorActivity screen = Robolectric.buildActivity(ScreenColorActivity.class).setup().get();

        SeekBar seekBar = screen.findViewById(R.id.color_seekbar);
        seekBar.setProgress(130);
        assertEquals("[11000]", IrisHost.iris(48));

        screen.findViewById(R.id.preference_radiobutton_standard).performClick();
        IrisHost.idleAll();
        assertEquals(0, sp.getInt("new_vivid_pref", -1));
        assertEquals("[6500]", IrisHost.iris(48));
        assertEquals("[1]", IrisHost.iris(40));
    }

    @Test
    public void readingModeTileTurnsReadingModeOn() {
        startService();
        ReadingmodeTile tile = Robolectric.buildService(ReadingmodeTile.class).create().get();
        tile.onStartListening();
        tile.onClick();
        IrisHost.idleAll();
        assertTrue(CmdFactory.getCMDer().isOnReadingmode());
        assertEquals("[5000]", IrisHost.iris(48));
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void appChosenForReadingModeGetsReadingModeInForeground() throws Exception {
        IrisHost.install("com.example.reader", ApplicationInfo.CATEGORY_UNDEFINED);
        startService();
        ReadingmodeChooseActivity chooser = Robolectric.buildActivity(ReadingmodeChooseActivity.class).setup().get();
        toggleApp(chooser, "com.example.reader");
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals("com.example.reader", Settings.Secure.getString(app.getContentResolver(), "iris_readingmode"));

        IrisHost.idleAll();
        service.get().mForegroundUtils.onResumedActivityChanged("com.example.reader", "com.example.reader.Main", 10001);
        assertTrue(CmdFactory.getCMDer().isOnReadingmode());
    }

    @Test
    public void appChosenForMultimediaEnhancementIsStored() throws Exception {
        IrisHost.install("com.example.viewer", ApplicationInfo.CATEGORY_UNDEFINED);
        MultiMediaEnhancementChooseActivity chooser =
                Robolectric.buildActivity(MultiMediaEnhancementChooseActivity.class).setup().get();
        toggleApp(chooser, "com.example.viewer");
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertTrue(Settings.Secure.getString(app.getContentResolver(), "iris_multimedia_enhancement")
                .contains("com.example.viewer"));
    }

    @Test
    public void setupWizardPageHandsOnToTheNextStep() {
        Intent wizard = new Intent().putExtra("scriptUri", "android-resource://wizard/script");
        DisplayEnhancemntSetupActivity page =
                Robolectric.buildActivity(DisplayEnhancemntSetupActivity.class, wizard).setup().get();
        page.findViewById(R.id.txt_next).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals("com.android.wizard.NEXT", next.getAction());
        assertEquals("android-resource://wizard/script", next.getStringExtra("scriptUri"));
        assertEquals(Activity.RESULT_OK, next.getIntExtra("com.android.setupwizard.ResultCode", 0));
    }

    @Test
    public void userSwitchRestartsThePlatformService() {
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent("com.ralsalia.iris.switch_user").setPackage(app.getPackageName()));
        IrisHost.idleAll();
        assertEquals(IrisEnhanceService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
