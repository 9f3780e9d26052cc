/*
 * Settings screen for display enhancement. It loads one of two preference layouts depending on
 * App.isQualcom and keeps its switches in step with the default SharedPreferences. Static helpers
 * read and write the screen colour mode (1 vivid, 0 standard, 2 gentle) and several boolean
 * toggles; the service below reuses some of them. On each resume the screen fetches a command
 * object from CmdFactory, binds the preference views and brings stored values into line with what
 * the hardware or system settings report. It also enables or disables items according to night
 * mode and reading mode. A listener registered in onCreate copies later stored changes into the
 * switches until onDestroy.
 */
package com.ralsalia.iris;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;

import com.ralsalia.iris.multimediaenhancement.DeviderSwitchPreference;
import com.ralsalia.iris.readingmode.ReadingmodeActivity;
import com.ralsalia.iris.util.CmdFactory;
import com.ralsalia.iris.util.CmdInterface;
import com.ralsalia.iris.util.MiravisionCmdUtil;
import com.vng.pubgmobile.R;

public class IrisEnhanceActivity extends BaseActivity implements Preference.OnPreferenceChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        DeviderSwitchPreference.onTitleClickListener {

    private DeviderSwitchPreference mReadingMode;
    private TctTrueVisionImagePreference mDemoPreference;
    private SwitchPreference mMultimediaEnhance;
    private SwitchPreference mSdrtohdr;
    private SwitchPreference mSunshineDisplay;
    private SharedPreferences sp;
    private CmdInterface cmdUtil;
    private SwitchPreference mUltraDimming;
    private SwitchPreference mContentAdaptive;


    // 1 = vivid, 0 = standard, 2 = gentle
    private static int getDefaultNewVividValue(SharedPreferences sharedPreferences) {
        // The boolean vivid_pref decides the fallback when new_vivid_pref has never been written:
        // true or missing gives 1 (vivid), false gives 0 (standard). Gentle (2) is never a
        // default.
        boolean returnPre = sharedPreferences.getBoolean("vivid_pref", true);
        return returnPre ? 1 : 0;
    }

    public static int getCurrentMode(SharedPreferences sharedPreferences) {
        // A stored mode always wins. With both keys unset the result is 1.
        return sharedPreferences.getInt("new_vivid_pref", getDefaultNewVividValue(sharedPreferences));
    }

    public static boolean isViVidMode(SharedPreferences sharedPreferences) {
        return getCurrentMode(sharedPreferences) == 1;
    }

    public static void setVividMode(SharedPreferences sharedPreferences) {
        // Writes with apply(), so registered listeners, including this activity, are told about
        // the new_vivid_pref key.
        sharedPreferences.edit().putInt("new_vivid_pref",
                1).apply();
    }

    public static boolean isStandardMode(SharedPreferences sharedPreferences) {
        return getCurrentMode(sharedPreferences) == 0;
    }

    public static boolean isGentleMode(SharedPreferences sharedPreferences) {
        return getCurrentMode(sharedPreferences) == 2;
    }

    public static void saveScreenColorModeBeforeVisualEnhancementOpen
            (SharedPreferences sharedPreferences, int colormode) {
        // Stores a mode under its own key so it can be read back later by
        // getScreenColorModeBeforeVisualEnhancementOpen.
        sharedPreferences.edit().putInt("screen_color_mode_before_visual_enhancement_open",
                colormode).apply();
    }

    public static int getScreenColorModeBeforeVisualEnhancementOpen(SharedPreferences sharedPreferences) {
        // If nothing was saved, this falls back to the current mode, so restoring then leaves the
        // mode unchanged.
        return sharedPreferences.getInt("screen_color_mode_before_visual_enhancement_open",
                getCurrentMode(sharedPreferences));
    }

    public static void setToScreenColorModeBeforeVisualEnhancementOpen
            (SharedPreferences sharedPreferences, int colormode) {
        // Writes the given mode into new_vivid_pref, the same key that getCurrentMode reads and
        // setVividMode writes.
        sharedPreferences.edit().putInt("new_vivid_pref",
                colormode).apply();
    }

    public static void setSunshineDisplay(SharedPreferences sharedPreferences,
                                          boolean isSunshineDisplay) {
        sharedPreferences.edit().putBoolean("sunlight_display",
                isSunshineDisplay).apply();
    }

