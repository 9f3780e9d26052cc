/*
 * An Intent that also carries a launch mode, by convention one of the three LAUNCH_MODE constants,
 * defaulting to standard.
 */
package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.content.Intent;

public class FloatViewIntent extends Intent {
    public static final int LAUNCH_MODE_STANDARD = 1;

    public static final int LAUNCH_MODE_SINGLE_TOP = 2;

    public static final int LAUNCH_MODE_SINGLE_TASK = 3;

    private int mLaunchMode = LAUNCH_MODE_STANDARD;

    public FloatViewIntent() {
        super();
    }

    public FloatViewIntent(Context packageContext, Class<?> cls) {
        super(packageContext, cls);
    }

    public FloatViewIntent(Context packageContext, Class<?> cls, int launchMode) {
        super(packageContext, cls);
        setLaunchMode(launchMode);
    }

    public int getLaunchMode() {
        return mLaunchMode;
    }

    /**
     * Any int is stored as given; it is not checked against the three constants.
     */
    public void setLaunchMode(int launchMode) {
        mLaunchMode = launchMode;
    }
}
