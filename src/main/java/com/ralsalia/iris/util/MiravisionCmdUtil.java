/*
 * Drives MediaTek PictureQuality display settings (picture mode, gamma, blue light, AAL function
 * bits, color effect and dynamic contrast) through one shared instance, keeping each feature's
 * on/off flag in a MiraCmdState. Open and close commands check those flags first, so repeated
 * calls change nothing, and many refuse to touch the hardware while night mode or reading mode is
 * on. Preferences read through sp choose between vivid, standard and gentle modes. Registered
 * IrisCmdListeners hear of reading-mode changes and can veto closing sdr-to-hdr. init must run
 * before any other call, because it creates the state object, the preferences and the blue light
 * range that the other methods read.
 */
package com.ralsalia.iris.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.mediatek.pq.PictureQuality;
import com.ralsalia.iris.App;
import com.ralsalia.iris.IrisEnhanceActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Also listens for foreground package changes, so onChangePKG can record whether the app in front
 * handles images.
 */
public class MiravisionCmdUtil extends AbsCmdInterface implements ForegroundUtils.CurrentPKGListner {
    /**
     * AAL function bits, combined with OR in setAalFunction; together they form 6, the default
     * used when the system property is unset.
     */
    public static final int RM_ENGINE_FUN_CONTENT_ADAPTIVE_BACKLIGHT = 2;
    public static final int RM_ENGINE_FUN_READABILITY = 4;

    private static final String TAG = "MiravisionCmdUtil";

    /**
     * Lock taken only by closeMultimediaEnhancementInternal.
     */
    private final Object mObject = new Object();
    /**
     * Created on the first getInstance call and then reused.
     */
    private static MiravisionCmdUtil INSTAMNCE;
    private Context mContext;
    private SharedPreferences sp;
    private List<IrisCmdListener> mCmdListeners = new ArrayList<>();

    /**
     * Null until init runs, so every command method depends on init having been called.
     */
    private MiraCmdState miraCmdState;
    /**
     * Read once in init while picture mode 2 is active; reading mode uses its max when opening and
     * its min when closing.
     */
    private PictureQuality.Range mBlueLightRange;

    private MiravisionCmdUtil() {
    }


    @Override
    public boolean isMultimediaEnhancementOpend() {
        return miraCmdState.isMultimediaEnhancementOpend();
    }

    /**
     * The constructor sets no fields, so the returned instance is unusable until init(context) has
     * run.
     */
    public static MiravisionCmdUtil getInstance() {
        if (INSTAMNCE == null) {
            INSTAMNCE = new MiravisionCmdUtil();
        }
        return INSTAMNCE;
    }

    @Override
    public boolean isEnforceSDRToHDR() {
        return miraCmdState.isEnforceSDRToHDR();
    }

    public void setNightMode(boolean nightMode) {
        miraCmdState.setNightMode(nightMode);
    }