    private void initSunlightDisplay() {
        // A missing system setting counts as 0.
        int settingsSp = Settings.System.getInt(getContentResolver(), "sunshine_enable_setting", 0);
        boolean spValue = getSunshineDisplaySpValue(sp);
        // The stored value is flipped only when it disagrees with the setting. For example,
        // setting 0 with stored true writes false. A setting other than 0 or 1 leaves the stored
        // value alone.
        if ((settingsSp == 0 && spValue) || (settingsSp == 1 && !spValue)) {
            setSunshineDisplay(sp, !spValue);
        }
    }

    public static void setReadingMode(SharedPreferences sharedPreferences,
                                      boolean isSunshineDisplay) {
        sharedPreferences.edit().putBoolean("reading_mode_always_enable",
                isSunshineDisplay).apply();
    }

    private void initReadingModeSpValue() {
        // Reads live reading-mode state from cmdUtil, which onResume must have set first.
        boolean onReadingmode = cmdUtil.isOnReadingmode();
        boolean spValue = getReadingModeSpValue(sp);
        // While night mode is active, the stored flag is not synced to the hardware state.
        if (!isNightModeActivated()) {
            if (spValue != onReadingmode) {
                setReadingMode(sp, onReadingmode);
            }
        }
    }

    public static void setContentAdaptive(SharedPreferences sharedPreferences,
                                          boolean isDisplay) {
        sharedPreferences.edit().putBoolean("content_adaptive",
                isDisplay).apply();
    }

