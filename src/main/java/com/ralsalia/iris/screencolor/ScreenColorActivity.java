/*
 * Builds the screen-color settings screen from one of two preference XML resources, chosen by
 * App.isQualcom, then enables the adaptive-light switch and the manual color-temperature slider
 * only when reading mode is off and vivid mode is selected. A default-SharedPreferences listener
 * is registered in onCreate and removed in onDestroy. It re-runs that check when new_vivid_pref
 * changes and passes multimedia_enhancement changes to the radio group. onResume re-applies the
 * check, shows a toast while multimedia enhancement is on, and disables the demo image in night
 * mode. onCreate must run first, because every later method uses the preferences it looks up.
 */
package com.ralsalia.iris.screencolor;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;
import android.widget.Toast;

import com.ralsalia.iris.App;
import com.ralsalia.iris.BaseActivity;
import com.ralsalia.iris.IrisEnhanceActivity;
import com.ralsalia.iris.RadioGroupPreference;
import com.ralsalia.iris.TctTrueVisionImagePreference;
import com.ralsalia.iris.screencolor.preference.TctScreenModePreference;
import com.ralsalia.iris.util.CmdFactory;
import com.ralsalia.iris.util.CmdInterface;
import com.vng.pubgmobile.R;

public class ScreenColorActivity extends BaseActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private SwitchPreference switchPreference;
    private TctTrueVisionImagePreference mDemoPreference;
    private RadioGroupPreference mRadioGroupPreference;
    TctScreenModePreference mTctScreenModePreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.isQualcom) {
            addPreferencesFromResource(R.xml.tct_screen_color);
        } else {
            addPreferencesFromResource(R.xml.tct_screen_color_mtk);
        }
        // Each key looked up here must exist in whichever XML was loaded. Otherwise the field
        // stays null and initView or onDestroy throws a NullPointerException.
        mTctScreenModePreference = (TctScreenModePreference) findPreference("tct_screen_mode_preference");
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        switchPreference = (SwitchPreference) findPreference("adaptive_light");
        mDemoPreference = (TctTrueVisionImagePreference) findPreference("demo_screen");
        mRadioGroupPreference = (RadioGroupPreference) findPreference("new_vivid_pref");
        // The listener holds a reference to this activity, so it must stay paired with the
        // unregister call in onDestroy.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("new_vivid_pref".equals(key)) {
            // Picking another vivid option re-evaluates which controls are enabled right away,
            // without waiting for the next onResume.
            initView();
        } else if ("multimedia_enhancement".equals(key)) {
            mRadioGroupPreference.onMultimediaEnhanceSpValueChange();
        }
    }

    public void initNightModeNotice() {
        boolean isNightMode = isNightModeActivated();
        mDemoPreference.setEnabled(!isNightMode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The toast only informs the user. initView afterwards still decides the enabled state
        // from the stored flags.
        onCheckMultimediaEnhancementToast(sharedPreferences);
        initView();
        initNightModeNotice();
    }

    private void initView() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        boolean isReadingMode = sharedPreferences
                .getBoolean("reading_mode_always_enable", false);
        CmdInterface cmdInterface = CmdFactory.getCMDer();
        // Reading mode can come from the stored flag or from the command interface, and either one
        // disables both controls. For example, with the flag false but isOnReadingmode() true,
        // enable is false.
        boolean enable = isReadingMode || cmdInterface.isOnReadingmode() ? false : true;
        boolean adaptiveLight = sharedPreferences.getBoolean("adaptive_light", true);
        boolean isVivid = IrisEnhanceActivity.isViVidMode(sharedPreferences);
        // On Qualcomm, adaptive_light (default true) also gates the slider, so it stays disabled
        // even in vivid mode. TctScreenModePreference.setEnabled applies its own gate as well, so
        // true passed here takes effect only if that check agrees.
        if (App.isQualcom) {
            switchPreference.setEnabled(enable && isVivid);
            mTctScreenModePreference.setEnabled(enable && !adaptiveLight && isVivid);
        } else {
            mTctScreenModePreference.setEnabled(enable && isVivid);
        }
        if(App.isDebug) Log.d("ScreenColorActivity", "enable = " + enable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(
                this);
        // This releases the slider's color manager and unregisters that preference's own
        // SharedPreferences listener, which would otherwise stay registered.
        mTctScreenModePreference.onDetached();
        mDemoPreference.onDetached();
    }

    private void onCheckMultimediaEnhancementToast(SharedPreferences sharedPreferences) {
        boolean checkEnhance = IrisEnhanceActivity
                .getMultimediaEnhancementSpValue(sharedPreferences);
        if (checkEnhance) {
            Toast.makeText(this, R.string.iris_turn_off_to_adjust, Toast.LENGTH_SHORT).show();
        }
    }

}
