/*
 * Keeps display-enhancement states (multimedia/image enhancement, SDR-to-HDR, reading mode,
 * sunshine screen and camera P3) in step with user preferences, system settings, screen events and
 * the foreground app, by issuing calls on one CmdInterface from CmdFactory. onCreate wires the
 * inputs: a shared-preference listener, foreground callbacks from ForegroundUtils, broadcast
 * receivers, and Secure/System settings observers on the main looper. Preferences drive most
 * behaviour: public entry points such as openDisplayEnhancement only write keys, and
 * onSharedPreferenceChanged turns those writes into commands. Observers share the decoding record
 * (isDecoding, mDecodingPkg) and the power-off flag. Subclasses supply initStatus, doCheckGamePkg
 * and doCheckReadingmodeApplication, and onDestroy undoes every registration through
 * unregisterObserver.
 */
package com.ralsalia.iris;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.widget.LockPatternUtils;
import com.ralsalia.iris.notification.IrisNotificationManager;
import com.ralsalia.iris.util.AbsCmdInterface;
import com.ralsalia.iris.util.CmdFactory;
import com.ralsalia.iris.util.CmdInterface;
import com.ralsalia.iris.util.DispatchSpecialSenceHelper;
import com.ralsalia.iris.util.ForegroundUtils;
import com.ralsalia.iris.util.IrisAppListManager;

/**
 * Abstract base service that receives foreground-app changes through ForegroundUtils.Callback and
 * preference changes through the listener interface; concrete services decide how games and
 * reading-mode apps are handled.
 */
public abstract class BaseService<T extends AbsCmdInterface> extends Service implements ForegroundUtils.Callback, SharedPreferences.OnSharedPreferenceChangeListener {

    protected IrisAppListManager mAppListManager;
    protected SharedPreferences sp;
    public ForegroundUtils mForegroundUtils;
    protected DispatchSpecialSenceHelper mDispatchSenceHelper;
    /**
     * Set to true only by mScreenOffByPowerObserver when the lock screen is enabled; cleared by
     * screen on/off events, proximity changes and the wallpaper-hidden path. While it is true, the
     * wallpaper observer does not reopen auto SDR-to-HDR.
     */
    private boolean hasPowerOffScreenEventProduce;
    /**
     * Package that was in the foreground when enforced SDR-to-HDR was last switched on from
     * iris_video_sdr2hdr; set and cleared together with isDecoding.
     */
    private String mDecodingPkg;
    private boolean isDecoding;
    private IrisNotificationManager mIrisNotificationManager;
    private Handler sMainHandle;
    private LockPatternUtils mLockPatternUtils;
    private CmdInterface cmdUtil;
    /**
     * Last "open" extra received by mSunshineReceiver.
     */
    private boolean isSunshineScreenOpen;

    @Override
    public void onCreate() {
        super.onCreate();
        cmdUtil = CmdFactory.getCMDer();
        if (App.isDebug)
            Log.d("iris@BaseService", "onCreate() called");
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener is live before initStatus runs, but mForegroundUtils is still null at that
        // point, so subclass initialisation must not rely on it.
        sp.registerOnSharedPreferenceChangeListener(this);
        mAppListManager = IrisAppListManager.getInstance();
        initStatus();
        mForegroundUtils = new ForegroundUtils(this);
        mForegroundUtils.registerActivityStatusObserver(this);
        mForegroundUtils.setmCurrentPKGListner((ForegroundUtils.CurrentPKGListner) cmdUtil);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Receivers are registered on the application context, so unregisterObserver has to
        // unregister them on that same context.
        getApplicationContext().registerReceiver(mScreenReceiver, filter);
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction(Intent.ACTION_BOOT_COMPLETED);
        getApplicationContext().registerReceiver(mBootReceiver, filter1);
        registerObserver();
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("com.ralsalia.iris.sunshine_enable_setting");
        // The sunshine receiver exists only on non-OLED builds; unregisterObserver checks the same
        // flag, and the two conditions must stay identical or unregistering throws
        // IllegalArgumentException.
        if (!App.IS_OLED) {
            getApplicationContext().registerReceiver(mSunshineReceiver, filter2);
        }
        mLockPatternUtils = new LockPatternUtils(this);

        mIrisNotificationManager = IrisNotificationManager.getInstance();
        // Used to post notification display onto the main thread from callbacks that may arrive
        // elsewhere.
        sMainHandle = new Handler(Looper.getMainLooper());
        mIrisNotificationManager.setForegroundUtils(mForegroundUtils);
        IntentFilter filter3 = new IntentFilter();
        filter3.addAction("com.ralsalia.iris.save_package_as_game");
        getApplicationContext().registerReceiver(mGameReceiver, filter3);
    }