    private void initContentAdaptiveDisplay() {
        // Uses the MiravisionCmdUtil singleton rather than cmdUtil. It is reached only on the
        // non-Qualcom path of initIrisPrefence.
        boolean onContentAdaptive = MiravisionCmdUtil.getInstance().isOnContentAdaptive();
        boolean spValue = getContentAdaptiveSpValue(sp);
        if (spValue != onContentAdaptive) {
            setContentAdaptive(sp, onContentAdaptive);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both layouts must define every key that initIrisPrefence looks up without a null check,
        // or the casts and calls there fail.
        if (App.isQualcom) {
            addPreferencesFromResource(R.xml.iris_enhance);
        } else {
            addPreferencesFromResource(R.xml.iris_enhance_mtk);
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.iris_name);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // Callbacks on this listener use preference fields that are assigned in initIrisPrefence
        // during onResume.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.registerOnSharedPreferenceChangeListener(this);

    }

    public void initReadingmode() {
        // Under night mode, the enabled state of these two items is not changed here.
        if (!isNightModeActivated()) {
            boolean onReadingmode = cmdUtil.isOnReadingmode();
            // Multimedia enhancement and screen colour are disabled while reading mode is on. This
            // is the same rule the reading_mode_always_enable case applies.
            findPreference("multimedia_enhancement").setEnabled(!onReadingmode);
            findPreference("screen_color").setEnabled(!onReadingmode);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The command object is fetched again on every resume, before initIrisPrefence and
        // initReadingmode read reading-mode state from it.
        cmdUtil = CmdFactory.getCMDer();
        initIrisPrefence();
        initNightModeNotice();
        initReadingmode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed before the demo preference is detached.
        sp.unregisterOnSharedPreferenceChangeListener(this);
        mDemoPreference.onDetached();
    }

    private void initIrisPrefence() {
        mMultimediaEnhance = (SwitchPreference) findPreference("multimedia_enhancement");
        mMultimediaEnhance.setOnPreferenceChangeListener(this);
        mDemoPreference = (TctTrueVisionImagePreference) findPreference("display_demo");
        mSdrtohdr = (SwitchPreference) findPreference("sdr_to_hdr");
        // Sets the summary from the stored mode before any change callback arrives.
        initScreenColorSummary();
        mSunshineDisplay = (SwitchPreference) findPreference("sunlight_display");
        // The sync runs before setChecked, so the switch shows the reconciled value.
        initSunlightDisplay();
        mSunshineDisplay.setChecked(getSunshineDisplaySpValue(sp));
        mReadingMode = (DeviderSwitchPreference) findPreference("reading_mode_always_enable");
        mReadingMode.setTitleClickListener(this);
        // Only writes the stored flag. When the value actually changes, the switch follows through
        // the shared-preference listener.
        initReadingModeSpValue();
        mContentAdaptive = (SwitchPreference) findPreference("content_adaptive");
        mUltraDimming = (SwitchPreference) findPreference("ultra_dimming");
        if (!App.isQualcom) {
            // Content-adaptive state is synced from the hardware only on the non-Qualcom layout.
            initContentAdaptiveDisplay();
        }
    }

    public void initNightModeNotice() {
        boolean nightModeActivated = isNightModeActivated();
        // The demo is disabled while night mode is active.
        mDemoPreference.setEnabled(!nightModeActivated);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        // Returning false rejects the new value, so a disabled preference keeps its state. Only
        // mMultimediaEnhance registers this listener.
        return preference.isEnabled();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Each case compares with the switch before calling setChecked, so a value already shown
        // is not set again.
        switch (s) {
            case "sdr_to_hdr": {
                boolean newValue = getSdrtohdrSpValue(sharedPreferences);
                if (mSdrtohdr.isChecked() != newValue) {
                    mSdrtohdr.setChecked(newValue);
                }
            }
            break;
            case "multimedia_enhancement": {
                boolean newValue = getMultimediaEnhancementSpValue(sharedPreferences);
                if (mMultimediaEnhance.isChecked() != newValue) {
                    mMultimediaEnhance.setChecked(newValue);
                }
                // Runs even when the switch already matched, so the demo hears of every write to
                // this key.
                onMultimediaEnhancementStatusChange(newValue);
            }
            break;
            case "new_vivid_pref":
                initScreenColorSummary();
                break;
            case "sunlight_display": {
                boolean newValue = getSunshineDisplaySpValue(sharedPreferences);
                if (mSunshineDisplay.isChecked() != newValue) {
                    mSunshineDisplay.setChecked(newValue);
                }
            }
            break;
            case "reading_mode_always_enable": {
                boolean newValue = getReadingModeSpValue(sharedPreferences);
                if (mReadingMode.isChecked() != newValue) {
                    mReadingMode.setChecked(newValue);
                }
                // screen_color has no cached field, so both items are looked up by key.
                findPreference("multimedia_enhancement").setEnabled(!newValue);
                findPreference("screen_color").setEnabled(!newValue);
            }
            break;
            case "content_adaptive": {
                boolean newValue = getContentAdaptiveSpValue(sharedPreferences);
                if (mContentAdaptive != null) {
                    if (mContentAdaptive.isChecked() != newValue) {
                        mContentAdaptive.setChecked(newValue);
                    }
                }
            }
            break;
            case "ultra_dimming": {
                boolean newValue = getUltraDimmingSpValue(sharedPreferences);
                if (mUltraDimming != null) {
                    if (mUltraDimming.isChecked() != newValue) {
                        mUltraDimming.setChecked(newValue);
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * A stored mode other than 0, 1 or 2 leaves the summary unchanged.
     */
    private void initScreenColorSummary() {
        if (isViVidMode(sp)) {
            findPreference("screen_color").setSummary(getString(R.string.iris_vivid));
        } else if (isGentleMode(sp)) {
            findPreference("screen_color").setSummary(getString(R.string.iris_gentle));
        } else if (isStandardMode(sp)) {
            findPreference("screen_color").setSummary(getString(R.string.iris_standard));
        }
    }

    @Override
    public void onTitleClick() {
        // A tap on the title opens the reading-mode screen instead of toggling the switch.
        startActivity(new Intent(this, ReadingmodeActivity.class));
    }

    /**
     * Sunlight display, multimedia enhancement, SDR-to-HDR, content adaptive and ultra dimming all
     * default to true when unset. Reading mode defaults to false.
     */
    public static boolean getSunshineDisplaySpValue(SharedPreferences sharedPreferences) {
        boolean returnValue = sharedPreferences.getBoolean("sunlight_display",
                true);
        return returnValue;
    }

    public static boolean getReadingModeSpValue(SharedPreferences sharedPreferences) {
        boolean returnValue = sharedPreferences.getBoolean("reading_mode_always_enable",
                false);
        return returnValue;
    }

    public static boolean getMultimediaEnhancementSpValue(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("multimedia_enhancement", true);
    }

    public static boolean getSdrtohdrSpValue(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("sdr_to_hdr", true);
    }


    public void onMultimediaEnhancementStatusChange(boolean isEnable) {
        // Needs mDemoPreference, which is bound by initIrisPrefence.
        mDemoPreference.onMultimediaEnhancementStatusChange(isEnable);
    }

    public static boolean getContentAdaptiveSpValue(SharedPreferences sharedPreferences) {
        boolean returnValue = sharedPreferences.getBoolean("content_adaptive",
                true);
        return returnValue;
    }

    public static boolean getUltraDimmingSpValue(SharedPreferences sharedPreferences) {
        boolean returnValue = sharedPreferences.getBoolean("ultra_dimming",
                true);
        return returnValue;
    }

}
