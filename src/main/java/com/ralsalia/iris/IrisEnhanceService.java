/*
 * Service that drives display colour through an IrisCmdUtil command object, reacting to preference
 * changes, screen on and off, and foreground apps. onCreate starts a background HandlerThread
 * whose looper feeds both the command handler and the special-scene helper. onDestroy detaches the
 * handler and quits that thread. When adaptive light applies, the ambient light sensor feeds lux
 * readings into an AutomaticCctController. The controller calls back updateScreenColor with a
 * colour temperature, which is animated on the main thread from the last applied value. initStatus
 * and the sensor start and stop methods return early unless App.isQualcom is true.
 */
package com.ralsalia.iris;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.ralsalia.iris.util.AutomaticCctController;
import com.ralsalia.iris.util.CmdFactory;
import com.ralsalia.iris.util.CmdInterface;
import com.ralsalia.iris.util.DispatchSpecialSenceHelper;
import com.ralsalia.iris.util.ForegroundUtils;
import com.ralsalia.iris.util.IrisCmdUtil;

public class IrisEnhanceService extends BaseService<IrisCmdUtil> implements SensorEventListener
        , ForegroundUtils.Callback, AutomaticCctController.Callbacks
        , SharedPreferences.OnSharedPreferenceChangeListener {

    private SensorManager sensorManager;
    private AutomaticCctController cctController;
    private HandlerThread mCmdThread;

    private ValueAnimator mScreenColorAnimator;


    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new BaseIrisControlImpl(this);
    }

    protected IrisCmdUtil getCmdUtil() {
        // If the factory returns another type, the code forces a command object with argument 0
        // and casts it; debug builds log the case.
        CmdInterface cmder = CmdFactory.getCMDer();
        if (cmder instanceof IrisCmdUtil) {
            return (IrisCmdUtil) cmder;
        } else {
            // reinit
            if (App.isDebug) {
                Log.e("IrisEnhanceService", "ERROR getCmdUtil");
            }
            return (IrisCmdUtil) CmdFactory.getCMDerForce(0);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IrisCmdUtil.CmdHandler handler;
        // The thread runs at background priority. Its looper is shared by the command handler and
        // the scene helper, so their work runs off the main thread.
        mCmdThread = new HandlerThread("iris_cmd_thread", Process.THREAD_PRIORITY_BACKGROUND);
        mCmdThread.start();
        handler = new IrisCmdUtil.CmdHandler(mCmdThread.getLooper());
        mDispatchSenceHelper = new DispatchSpecialSenceHelper(mCmdThread.getLooper());
        // The foreground tracker dispatches special scenes through this helper.
        mForegroundUtils.setmDispatchSpecialSenceHelper(mDispatchSenceHelper);
        if (getCmdUtil() != null) {
            // The handler is attached to whatever getCmdUtil returns; onDestroy sets it back to
            // null.
            getCmdUtil().setCmdHandler(handler);
        }
    }


    @Override
    public void initStatus() {
        // On non-Qualcom devices nothing is applied at start-up here.
        if (!App.isQualcom) {
            return;
        }
        openUserSetedEffect();
    }

    public void startLightSensorAdapterColor() {
        if (!App.isQualcom) {
            return;
        }
        registerSensorListener();
        // The sensor listener is registered before adaptive tone is turned on.
        getCmdUtil().setAdapterTone(true);
    }

    public void stopLightSensorListen() {
        if (App.isDebug) Log.d("IrisEnhanceService", "stopLightSensorListen() called");
        if (!App.isQualcom) {
            return;
        }
        unRegisterSensorLight();
        getCmdUtil().setAdapterTone(false);
        // Restores the saved colour, then cancels any running animation so its update listener
        // stops sending values.
        getCmdUtil().openSavedScreenColor();
        if (mScreenColorAnimator != null && mScreenColorAnimator.isRunning()) {
            mScreenColorAnimator.cancel();
            if (App.isDebug) Log.d("IrisEnhanceService", "cancel auto screen color animation");
        }
    }


    private void registerSensorListener() {
        if (App.isDebug) {
            Log.d("IrisEnhanceService", "on registerSensorListener");
        }
        // The sensor manager is fetched once and then reused.
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        if (cctController == null) {
            // The controller is created once. Its start value is IrisCmdUtil.DEFAULT_VIVID_CCT
            // unless use_default_color is false; in that case it is manual_screen_color, which
            // itself defaults to DEFAULT_VIVID_CCT.
            cctController = new AutomaticCctController(getMainLooper(), this, sp.getBoolean("use_default_color", true) ? IrisCmdUtil.DEFAULT_VIVID_CCT : sp.getInt("manual_screen_color", IrisCmdUtil.DEFAULT_VIVID_CCT));
        }
        // Asks for 250000 microseconds (250 ms) between readings, delivered on the controller's
        // handler rather than the main thread.
        sensorManager.registerListener(this, sensor, 250000, cctController.getRunningHandler());
        cctController.setLightSensorEnable();
        getCmdUtil().setCctController(cctController);
    }

    private void unRegisterSensorLight() {
        // A sensor manager exists only after a first registration. unregisterListener then removes
        // this listener from every sensor.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            if (cctController != null) {
                cctController.onUnRigisterSensor();
            }
        }
    }

    @Override
    public void updateScreenColor(final float cct) {
        // Posted to the main thread, so the animator is created, started and updated there.
        getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                int lastColorValue = getCmdUtil().getLastColorValue();
                // without a previous color value, apply the new one directly
                if (lastColorValue != 0) {
                    // The duration is 3 ms per unit of change. For example, last 6500 and target
                    // 5000 give 1500 × 3 = 4500 ms. The absolute difference is truncated to long
                    // before multiplying.
                    long duration = (long) Math.abs(cct - lastColorValue) * 3L;
                    if (mScreenColorAnimator != null && mScreenColorAnimator.isRunning()) {
                        // Cancels any animation still in flight so only one drives the colour.
                        mScreenColorAnimator.cancel();
                    }
                    mScreenColorAnimator = ValueAnimator.ofInt(lastColorValue, (int) cct);

                    mScreenColorAnimator.setDuration(duration);
                    mScreenColorAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    mScreenColorAnimator.start();
                    mScreenColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int value = (int) animation.getAnimatedValue();
                            // Each frame sends the interpolated integer to the command object.
                            getCmdUtil().updateAutoScreenColor(value);
                        }
                    });
                } else {
                    getCmdUtil().updateAutoScreenColor((int) cct);
                }
            }
        });
    }

    @Override
    public void restoreScreenColor(float cct) {
        // Applied at once, without animation.
        getCmdUtil().updateAutoScreenColor((int) cct);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (cctController != null) {
            // Lux readings are dropped unless night mode is off, reading mode is off and the
            // stored mode is vivid.
            if (!isNightModeActivated() && !getCmdUtil().isOnReadingmode() && IrisEnhanceActivity.isViVidMode(sp)) {
                // Uptime does not jump when the wall clock is changed.
                long at = SystemClock.uptimeMillis();
                float lux = sensorEvent.values[0];
                cctController.handleCCTEvent(at, lux);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    private boolean isOnAdapterScreenColor() {
        // Adaptive light defaults to on and reading mode to off when unset.
        return sp.getBoolean("adaptive_light", true) && IrisEnhanceActivity.isViVidMode(sp)
                && !sp.getBoolean("reading_mode_always_enable", false)
                && !isNightModeActivated();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        super.onSharedPreferenceChanged(sp, key);
        // Switching on a null String would throw, so a null key returns first.
        if (key == null) {
            return;
        }
        switch (key) {
            case "adaptive_light":
                // The default of true matches the other adaptive_light reads in this service.
                if (sp.getBoolean(key, true)) {

                    startLightSensorAdapterColor();
                } else {
                    stopLightSensorListen();
                    getCmdUtil().openSavedScreenColor();
                }
                break;
            case "new_vivid_pref": {
                boolean vividMode = IrisEnhanceActivity.isViVidMode(sp);
                boolean stardardmode = IrisEnhanceActivity.isStandardMode(sp);
                if (vividMode) {
                    DisplayVividColor();
                    // The sensor restarts only when adaptive light, vivid mode, no reading mode
                    // and no night mode all hold.
                    if (isOnAdapterScreenColor()) {
                        startLightSensorAdapterColor();
                    }
                } else if (stardardmode) {
                    DisplayStandardColor();
                    // Standard mode stops the sensor, while gentle mode leaves any sensor listener
                    // as it is.
                    stopLightSensorListen();
                } else {
                    DisplayGentleColor();
                }
            }
            break;
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // The sensor is unregistered before the handler is detached. quitSafely lets messages that
        // are already due finish before the thread ends.
        unRegisterSensorLight();
        if (getCmdUtil() != null) {
            getCmdUtil().setCmdHandler(null);
        }
        if (mCmdThread != null) {
            mCmdThread.quitSafely();
        }
    }

    /**
     * Applies the effect the user has configured.
     */
    public void openUserSetedEffect() {
        boolean isReadingModeAlwaysEnable = sp.getBoolean("reading_mode_always_enable", false);
        boolean adaptiveLight = sp.getBoolean("adaptive_light", true);
        boolean vividMode = IrisEnhanceActivity.isViVidMode(sp);

        // Order of precedence: night mode turns the effect off, then always-on reading mode, then
        // the saved colour with the optional adaptive sensor.
        if (isNightModeActivated()) {
            getCmdUtil().disableIrisWithOutBypass();
        } else if (isReadingModeAlwaysEnable) {
            getCmdUtil().openReadingMode();
        } else {
            if (adaptiveLight && vividMode) {
                startLightSensorAdapterColor();
            }
            getCmdUtil().openSavedScreenColor();
        }
    }

    @Override
    public void onScreenOn() {
        super.onScreenOn();
        // Restarts the sensor whenever adaptive light is set, without the vivid check;
        // onSensorChanged still filters readings by mode.
        if (sp.getBoolean("adaptive_light", true)) {
            startLightSensorAdapterColor();
        }
        doCheckReadingmodeApplication(mForegroundUtils.getCurrentPkg());
    }

    @Override
    public void onScreenOff() {
        super.onScreenOff();
        if (sp.getBoolean("adaptive_light", true)) {
            if (sensorManager != null) {
                if (App.isDebug) {
                    Log.d("IrisEnhanceService", "on receiver off screnn and unreistersensor");
                }
                stopLightSensorListen();
            }
        }
        // Reading mode is closed on every screen-off. onScreenOn reopens it through
        // doCheckReadingmodeApplication when it is still wanted and
        // isHasPowerOffScreenEventProduce is false.
        getCmdUtil().closeReadingmode();
    }


    @Override
    boolean doCheckGamePkg(boolean mIsMultimediaOpen, String pkg) {
        if (App.isDebug) {
            Log.d("IrisEnhanceService", "onCheckGamePkg() called with: " +
                    "ismultimediaOpen = [" + mIsMultimediaOpen + "], " + "pkg = [" + pkg + "]");
        }
        // Acts only when multimedia is open and the package is listed under game. Returning true
        // reports that this check handled the package.
        if (mIsMultimediaOpen && mAppListManager.isSupportApplication(pkg, "game")) {
            getCmdUtil().closeAutoSdrToHdr();
            // The flag is true for one specific package name only.
            getCmdUtil().enforceSDRToHDR(pkg.equals("com.tcl.camera"));
            return true;
        }
        return false;
    }

    @Override
    boolean doCheckReadingmodeApplication(String pkg) {
        boolean isReadingModeAlwaysEnable = sp.getBoolean("reading_mode_always_enable", false);
        // Always-on reading mode takes priority over the per-app list and also returns true.
        // openReadingMode is skipped if reading mode is already on or
        // isHasPowerOffScreenEventProduce is true.
        if (isReadingModeAlwaysEnable) {
            if (!getCmdUtil().isOnReadingmode() && !isHasPowerOffScreenEventProduce()) {
                getCmdUtil().openReadingMode();
            }
            return true;
        } else if (mAppListManager.isReadingModeApplication(pkg)) {
            // For a listed reading app, forced SDR-to-HDR is closed before reading mode opens.
            getCmdUtil().closeEnforceSDRToHDR();
            if (!getCmdUtil().isOnReadingmode() && !isHasPowerOffScreenEventProduce()) {
                getCmdUtil().openReadingMode();
            }
            return true;
        }
        return false;
    }

}