    /**
     * The three colour-mode methods forward straight to the command object with no preference
     * bookkeeping.
     */
    public void DisplayVividColor() {
        cmdUtil.DisplayVividColor();
    }

    public void DisplayStandardColor() {
        cmdUtil.DisplayStandardColor();
    }

    public void DisplayGentleColor() {
        cmdUtil.DisplayGentleColor();
    }

    /**
     * Each observer watches exactly one setting key without descendants and runs on the
     * main-looper handler it was built with.
     */
    public void registerObserver() {
        getContentResolver().registerContentObserver(Settings.Secure.getUriFor("night_display_activated"), false, mNightModeObserver);
        getContentResolver().registerContentObserver(Settings.Secure.getUriFor("iris_video_sdr2hdr"),
                false, mEnforHdrToHdrObserver);
        getContentResolver().registerContentObserver(Settings.Secure.getUriFor("iris_report_wallpaper_visibility"), false, mWallpaperContentObserver);
        getContentResolver().registerContentObserver(Settings.Secure.getUriFor("iris_screen_off_by_psensor"), false, mScreenObserver);
        getContentResolver().registerContentObserver(Settings.Secure.getUriFor("iris_notify_ScreenOff_By_KeyPower"), false, mScreenOffByPowerObserver);
        getContentResolver().registerContentObserver(Settings.Secure.getUriFor("iris_system_gesture_exit_app"), false, mSystemGestureObserver);
        getContentResolver().registerContentObserver(Settings.System.getUriFor("sunshine_enable_setting"), false, mSunshineScreenObserver);
    }

    /**
     * Intended to run once from onDestroy; unregistering a receiver that is no longer registered
     * throws IllegalArgumentException.
     */
    public void unregisterObserver() {
        mForegroundUtils.unregisterActivityStatusObserver();
        getApplicationContext().unregisterReceiver(mScreenReceiver);
        getApplicationContext().unregisterReceiver(mBootReceiver);
        if (!App.IS_OLED) {
            getApplicationContext().unregisterReceiver(mSunshineReceiver);
        }
        getContentResolver().unregisterContentObserver(mNightModeObserver);
        getContentResolver().unregisterContentObserver(mEnforHdrToHdrObserver);
        getContentResolver().unregisterContentObserver(mWallpaperContentObserver);
        getContentResolver().unregisterContentObserver(mScreenObserver);
        getContentResolver().unregisterContentObserver(mScreenOffByPowerObserver);
        getContentResolver().unregisterContentObserver(mSystemGestureObserver);
        getContentResolver().unregisterContentObserver(mSunshineScreenObserver);
        getApplicationContext().unregisterReceiver(mGameReceiver);
        sp.unregisterOnSharedPreferenceChangeListener(this);
    }


