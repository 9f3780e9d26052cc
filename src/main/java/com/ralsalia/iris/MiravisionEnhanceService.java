/*
 * Applies display colour effects through a MiravisionCmdUtil commander, driven by service start,
 * preference changes and checks on the foreground package. initStatus restores the user's effect:
 * night mode comes first, then the always-on reading mode, then the saved screen colour.
 * Preference keys for the colour profile, content adaptive and ultra dimming become commands, and
 * the on/off switches send one only when the stored value and the commander's current state
 * disagree. The game and reading-mode checks take a package name, switch SDR-to-HDR or reading
 * mode when they match, and return whether they acted.
 */
package com.ralsalia.iris;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.ralsalia.iris.util.CmdFactory;
import com.ralsalia.iris.util.CmdInterface;
import com.ralsalia.iris.util.ForegroundUtils;
import com.ralsalia.iris.util.MiravisionCmdUtil;

public class MiravisionEnhanceService extends BaseService<MiravisionCmdUtil> implements ForegroundUtils.Callback,
        SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public IBinder onBind(Intent intent) {
        return new BaseIrisControlImpl(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * If the factory's shared commander is a MiravisionCmdUtil, it is returned as is. Otherwise
     * the mismatch is logged in debug builds, and the commander that CmdFactory.getCMDerForce(1)
     * builds is cast to MiravisionCmdUtil.
     */
    protected MiravisionCmdUtil getCmdUtil() {
        CmdInterface cmder =  CmdFactory.getCMDer();
        if (cmder instanceof MiravisionCmdUtil){
            return (MiravisionCmdUtil) cmder;
        } else {
            if (App.isDebug) {
                Log.e("MiravisionEnhanceService", "ERROR getCmdUtil");
            }
            return (MiravisionCmdUtil) CmdFactory.getCMDerForce(1);
        }
    }

    @Override
    public void initStatus() {
        openUserSetedEffect();
    }

    /**
     * The order of the branches sets the precedence. Active night mode disables the effect without
     * bypass and ignores the reading-mode preference. Reading mode wins over the saved screen
     * colour.
     */
    public void openUserSetedEffect() {

        boolean hasOpenReadingMode = sp.getBoolean("reading_mode_always_enable", false);

        if (isNightModeActivated()){
            getCmdUtil().disableIrisWithOutBypass();
        }else if (hasOpenReadingMode) {
            getCmdUtil().openReadingMode();
        } else {
            getCmdUtil().openSavedScreenColor();
        }
    }
    private void openContentAdaptive() {
        getCmdUtil().openContentAdaptive();
        // The write fires onSharedPreferenceChanged for this same key. The commander state should
        // then already match the stored value, so the guard there sends no second command. The
        // other three open/close helpers follow the same pattern.
        sp.edit().putBoolean("content_adaptive",true).apply();
    }

    private void closeContentAdaptive() {
        getCmdUtil().closeContentAdaptive();
        sp.edit().putBoolean("content_adaptive",false).apply();

    }

    private void openUltraDimming() {
        getCmdUtil().openUltraDimming();
        sp.edit().putBoolean("ultra_dimming",true).apply();

    }

    private void closeUltraDimming() {
        getCmdUtil().closeUltraDimming();
        sp.edit().putBoolean("ultra_dimming",false).apply();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The base class handles the key first, then the cases below add their own handling.
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // vivid standard gentle

            if ("new_vivid_pref".equals(key)) {
                // Vivid is tested before standard, and any state that is neither falls through to
                // gentle.
                boolean mvivid = IrisEnhanceActivity.isViVidMode(sharedPreferences);
                boolean mstandard = IrisEnhanceActivity.isStandardMode(sharedPreferences);
                if (mvivid){
                    DisplayVividColor();
                } else if (mstandard) {
                    DisplayStandardColor();
                } else {
                    DisplayGentleColor();
                }
            }else if ("content_adaptive".equals(key)){
                boolean isOpenContentAdaptive = IrisEnhanceActivity.getContentAdaptiveSpValue(sp);
                // A command is sent only on a mismatch. For example, stored true with content
                // adaptive off opens it, while stored true with it already on does nothing. That
                // guard also ends the loop caused by the helper writing the key back.
                if (isOpenContentAdaptive && !getCmdUtil().isOnContentAdaptive()){
                    openContentAdaptive();
                }else if (!isOpenContentAdaptive && getCmdUtil().isOnContentAdaptive()){
                    closeContentAdaptive();
                }
            }else if ("ultra_dimming".equals(key)){
                boolean isOpenUltraDimming= IrisEnhanceActivity.getUltraDimmingSpValue(sp);
                if (isOpenUltraDimming && !getCmdUtil().isOnUltraDimming()){
                    openUltraDimming();
                }else if (!isOpenUltraDimming && getCmdUtil().isOnUltraDimming()){
                    closeUltraDimming();
                }
            }

    }

    @Override
    boolean doCheckGamePkg(boolean ismultimediaOpen, String pkg) {
        if (App.isDebug){
            Log.d("MiravisionEnhanceService", "onCheckGamePkg() called with: ismultimediaOpen = [" + ismultimediaOpen + "], pkg = [" + pkg + "]");
        }
        // Both conditions are needed: multimedia must be open and the package must be listed as a
        // "game" app. The flag passed to enforceSDRToHDR is true only for one exact package name.
        if (ismultimediaOpen && mAppListManager.isSupportApplication(pkg,"game")) {
            getCmdUtil().enforceSDRToHDR(pkg.equals("com.tcl.camera"));
            return true;
        }
        return false;
    }

    @Override
    boolean doCheckReadingmodeApplication(String pkg) {
        // The always-enable preference wins over the app list. When it is set, reading mode is
        // ensured and true is returned for any package, even a game.
        boolean isR = sp.getBoolean("reading_mode_always_enable",false);
        if(isR){
            if (!getCmdUtil().isOnReadingmode()){
                getCmdUtil().openReadingMode();
            }
            return true;
        }

        if (mAppListManager.isReadingModeApplication(pkg)){

            // SDR-to-HDR is closed before reading mode is opened for a listed reading app. Reading
            // mode is opened only if it is not already on.
            getCmdUtil().closeEnforceSDRToHDR();
            if (!getCmdUtil().isOnReadingmode()){
                getCmdUtil().openReadingMode();
            }
            return true;
        }
        return false;
    }

}
