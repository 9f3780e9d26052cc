/*
 * Switches the window's display cutout layout mode on Android 9 (API 28) and above, and records
 * the latest window insets so cutout rectangles can be reported. useNotch selects the short-edges
 * mode and cancelUsingNotch the never mode, each on the UI thread through CutoutModeSetter. init
 * installs an insets listener that only stores the insets; it does not reapply either mode. Below
 * API 28 both mode methods do nothing and getNotchInfo returns an empty list.
 */
package com.tencent.imsdk.android.base.webview.notch.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.evrivel.ue4.CutoutModeSetter;
import com.tencent.imsdk.android.base.webview.notch.INotch;
import com.tencent.imsdk.android.tools.log.IMLogger;

import java.util.Collections;
import java.util.List;

public class AndroidNotch implements INotch {
    /**
     * Null until the listener installed by init receives its first dispatch; until then
     * getNotchInfo returns an empty list.
     */
    private WindowInsets mInsets;

    @Override
    public void cancelUsingNotch(Activity activity) {
        // Below API 28 or with a null activity the window is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                    // This mode keeps the window out of the cutout area.
                    CutoutModeSetter.setCutoutMode(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER);
                    // Writing the parameters back through setAttributes is what makes the window
                    // apply the changed mode.
                    activity.getWindow().setAttributes(lp);
                    IMLogger.d("set layoutInDisplayCutoutMode LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER");
                }
            });
        }
    }

    @Override
    @SuppressLint("NewApi")
    public List<Rect> getNotchInfo(Activity activity) {
        // The version check guards getDisplayCutout, which exists only from API 28; the lint
        // suppression covers this inline check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && null != mInsets) {
            DisplayCutout displayCutout = mInsets.getDisplayCutout();
            if (displayCutout != null) {
                return displayCutout.getBoundingRects();
            }
        }

        return Collections.emptyList();
    }

    @Override
    public boolean hasNotch(Activity activity) {
        // Always true, whatever the device or the stored insets.
        return true;
    }

    @Override
    public void init(Activity activity) {
        if (null == activity) {
            IMLogger.e("activity is null");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                activity.getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                            IMLogger.d("new insets: " + insets);
                            // Only records the insets; whichever cutout mode was last set is left
                            // as it is.
                            mInsets = insets;
                            return insets;
                        }
                    });
            }
        });
    }

    @Override
    public void useNotch(Activity activity) {
        // Below API 28 or with a null activity nothing is changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                    // This mode lets content draw into the cutout on the short edges.
                    CutoutModeSetter.setCutoutMode(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
                    activity.getWindow().setAttributes(lp);
                    IMLogger.d("set layoutInDisplayCutoutMode LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
                }
            });
        }
    }
}