    @Override
    public void init(Context context) {
        // The picture mode is set to 2 before the blue light range is read, and then changed to
        // match the stored display mode. Vivid mode keeps 2 and reapplies the saved color value,
        // which falls back to 7775 when the default color is in use.
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        mContext = context;
        miraCmdState = new MiraCmdState();

        PictureQuality.setPictureMode(2);
        mBlueLightRange = PictureQuality.getBlueLightStrengthRange();
        if (!IrisEnhanceActivity.isViVidMode(sp)) {
            PictureQuality.setPictureMode(0);
        } else {
            int value = 7775;
            if (!sp.getBoolean("use_default_color", true)) {
                value = sp.getInt("manual_screen_color", 7775);
            }
            miraCmdState.setLastColorValue(value);
            miraCmdState.setVivid(true);
            setManualScreenColor(miraCmdState.getLastColorValue());
        }
        // Dark mode comes from the night bits of the configuration's uiMode, not from the
        // night-mode flag that setNightMode controls.
        boolean is_night_mode =
                (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES;
        miraCmdState.setOnDarkMode(is_night_mode);
    }


    @Override
    public boolean isOnReadingmode() {
        return miraCmdState.isOnReadingmode();
    }


    public boolean isVivid() {
        return miraCmdState.isVivid();
    }

    public boolean isOnSdrToHdr() {
        return miraCmdState.isOnSdrToHdr();
    }

    @Override
    public void setOnDarkMode(boolean darkMode) {
        miraCmdState.setOnDarkMode(darkMode);
    }

    public boolean isOnContentAdaptive() {
        return miraCmdState.isOnContentAdaptive();
    }

    public boolean isOnUltraDimming() {
        return miraCmdState.isOnUltraDimming();
    }

    @Override
    public void addCmdListener(IrisCmdListener listener) {
        mCmdListeners.add(listener);
    }

    @Override
    public void removeCmdListener(IrisCmdListener listener) {
        // Removes only the first matching entry, so a listener added twice stays registered once.
        if (mCmdListeners.contains(listener)) {
            mCmdListeners.remove(listener);
        }
    }

    @Override
    public void setManualScreenColor(int cct) {
        Log.d(TAG, "setManualScreenColor:" + cct);
        // Gamma changes only in vivid mode, and never while reading or night mode is on, so the
        // state flags must be set before this call.
        if (isOnReadingmode() || miraCmdState.isNightMode() || !isVivid()) {
            Log.e(TAG, "error setManualScreenColor! isOnReadingmode = " + isOnReadingmode()
                    + " isNightMode= " + miraCmdState.isNightMode() + " isvivid = " + isVivid());
            return;
        }
        // map the thousands digit of the stored color to a gamma index, spreading values away from 7
        int level = cct / 1000;
        // Worked examples: 7775 gives 7 and stays 7; 5000 gives 5, then 1; 9000 gives 9, then 13.
        if (level < 7) {
            level = level - 4;
        } else if (level > 7) {
            level = level + 4;
        }

        PictureQuality.setGammaIndex(level);
    }

    @Override
    public void setDefaultScreenColor() {
        PictureQuality.setGammaIndex(PictureQuality.getGammaIndexRange().defaultValue);
    }

    @Override
    public void onChangePKG(String PKGName) {
        miraCmdState.setImagePKGForeground(IrisAppListManager.getInstance().isSupportApplication(PKGName, "image/*"));
    }

    @Override
    public void openReadingMode() {
        logCMD("openReadingMode");
        if (isOnReadingmode() || miraCmdState.isNightMode()) {
            return;
        }
        PictureQuality.isBlueLightEnabled();

        // Reading mode turns blue light on at the top of the range read in init.
        PictureQuality.enableBlueLight(true);
        PictureQuality.setBlueLightStrength(mBlueLightRange.max);

        miraCmdState.setOnReadingmode(true);
        // Reading mode also drops sdr-to-hdr, unless a listener intercepts that close.
        closeAutoSdrToHdr();
        if (mCmdListeners.size() != 0) {
            for (IrisCmdListener listener : mCmdListeners) {
               listener.onReadmodeChange(true);
            }
        }

    }

    @Override
    public void closeReadingmode() {
        logCMD("closeReadingmode");
        // When this preference is set, reading mode cannot be closed here.
        boolean alwaysEnable = sp.getBoolean("reading_mode_always_enable", false);
        if (!isOnReadingmode() || alwaysEnable) {
            return;
        }
        // The flag is cleared before openSavedScreenColor runs, so that call's reading-mode check
        // passes and the standard or gentle picture mode comes back.
        miraCmdState.setOnReadingmode(false);
        PictureQuality.enableBlueLight(false);
        PictureQuality.setBlueLightStrength(mBlueLightRange.min);

        openSavedScreenColor();
        if (mCmdListeners.size() != 0) {
            for (IrisCmdListener listener : mCmdListeners) {
                listener.onReadmodeChange(false);
            }
        }

    }

    @Override
    public void openSunshineScreen() {
        logCMD("openSunshineScreen");
        if (miraCmdState.isNightMode() || miraCmdState.isSunshineScreen()) {
            return;
        }
        // The flag is set even when the readability bit is skipped below, so a later close still
        // clears that bit.
        miraCmdState.setSunshineScreen(true);
        // Readability is left off while multimedia enhancement or enforced sdr-to-hdr is active.
        if (!miraCmdState.isMultimediaEnhancementOpend() && !isEnforceSDRToHDR()) {
            setAalFunction(RM_ENGINE_FUN_READABILITY, true);
        }

    }

    @Override
    public void closeSunshineScreen() {
        logCMD("closeSunshineScreen");
        if (!miraCmdState.isSunshineScreen()) {
            return;
        }
        setAalFunction(RM_ENGINE_FUN_READABILITY, false);
        miraCmdState.setSunshineScreen(false);
    }

    public void openContentAdaptive() {
        logCMD("openContentAdaptive");
        if (isOnContentAdaptive()) {
            return;
        }
        miraCmdState.setOnContentAdaptive(true);
        setAalFunction(RM_ENGINE_FUN_CONTENT_ADAPTIVE_BACKLIGHT, true);
    }

    public void closeContentAdaptive() {
        logCMD("closeContentAdaptive");
        if (!isOnContentAdaptive()) {
            return;
        }
        miraCmdState.setOnContentAdaptive(false);
        setAalFunction(RM_ENGINE_FUN_CONTENT_ADAPTIVE_BACKLIGHT, false);
    }

    public void openUltraDimming() {
        logCMD("openUltraDimming");
        if (miraCmdState.isOnUltraDimming()) {
            return;
        }
        // Besides switching the system brightness mode, this only flips the state flag; no
        // PictureQuality call is made.
        miraCmdState.setOnUltraDimming(true);
        // Opening switches the brightness mode to automatic; closing puts it back to manual.
        Settings.System.putInt(mContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    public void closeUltraDimming() {
        logCMD("closeUltraDimming");
        if (!miraCmdState.isOnUltraDimming()) {
            return;
        }
        miraCmdState.setOnUltraDimming(false);
        Settings.System.putInt(mContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    /**
     * Read-modify-write of the persisted AAL bit mask, which is then pushed to the hardware.
     * Example: old 6 with function 4 disabled gives 6 & ~4 = 2; enabling 4 again gives 2 | 4 = 6.
     * Static, so it updates no state flags.
     */
    public static void setAalFunction(int function, boolean enable) {
        int oldaal = SystemProperties.getInt("persist.sys.aal.function", RM_ENGINE_FUN_CONTENT_ADAPTIVE_BACKLIGHT
                | RM_ENGINE_FUN_READABILITY);
        Log.d(TAG, "setAalFunction, oldAal function = " + oldaal);
        int newaal;

        if (enable) {
            newaal = oldaal | function;
        } else {
            newaal = oldaal & (~function);
        }
        Log.d(TAG, "setAalFunction, newAal function = " + newaal);
        SystemProperties.set("persist.sys.aal.function", Integer.toString(newaal));
        PictureQuality.setAALFunction(newaal);
    }


    @Override
    public void openSavedScreenColor() {
        openSavedScreenColor(true);
    }

    @Override
    public void disableIrisWithOutBypass() {
        // The night flag is set first, which blocks most later commands; closeAutoSdrToHdr does
        // not check it. The enhancement flag is cleared without resetting any picture quality
        // values.
        setNightMode(true);
        logCMD("disableIrisWithOutBypass");
        miraCmdState.setMultimediaEnhancementOpend(false);
        closeAutoSdrToHdr();
    }

    @Override
    public void reEnableIrisWithoutBypass() {
        // Enhancement and sdr-to-hdr are reopened only when both of their stored preferences are
        // on; the night flag is cleared first, as both refuse to run in night mode.
        setNightMode(false);
        if (isMultimediaEnhancementSpOpen() && IrisEnhanceActivity.getSdrtohdrSpValue(sp)) {
            openMultiMediaEnhancementInternal();
            openAutoSdrToHdr();
        }
    }

    @Override
    public void DisplayVividColor() {
        logCMD("DisplayVividColor");
        // Vivid is recorded before the guard, so a command that is blocked now is still remembered
        // for later restoration.
        miraCmdState.setVivid(true);
        if (isOnReadingmode() || miraCmdState.isNightMode()) {
            return;
        }

        int color = 7775;
        if (!sp.getBoolean("use_default_color", true)) {
            color = sp.getInt("manual_screen_color", 7775);
        }
        // Works because the vivid flag was set just above; the picture mode is applied after the
        // gamma.
        setManualScreenColor(color);
        PictureQuality.setPictureMode(2);
    }

    @Override
    public void DisplayGentleColor() {

        logCMD("DisplayGentleColor");
        // Clearing vivid also makes later setManualScreenColor calls refuse.
        miraCmdState.setVivid(false);
        if (isOnReadingmode() || miraCmdState.isNightMode()) {
            return;
        }
        PictureQuality.setPictureMode(2);
    }

    @Override
    public void DisplayStandardColor() {
        logCMD("DisplayStandardColor");
        miraCmdState.setVivid(false);
        if (isOnReadingmode() || miraCmdState.isNightMode()) {
            return;
        }
        PictureQuality.setPictureMode(0);
    }

    @Override
    public void openAutoSdrToHdr() {
        logCMD("openAutoSdrToHdr");
        // The vivid preference is checked here, not the runtime vivid flag.
        if (!IrisEnhanceActivity.isViVidMode(sp)) {
            if (App.isDebug) {
                Log.i(TAG, " now only isViVidMode can use sdrtohdr");
            }
            return;
        }
        if (miraCmdState.isOnSdrToHdr() || isOnReadingmode() || miraCmdState.isNightMode()) {
            return;
        }
        // Color effect index 1 and dynamic contrast index 1 together form the sdr-to-hdr setting;
        // closeAutoSdrToHdr sets both back to 0.
        PictureQuality.setColorEffectIndex(1);
        PictureQuality.setDynamicContrastIndex(1);
        miraCmdState.setOnSdrToHdr(true);
    }

    @Override
    public void closeAutoSdrToHdr() {
        // The flag check comes before the listener loop, so listeners are asked only when
        // sdr-to-hdr is actually on.
        if (!isOnSdrToHdr()) {
            return;
        }

        logCMD("closeAutoSdrToHdr");
        // a listener that intercepts the close keeps sdr-to-hdr on
        if (mCmdListeners.size() != 0) {
            for (IrisCmdListener listener : mCmdListeners) {
                if (listener.interceptSDRTOHDRCloseCmd()) {
                    if (App.isDebug) {
                        Log.i(TAG, " close sdrtohdr intercept by cmdlisens");
                    }
                    return;
                }
            }
        }
        logCMD("closeAutoSdrToHdr");
        PictureQuality.setColorEffectIndex(0);
        PictureQuality.setDynamicContrastIndex(0);
        miraCmdState.setOnSdrToHdr(false);
    }

    @Override
    public void openP3byCamera() {
        logCMD("openP3byCamera");
        if (!miraCmdState.isP3OpenByCamera()) {
            // On non-OLED panels the camera request is ignored and the flag stays false.
            if (App.IS_OLED) {
                miraCmdState.setP3OpenByCamera(true);
                // Standard mode also clears the vivid flag, which closeP3byCameraOut later
                // restores from the preference.
                DisplayStandardColor();
            }
        }
    }

    @Override
    public void closeP3byCameraOut() {
        logCMD("closeP3byCameraOut");
        if (miraCmdState.isP3OpenByCamera()) {
            miraCmdState.setP3OpenByCamera(false);
            // Vivid mode is reapplied directly. Otherwise passing false restores the saved color
            // even while night mode or reading mode is on.
            if (IrisEnhanceActivity.isViVidMode(sp)) {
                DisplayVividColor();
            } else {
                openSavedScreenColor(false);
            }
        }
    }

    /**
     * When checkState is true, nothing changes during night mode or reading mode. When checkState
     * is false, those checks are bypassed. Vivid mode restores nothing here.
     */
    public void openSavedScreenColor(boolean checkState) {
        logCMD("openSavedScreenColor");
        if (miraCmdState.isNightMode() || isOnReadingmode()) {
            if (checkState) {
                return;
            }
        }
        // With the vivid preference, or with none of the three modes set, nothing is applied.
        if (!IrisEnhanceActivity.isViVidMode(sp)) {
            if (IrisEnhanceActivity.isStandardMode(sp)) {
                DisplayStandardColor();
            } else if (IrisEnhanceActivity.isGentleMode(sp)) {
                DisplayGentleColor();
            }
        }
    }

    @Override
    public void openMultiMediaEnhancementInternal() {
        logCMD("openMultiMediaEnhancementInternal is open ?= " + miraCmdState.isMultimediaEnhancementOpend()
                + " is night = " + miraCmdState.isNightMode()
                + " isViVidMode " + IrisEnhanceActivity.isViVidMode(sp));
        // Even when the call returns early, the vivid flag is still set.
        if (miraCmdState.isMultimediaEnhancementOpend() || miraCmdState.isNightMode() || !IrisEnhanceActivity.isViVidMode(sp)) {
            miraCmdState.setVivid(true);
            return;
        }
        miraCmdState.setMultimediaEnhancementOpend(true);
        // Fixed index values for the enhanced picture; resetPQ returns each of them to its range
        // default.
        PictureQuality.setPictureMode(2);
        PictureQuality.setContrastIndex(1);
        PictureQuality.setSaturationIndex(9);
        PictureQuality.setSharpnessIndex(9);
        PictureQuality.setPicBrightnessIndex(6);

        miraCmdState.setVivid(true);

    }

    @Override
    public void closeMultimediaEnhancementInternal() {
        synchronized (mObject) {
            logCMD("closeMultimediaEnhancementInternal");
            if (!miraCmdState.isMultimediaEnhancementOpend() || miraCmdState.isNightMode()) {
                return;
            }
            PictureQuality.setPictureMode(0);
            // resetPQ also clears the sunshine and sdr-to-hdr flags without touching the AAL bits,
            // so the readability bit set by openSunshineScreen stays in the system property.
            resetPQ();
            miraCmdState.setMultimediaEnhancementOpend(false);

        }
    }

    @Override
    public void enforceSDRToHDR(boolean sreColor) {
        logCMD("enforceSDRToHDR");
        boolean res;

        if (!IrisEnhanceActivity.isViVidMode(sp)) {
            if (App.isDebug) {
                Log.i(TAG, " now only isViVidMode can use sdrtohdr");
            }
            return;
        }
        // Enforcing requires the enhancement preference, not the runtime enhancement flag, and
        // applies the same index pair as openAutoSdrToHdr while setting a separate flag.
        res = !miraCmdState.isEnforceSDRToHDR() && isMultimediaEnhancementSpOpen() && !isOnReadingmode() && !miraCmdState.isNightMode();
        if (!res) {
            logError("isEnforceSDRToHDR"
                    + " need to be false and value = "
                    + miraCmdState.isEnforceSDRToHDR()
                    + " && isMultimediaEnhancementOpend"
                    + " need to be true value = "
                    + isMultimediaEnhancementSpOpen()
                    + " && isOnReadingmode"
                    + " need to be false and "
                    + " value = "
                    + isOnReadingmode()
                    + "&& isnight need to be false"
                    + " value = "
                    + miraCmdState.isNightMode()
            );
            return;
        }
        PictureQuality.setColorEffectIndex(1);
        PictureQuality.setDynamicContrastIndex(1);
        miraCmdState.setEnforceSDRToHDR(true);
    }

    @Override
    public void closeEnforceSDRToHDR() {
        logCMD("closeEnforceSDRToHDR");
        if (!isEnforceSDRToHDR()) {
            return;
        }
        PictureQuality.setColorEffectIndex(0);
        PictureQuality.setDynamicContrastIndex(0);

        // The picture mode is set again after openSavedScreenColor because that call does nothing
        // in vivid mode, during night or reading mode, or when no mode preference matches.
        openSavedScreenColor();
        if (IrisEnhanceActivity.isViVidMode(sp)) {
            PictureQuality.setPictureMode(2);
        } else if (IrisEnhanceActivity.isStandardMode(sp)) {
            PictureQuality.setPictureMode(0);
        } else if (IrisEnhanceActivity.isGentleMode(sp)) {
            PictureQuality.setPictureMode(2);
        }
        // flip the flag so the following call reapplies the previous enhancement state
        if (miraCmdState.isMultimediaEnhancementOpend()) {
            // Each enhancement method returns early when the flag already equals its target, so
            // the flag is inverted first. Trace: flag true, set false, open runs and sets true;
            // flag false, set true, close runs, then false is forced in case close returned early
            // in night mode.
            miraCmdState.setMultimediaEnhancementOpend(false);
            openMultiMediaEnhancementInternal();
        } else {
            miraCmdState.setMultimediaEnhancementOpend(true);
            closeMultimediaEnhancementInternal();
            miraCmdState.setMultimediaEnhancementOpend(false);
        }
        // Cleared last, so the calls above still see enforced sdr-to-hdr as active.
        miraCmdState.setEnforceSDRToHDR(false);
    }

    /**
     * The last command name is stored on every call, whether or not debug logging is on.
     */
    private void logCMD(String cmd) {
        if (App.isDebug) {
            Log.w(TAG, "SET A IRIS CMD from last setp " + miraCmdState.getLastCMDname() + " to " + cmd);
        }
        miraCmdState.setLastCMDname(cmd);
    }

    /**
     * Reads the stored preference, which can differ from the runtime flag returned by
     * isMultimediaEnhancementOpend.
     */
    private boolean isMultimediaEnhancementSpOpen() {
        return IrisEnhanceActivity.getMultimediaEnhancementSpValue(sp);
    }

    /**
     * Returns every picture quality index to its range default and turns blue light off. Clears
     * the sunshine, sdr-to-hdr and enhancement flags, but leaves the reading-mode, vivid and
     * enforced flags unchanged.
     */
    public void resetPQ() {
        Log.d(TAG, "resetPQ");
        PictureQuality.setContrastIndex(PictureQuality.getContrastIndexRange().defaultValue);
        PictureQuality.setSaturationIndex(
                PictureQuality.getSaturationIndexRange().defaultValue);
        PictureQuality.setSharpnessIndex(PictureQuality.getSharpnessIndexRange().defaultValue);
        PictureQuality.setPicBrightnessIndex(PictureQuality.getPicBrightnessIndexRange().defaultValue);
        PictureQuality.setGammaIndex(PictureQuality.getGammaIndexRange().defaultValue);
        PictureQuality.setDynamicContrastIndex(
                PictureQuality.getDynamicContrastIndexRange().defaultValue);
        PictureQuality.setColorEffectIndex(PictureQuality.getColorEffectIndexRange().defaultValue);
        miraCmdState.setSunshineScreen(false);
        miraCmdState.setOnSdrToHdr(false);
        miraCmdState.setMultimediaEnhancementOpend(false);
        PictureQuality.setBlueLightStrength(PictureQuality.getBlueLightStrengthRange().defaultValue);
        PictureQuality.enableBlueLight(false);
    }

    /**
     * Errors are logged only in debug builds, at debug level.
     */
    private void logError(String error) {
        if (App.isDebug) {
            Log.d(TAG, "not access cmd because ," + error);
        }
    }
}
