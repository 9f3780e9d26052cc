package com.ralsalia.iris.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Adaptive colour temperature: turns ambient light into a display colour temperature. Dim
 * surroundings warm the screen, down to WARMEST_SHIFT below the starting temperature; from
 * BRIGHT_LUX on the starting temperature stands. A new temperature goes out only when it is at
 * least MIN_CHANGE kelvin away from the one in force.
 */
public class AutomaticCctController {

    public interface Callbacks {
        void updateScreenColor(float cct);

        void restoreScreenColor(float cct);
    }

    private static final float DARK_LUX = 10f;
    private static final float BRIGHT_LUX = 1000f;
    private static final int WARMEST_SHIFT = 1500;
    private static final int MIN_CHANGE = 100;

    private final Handler mRunningHandler;
    private final Callbacks mCallbacks;
    private final int mStartCct;
    private float mCct;
    private boolean mSensorEnabled;

    public AutomaticCctController(Looper looper, Callbacks callbacks, int startCct) {
        mRunningHandler = new Handler(looper);
        mCallbacks = callbacks;
        mStartCct = startCct;
        mCct = startCct;
    }

    public Handler getRunningHandler() {
        return mRunningHandler;
    }

    public void setLightSensorEnable() {
        mSensorEnabled = true;
    }

    public void onUnRigisterSensor() {
        mSensorEnabled = false;
    }

    public void handleCCTEvent(long uptimeMs, float lux) {
        if (!mSensorEnabled) {
            return;
        }
        float cct = getCctForLux(lux);
        if (Math.abs(cct - mCct) >= MIN_CHANGE) {
            mCct = cct;
            mCallbacks.updateScreenColor(cct);
        }
    }

    public void restoreScreenColor() {
        mCallbacks.restoreScreenColor(mCct);
    }

    // linear in log(lux) between DARK_LUX and BRIGHT_LUX
    private float getCctForLux(float lux) {
        if (lux <= DARK_LUX) {
            return mStartCct - WARMEST_SHIFT;
        }
        if (lux >= BRIGHT_LUX) {
            return mStartCct;
        }
        double bright = Math.log(lux / DARK_LUX) / Math.log(BRIGHT_LUX / DARK_LUX);
        return (float) (mStartCct - WARMEST_SHIFT * (1 - bright));
    }
}