    /**
     * When night display turns on, reading mode is cleared in preferences, the default colour is
     * set and Iris is disabled without bypass. When it turns off, Iris is re-enabled, the saved
     * colour restored and, in vivid mode with the enhancement preference on, multimedia
     * enhancement reopened; on Qualcomm that last step needs a supported image app outside the
     * smart-key blacklist.
     */
    private final ContentObserver mNightModeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // This overload supplies the changed Uri; a null Uri or another key leaves everything
            // untouched.
            final String path = uri == null ? null : uri.getLastPathSegment();
            if (path != null && path.equals("night_display_activated")) {
                if (cmdUtil != null) {
                    if (isNightModeActivated()) {
                        if (sp.getBoolean("reading_mode_always_enable", false)) {
                            // Writing this key also triggers onSharedPreferenceChanged for
                            // reading_mode_always_enable, which issues its own close and
                            // colour-restore commands.
                            sp.edit().putBoolean("reading_mode_always_enable", false).apply();
                        }
                        if (IrisEnhanceActivity.getReadingModeSpValue(sp))
                            IrisEnhanceActivity.setReadingMode(sp, false);
                        // The default colour is applied before Iris is disabled, so the panel is
                        // left on default rather than on an enhanced mode.
                        cmdUtil.setDefaultScreenColor();
                        cmdUtil.disableIrisWithOutBypass();
                    } else {
                        cmdUtil.reEnableIrisWithoutBypass();
                        cmdUtil.openSavedScreenColor();
                        if (IrisEnhanceActivity.isViVidMode(sp)
                                && IrisEnhanceActivity.getMultimediaEnhancementSpValue(sp)) {
                            String pkg = mForegroundUtils.getCurrentPkg();
                            if (App.isQualcom) {
                                if (!mAppListManager.isInSmartKeyBlackList(pkg)
                                        && mAppListManager.isSupportApplication(pkg,
                                        "image/*")) {
                                    openMultimediaEnhancement();
                                }
                            } else {
                                openMultimediaEnhancement();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Reacts to the two-character SDR-to-HDR status written to iris_video_sdr2hdr; values of any
     * other length are dropped before any state changes.
     */
    private final ContentObserver mEnforHdrToHdrObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            String value = Settings.Secure.getString(getContentResolver(), "iris_video_sdr2hdr");
            if (value.length() != 2)
                return;

            onSdrtohdrStatusChange(value);
        }
    };

    // value is a two-character status such as "00", "01", "10" or "11"
    private void onSdrtohdrStatusChange(String value) {
        if (App.isDebug)
            Log.w("iris@BaseService", "sdrtohdr value =" + value);
        // While a game is in the foreground the status is ignored completely, so isDecoding and
        // mDecodingPkg keep their earlier values.
        if (mAppListManager.isSupportApplication(mForegroundUtils.getCurrentPkg(), "game")) {
            if (App.isDebug)
                Log.w("iris@BaseService", "on game play video!!!");
            return;
        }
        // True only when both the SDR-to-HDR and the multimedia-enhancement preferences are on.
        boolean isOpenSdr = isSdrToHdr();
        // Trace: "00" and "10" always close enforcement and clear the record. "11" enforces for
        // any package when isOpenSdr holds. "01" enforces only if the foreground package is in
        // mHWNoLayerWhiteList; otherwise it changes nothing. A first character other than 0 or 1
        // is ignored.
        if (value.startsWith("0")) {
            if (mAppListManager.mHWNoLayerWhiteList.contains(mForegroundUtils.getCurrentPkg())
                    && value.endsWith("1") && isOpenSdr) {
                cmdUtil.enforceSDRToHDR(false);
                isDecoding = true;
                // Remembered so that onCheckSdrTohdrDecoding can tell when the user leaves or
                // returns to this package.
                mDecodingPkg = mForegroundUtils.getCurrentPkg();
            } else if (value.endsWith("0")) {
                cmdUtil.closeEnforceSDRToHDR();
                isDecoding = false;
                mDecodingPkg = null;
            }
        } else if (value.startsWith("1")) {
            if (value.endsWith("0")) {
                cmdUtil.closeEnforceSDRToHDR();
                isDecoding = false;
                mDecodingPkg = null;
            } else if (value.endsWith("1") && isOpenSdr) {
                cmdUtil.enforceSDRToHDR(false);
                isDecoding = true;
                mDecodingPkg = mForegroundUtils.getCurrentPkg();
            }
        }
    }

    /**
     * Screen-on and screen-off both clear the power-off flag; only mScreenOffByPowerObserver sets
     * it.
     */
    protected void onScreenOn() {
        setPowerOffScreenEvent(false);
    }

    protected void onScreenOff() {
        setPowerOffScreenEvent(false);
    }

    private void setPowerOffScreenEvent(boolean b) {
        if (App.isDebug)
            Log.e("iris@BaseService", "setPowerOffScreenEvent " + b);
        hasPowerOffScreenEventProduce = b;
    }

    public boolean isHasPowerOffScreenEventProduce() {
        return hasPowerOffScreenEventProduce;
    }

    public void openMultimediaEnhancement() {
        cmdUtil.openMultiMediaEnhancementInternal();
    }

    /**
     * Opens auto SDR-to-HDR, then runs the subclass game check with isHomePage true unless the
     * foreground package is the recorded decoding package and enforcement was just reapplied.
     */
    public void onOpenSDR2HDR() {
        cmdUtil.openAutoSdrToHdr();
        String pkg = mForegroundUtils.getCurrentPkg();
        if (!onCheckSdrTohdrDecoding(pkg)) {
            doCheckGamePkg(true, pkg);
        }
    }

    /**
     * Closes both auto and enforced modes but leaves isDecoding and mDecodingPkg as they are, so
     * returning to that package later can enforce again.
     */
    public void onCloseSDR2HDR() {
        cmdUtil.closeAutoSdrToHdr();
        cmdUtil.closeEnforceSDRToHDR();
    }

    /**
     * A missing value falls back to 0 and so counts as off; only exactly 1 means active.
     */
    public boolean isNightModeActivated() {
        try {
            return Settings.Secure.getIntForUser(getContentResolver(),
                    "night_display_activated", 0) == 1;
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }

    /**
     * Subclass hook for game packages; the callers here ignore the returned boolean.
     */
    abstract boolean doCheckGamePkg(boolean isHomePage, String pkg);

    public void closeAlwaysEnableReadingmode() {
        closeReadingmode();
    }

    private void closeReadingmode() {
        cmdUtil.closeReadingmode();
    }

    /**
     * Returns true only when the foreground package is still the recorded decoding package and
     * isSdrToHdr holds, after enforcing again. Example: recorded "a", foreground "b" closes
     * enforcement and returns false, but the record is kept, so going back to "a" with both
     * preferences on enforces again and returns true. Without a record, any active enforcement is
     * closed.
     */
    private boolean onCheckSdrTohdrDecoding(String currentPkg) {
        if (App.isDebug)
            Log.d("iris@BaseService", "onCheckSdrTohdrDecoding() called with: currentPkg = [" + currentPkg + "]");
        if (isDecoding && mDecodingPkg != null && currentPkg != null) {
            if (!mDecodingPkg.equals(currentPkg)) {
                cmdUtil.closeEnforceSDRToHDR();
            } else if (isSdrToHdr()) {
                cmdUtil.enforceSDRToHDR(false);
                return true;
            }
        } else if (cmdUtil.isEnforceSDRToHDR()) {
            cmdUtil.closeEnforceSDRToHDR();
        }

        return false;
    }

    /**
     * Both preferences must be on; either one off disables every automatic SDR-to-HDR path that
     * checks it.
     */
    private boolean isSdrToHdr() {
        return IrisEnhanceActivity.getSdrtohdrSpValue(sp) && isMultimediaEnhancementSpOpen();
    }

    private void onCheckImagePkg(String currentPkg) {
        if (mAppListManager.isSupportApplication(currentPkg, "image/*")) {
            cmdUtil.openMultiMediaEnhancementInternal();
        }
    }

    public boolean isVivid() {
        return IrisEnhanceActivity.isViVidMode(sp);
    }

    public int getCurrentMode() {
        return IrisEnhanceActivity.getCurrentMode(sp);
    }

    /**
     * Same test as isSdrToHdr, written in the other order.
     */
    public boolean isIrisOpenbyUser() {
        return isMultimediaEnhancementSpOpen() && IrisEnhanceActivity.getSdrtohdrSpValue(sp);
    }

    /**
     * The game notification is shown only while the multimedia-enhancement preference is off, and
     * is posted to the main thread.
     */
    private void checkNotification(String mForegroundApplication) {
        if (App.isDebug)
            Log.d("iris@BaseService", "checkNotification() called with: pkg = [" + mForegroundApplication + "]");
        if (mAppListManager.isSupportApplication(mForegroundApplication, "game")) {
            if (isMultimediaEnhancementSpOpen())
                return;
            sMainHandle.post(new Runnable() {
                @Override
                public void run() {
                    mIrisNotificationManager.showNotification(BaseService.this, "iris_notify_type_game");
                }
            });
        }
    }

    /**
     * Queues the image notification on the main thread and always reports false to the binder
     * caller.
     */
    private boolean showImageNotification() {
        sMainHandle.post(new Runnable() {
            @Override
            public void run() {
                mIrisNotificationManager.showNotification(BaseService.this, "iris_notify_type_image");
            }
        });
        return false;
    }

    /**
     * P3 mode is opened only for the one camera package literal; any other foreground package
     * closes it.
     */
    private void checkCameraP3(String currentPkg) {
        if ("com.tcl.camera".equals(currentPkg)) {
            cmdUtil.openP3byCamera();
        } else {
            cmdUtil.closeP3byCameraOut();
        }
    }

    /**
     * Main foreground hook. With night display on, auto SDR-to-HDR is closed and only the camera
     * package goes further. Only packages in allLookUpApp are handled. The decoding check runs
     * first because its result decides whether the game check runs; after it come reading mode,
     * notifications, image/game enhancement and camera P3.
     */
    @Override
    public void onUidToForeground(String currentPkg, String foregroundClass, int type) {
        if (isNightModeActivated()) {
            cmdUtil.closeAutoSdrToHdr();
            if (!"com.tcl.camera".equals(currentPkg))
                return;
        }
        if (!TextUtils.isEmpty(currentPkg) && IrisAppListManager.allLookUpApp.contains(currentPkg)) {
            if (App.isDebug)
                Log.d("IrisCmdUtil", "onUidToForeground2() called with: pkg = [" + currentPkg + "], cls = [" + foregroundClass + "]," +
                        " activityType = [" + type + "]");

            // Launcher and system UI always close auto SDR-to-HDR, even if later steps reopen
            // other modes.
            if ("com.tcl.android.launcher".equals(currentPkg) || "com.android.systemui".equals(currentPkg)) {
                cmdUtil.closeAutoSdrToHdr();
            }
            boolean doCheckSdr2Hdr = onCheckSdrTohdrDecoding(currentPkg);

            // When the subclass takes this package as a reading-mode app, every later step is
            // skipped, including the camera P3 check.
            if (doCheckReadingmodeApplication(currentPkg))
                return;
            closeReadingmode();
            checkNotification(currentPkg);
            if (isMultimediaEnhancementSpOpen() && (mAppListManager.isSupportApplication(currentPkg, "image/*")
                    || mAppListManager.isSupportApplication(currentPkg, "game"))) {
                onCheckImagePkg(currentPkg);

                // When decoding enforcement was just reapplied, the game check is skipped so it
                // does not override it.
                if (!doCheckSdr2Hdr) {
                    doCheckGamePkg(true, currentPkg);
                }
            } else {
                // A package that is neither an image nor a game app, or the preference being off,
                // always closes enhancement.
                cmdUtil.closeMultimediaEnhancementInternal();
            }
            checkCameraP3(currentPkg);
        }
    }


    private boolean isMultimediaEnhancementSpOpen() {
        return IrisEnhanceActivity.getMultimediaEnhancementSpValue(sp);
    }

    /**
     * Dispatches on the changed key; wallpaperVisible starts true so that, if unread, it would
     * block the Qualcomm auto SDR-to-HDR path.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        boolean wallpaperVisible = true;
        if ("multimedia_enhancement".equals(key)) {
            if (IrisEnhanceActivity.getMultimediaEnhancementSpValue(sp)) {
                // The current mode is saved before vivid is forced, so the off branch can restore
                // what the user had.
                IrisEnhanceActivity.saveScreenColorModeBeforeVisualEnhancementOpen(sp, getCurrentMode());
                if (!IrisEnhanceActivity.isViVidMode(sp)) {
                    IrisEnhanceActivity.setVividMode(sp);
                }

                String pkg = mForegroundUtils.getCurrentPkg();
                if (App.isQualcom) {
                    if (!mAppListManager.isInSmartKeyBlackList(pkg)
                            && mAppListManager.isSupportApplication(pkg, "image/*")) {
                        openMultimediaEnhancement();
                    }
                } else {
                    openMultimediaEnhancement();
                }
                if (IrisEnhanceActivity.getSdrtohdrSpValue(sp)) {
                    // On Qualcomm, auto SDR-to-HDR opens only when the wallpaper is reported
                    // hidden (an unset setting counts as visible) and the foreground is neither
                    // launcher nor system UI; other platforms open it unconditionally.
                    wallpaperVisible = Settings.Secure.getInt(getContentResolver(), "iris_report_wallpaper_visibility", 1) == 1;
                    if (App.isQualcom) {
                        if (!wallpaperVisible && !"com.tcl.android.launcher".equals(pkg) && !"com.android.systemui".equals(pkg)) {
                            onOpenSDR2HDR();
                        }
                    } else {
                        onOpenSDR2HDR();
                    }
                }
            } else {
                // Turning enhancement off closes enhancement and auto SDR-to-HDR, then restores
                // the saved colour mode.
                cmdUtil.closeMultimediaEnhancementInternal();
                cmdUtil.closeAutoSdrToHdr();
                IrisEnhanceActivity.setToScreenColorModeBeforeVisualEnhancementOpen(sp,
                        IrisEnhanceActivity.getScreenColorModeBeforeVisualEnhancementOpen(sp));
            }
        } else if ("reading_mode_always_enable".equals(key)) {
            // Read from the listener's own preferences argument; true opens reading mode, false
            // closes it and restores the saved screen colour.
            boolean readMode = sharedPreferences.getBoolean(key, false);
            if (readMode) {
                cmdUtil.openReadingMode();
            } else {
                closeAlwaysEnableReadingmode();
                cmdUtil.openSavedScreenColor();
            }
        } else if ("sdr_to_hdr".equals(key)) {
            // Uses the same wallpaper and launcher rules as the multimedia branch; turning the key
            // off closes both auto and enforced SDR-to-HDR.
            if (IrisEnhanceActivity.getSdrtohdrSpValue(sp)) {
                wallpaperVisible = Settings.Secure.getInt(getContentResolver(), "iris_report_wallpaper_visibility", 1) == 1;
                String pkg = mForegroundUtils.getCurrentPkg();
                if (App.isQualcom) {
                    if (!wallpaperVisible && !"com.tcl.android.launcher".equals(pkg) && !"com.android.systemui".equals(pkg)) {
                        onOpenSDR2HDR();
                    }
                } else {
                    onOpenSDR2HDR();
                }
            } else {
                onCloseSDR2HDR();
            }
        } else if ("sunlight_display".equals(key)) {
            // The preference is mirrored into the System setting, and it is written only when the
            // two differ. Example: preference true and setting 0 writes 1; mSunshineScreenObserver
            // then sees 1 with the preference already true and writes nothing back, so the two do
            // not loop.
            int sunshineEnable = Settings.System.getInt(this
                    .getContentResolver(), "sunshine_enable_setting", 0);
            boolean sunshineOpen = IrisEnhanceActivity.getSunshineDisplaySpValue(sp);
            if (App.isDebug)
                Log.d("iris@BaseService", "onSharedPreferenceChanged:mSunshineEnable- " + sunshineEnable + "---" + sunshineOpen);
            if (sunshineOpen && sunshineEnable == 0) {
                Settings.System.putInt(getContentResolver(), "sunshine_enable_setting", 1);
                // On Qualcomm only the setting is written here; no sunshine command is sent from
                // this branch.
                if (!App.isQualcom) cmdUtil.openSunshineScreen();
            } else if (!sunshineOpen && sunshineEnable == 1) {
                Settings.System.putInt(getContentResolver(), "sunshine_enable_setting", 0);
                if (!App.isQualcom) cmdUtil.closeSunshineScreen();
            }
        } else if ("reading_mode_always_enable".equals(key)) {
            boolean readMode = IrisEnhanceActivity.getReadingModeSpValue(sp);
            if (readMode && !cmdUtil.isOnReadingmode()) {
                sp.edit().putBoolean("reading_mode_always_enable", true).apply();
            } else if (!readMode && cmdUtil.isOnReadingmode()) {
                sp.edit().putBoolean("reading_mode_always_enable", false).apply();
            }
        }
    }

    /**
     * Accepts levels 0, 1 and 2; level 2 is stored only on OLED panels, and every other value is
     * ignored. Example: level 2 on a non-OLED build writes nothing.
     */
    public void calibrationTest(int level) {
        if (level == 1 || level == 0 || level == 2) {
            if (App.IS_OLED) {
                sp.edit().putInt("new_vivid_pref", level).apply();
            } else {
                if (level != 2)
                    sp.edit().putInt("new_vivid_pref", level).apply();
            }
        }
    }


    /**
     * Unregisters all listeners after the framework teardown and lets the scene helper release
     * itself if a subclass created one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterObserver();
        if (mDispatchSenceHelper != null) {
            mDispatchSenceHelper.onDestory();
        }
    }


    /**
     * Returns 1 if night display is on and 2 if reading mode is active, changing nothing in either
     * case; otherwise writes both preferences and returns 0. Each write reaches
     * onSharedPreferenceChanged, and multimedia_enhancement comes first so the colour mode is
     * saved and vivid set before the SDR-to-HDR branch runs.
     */
    public int openDisplayEnhancement() {
        if (isNightModeActivated()) {
            return 1;
        }
        if (cmdUtil.isOnReadingmode()) {
            return 2;
        }
        sp.edit().putBoolean("multimedia_enhancement",
                true).apply();
        sp.edit().putBoolean("sdr_to_hdr", true).apply();
        return 0;
    }

    /**
     * Same return codes as openDisplayEnhancement; on 0 the listener closes enhancement, restores
     * the saved colour mode and closes SDR-to-HDR.
     */
    public int closeDisplayEnhancement() {
        if (isNightModeActivated()) {
            return 1;
        }
        if (cmdUtil.isOnReadingmode()) {
            return 2;
        }
        sp.edit().putBoolean("multimedia_enhancement",
                false).apply();
        sp.edit().putBoolean("sdr_to_hdr", false).apply();
        return 0;
    }


    /**
     * Binder stub exposed to clients; every call is forwarded to the wrapped service and arrives
     * on a binder thread rather than the main looper the observers use.
     */
    public static class BaseIrisControlImpl extends IIrisControlService.Stub {

        private BaseService service;

        public BaseIrisControlImpl(BaseService service) {
            this.service = service;
        }

        public BaseService getIrisService() {
            return service;
        }

        /**
         * The status code is discarded here; openIrisReslut returns it to the caller.
         */
        @Override
        public void openIris() {
            service.openDisplayEnhancement();
        }

        @Override
        public void closeIris() {
            service.closeDisplayEnhancement();
        }

        @Override
        public int openIrisReslut() {
            int result = service.openDisplayEnhancement();
            Log.d("iris@BaseService", "openIrisReslut() called && return " + " result = " + result);
            return result;
        }

        @Override
        public int closeIrisReslut() {
            Log.d("iris@BaseService", "closeIrisReslut() called");
            return service.closeDisplayEnhancement();
        }

        @Override
        public void calibrationTest(boolean enable) {

        }

        /**
         * Forwards the level unchanged; the range checks are in BaseService.calibrationTest.
         */
        @Override
        public void calibrationTestV1(int level) {
            service.calibrationTest(level);
        }

        @Override
        public boolean isVivid() {
            return service.isVivid();
        }

        @Override
        public int getCurrentMode() {
            return service.getCurrentMode();
        }

        @Override
        public boolean isIrisOpen() {
            return service.isIrisOpenbyUser();
        }

        /**
         * Queues the image notification and always returns false.
         */
        @Override
        public boolean noticeUserOnFirstViewFullScreenImage() {
            Log.d("iris@BaseService", "noticeUserOnFirstViewFullScreenImage() called");
            return service.showImageNotification();
        }

        @Override
        public void updateSdrToHdrOnSwDecodeStatus(String decodePkg) {

        }

    }

    /**
     * Subclass hook; returning true means the package was handled as a reading-mode app and stops
     * the foreground and wallpaper paths.
     */
    abstract boolean doCheckReadingmodeApplication(String currentPkg);

    /**
     * Called from onCreate after preferences and the app list manager are ready but before
     * mForegroundUtils and the receivers exist.
     */
    abstract void initStatus();

    /**
     * On screen on, auto SDR-to-HDR is reopened only when both preferences are on, the wallpaper
     * is reported hidden and the foreground is neither launcher nor system UI.
     */
    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (App.isDebug)
                Log.d("iris@BaseService", action);
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                onScreenOn();
                if (isSdrToHdr()) {
                    boolean wallpaperVisible = Settings.Secure.getInt(getContentResolver(), "iris_report_wallpaper_visibility", 1) == 1;
                    String currentPkg = mForegroundUtils.getCurrentPkg();
                    if (!wallpaperVisible && !"com.tcl.android.launcher".equals(currentPkg) && !"com.android.systemui".equals(currentPkg))
                        cmdUtil.openAutoSdrToHdr();
                }
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                onScreenOff();
            }
        }
    };

    /**
     * A visible wallpaper always closes auto SDR-to-HDR. When it is hidden and the foreground is
     * not a reading-mode app, auto SDR-to-HDR is reopened unless a power-key screen-off is
     * pending, OLED panels reopen image enhancement for supported image apps, and the power-off
     * flag is then cleared.
     */
    private final ContentObserver mWallpaperContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            ContentResolver cr = getContentResolver();
            boolean visible = Settings.Secure.getInt(cr, "iris_report_wallpaper_visibility", 1) == 1;
            String currentPkg = mForegroundUtils.getCurrentPkg();
            // The scene helper is told first, regardless of which branch runs below.
            if (mDispatchSenceHelper != null) {
                mDispatchSenceHelper.onWallpaperVisableReceiver(visible);
            }
            if (App.isDebug)
                Log.d("iris@BaseService", "onReceive() called with: visable = " + visible +
                        " & hasPowerOffScreenEventProduce = " + hasPowerOffScreenEventProduce);
            if (visible) {
                cmdUtil.closeAutoSdrToHdr();
                if (App.isDebug)
                    Log.d("iris@BaseService", "CLOSE auto sdrtohdr by wallpaper visable");

            } else if (!doCheckReadingmodeApplication(currentPkg)) {
                if (isSdrToHdr() && !hasPowerOffScreenEventProduce) {
                    cmdUtil.openAutoSdrToHdr();
                }
                if (App.IS_OLED) {
                    if (isMultimediaEnhancementSpOpen()
                            && mAppListManager.isSupportApplication(currentPkg, "image/*")) {
                        // call cmd open imagecontrol for current pkg
                        cmdUtil.openMultiMediaEnhancementInternal();
                    }
                }
                setPowerOffScreenEvent(false);
            }
        }
    };

    /**
     * At boot, Iris is disabled if night display is already on, and the SDR-to-HDR status is reset
     * to "00" so no stale decoding status survives a restart.
     */
    private final BroadcastReceiver mBootReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (isNightModeActivated()) {
                cmdUtil.disableIrisWithOutBypass();
            }
            Settings.Secure.putString(getContentResolver(), "iris_video_sdr2hdr", "00");
        }
    };

    /**
     * Fires when the power-key screen-off setting changes. Sunshine always closes; the other modes
     * close and the power-off flag is set only when the lock screen is enabled for the current
     * user.
     */
    private final ContentObserver mScreenOffByPowerObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (App.isDebug)
                Log.d("iris@BaseService", "mScreenOffByPowerObserver onChange() called");
            cmdUtil.closeSunshineScreen();
            if (!mLockPatternUtils.isLockScreenDisabled(getUserId())) {
                cmdUtil.closeAutoSdrToHdr();
                if (App.IS_OLED) {
                    // On OLED the foreground tracker is also told the screen is off before image
                    // enhancement closes.
                    mForegroundUtils.onScreenOff();
                    cmdUtil.closeMultimediaEnhancementInternal();
                }
                cmdUtil.closeReadingmode();
                setPowerOffScreenEvent(true);
                if (App.isDebug)
                    Log.d("iris@BaseService", "produce a power off screen event");
            }
        }
    };

    /**
     * Proximity-sensor screen state: 1 counts as off, anything else as on, and both paths clear
     * the power-off flag.
     */
    private final ContentObserver mScreenObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            int value = Settings.Secure.getInt(getContentResolver(), "iris_screen_off_by_psensor", 0);
            if (value == 1) {
                onScreenOff();
            } else {
                onScreenOn();
            }

        }
    };

    /**
     * Pauses multimedia enhancement during a system exit gesture and restores it afterwards.
     */
    private final ContentObserver mSystemGestureObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

        // Remembers whether enhancement was open when the gesture began, so it is reopened only if
        // it was on before.
        private boolean currentOnMulAsListenGesture;

        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            int value = Settings.Secure.getInt(getContentResolver(),
                    "iris_system_gesture_exit_app", 0);
            // 0 ends the gesture and reopens if needed, -1 cancels without reopening, and any
            // other value starts a gesture by recording the state and then closing enhancement.
            if (value == 0) {
                if (currentOnMulAsListenGesture) {
                    cmdUtil.openMultiMediaEnhancementInternal();
                }
                currentOnMulAsListenGesture = false;
            } else if (value == -1) {
                currentOnMulAsListenGesture = false;
            } else {
                currentOnMulAsListenGesture = cmdUtil.isMultimediaEnhancementOpend();
                cmdUtil.closeMultimediaEnhancementInternal();
            }

        }
    };

    /**
     * Mirrors sunshine_enable_setting back into the preference, writing only when they differ so
     * the preference listener does not write the setting again.
     */
    private final ContentObserver mSunshineScreenObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            int value = Settings.System.getInt(getContentResolver(), "sunshine_enable_setting", 0);
            boolean sunshineOpen = IrisEnhanceActivity.getSunshineDisplaySpValue(sp);
            if (value == 1) {
                if (!sunshineOpen) {
                    IrisEnhanceActivity.setSunshineDisplay(sp, true);
                }
            } else {
                if (sunshineOpen) {
                    IrisEnhanceActivity.setSunshineDisplay(sp, false);
                }
            }

        }
    };

    /**
     * Registered only on non-OLED builds; the "open" extra defaults to false, so a broadcast
     * without it closes the sunshine screen.
     */
    private final BroadcastReceiver mSunshineReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            isSunshineScreenOpen = intent.getBooleanExtra("open", false);
            if (App.isDebug)
                Log.d("iris@BaseService", "onReceive() sunshine screnn open = " + isSunshineScreenOpen);
            if (isSunshineScreenOpen) {
                cmdUtil.openSunshineScreen();
            } else {
                cmdUtil.closeSunshineScreen();
            }

        }
    };

    /**
     * Adds the broadcast package name to the shared game list; the contains check keeps repeated
     * broadcasts from adding duplicates.
     */
    private final BroadcastReceiver mGameReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String gamepkg = intent.getStringExtra("gamepackagename");
            if (!IrisAppListManager.mGameList.contains(gamepkg)) {
                IrisAppListManager.mGameList.add(gamepkg);
            }
        }
    };
}
