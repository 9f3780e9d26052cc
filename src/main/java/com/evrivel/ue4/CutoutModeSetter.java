package com.evrivel.ue4;

import android.os.Build;
import android.view.WindowManager;

/**
 * Sets a window's display-cutout mode (WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_*),
 * which exists from API 28.
 */
public class CutoutModeSetter {

    public static void setCutoutMode(WindowManager.LayoutParams lp, int mode) {
        if (Build.VERSION.SDK_INT >= 28) {
            lp.layoutInDisplayCutoutMode = mode;
        }
    }
}
