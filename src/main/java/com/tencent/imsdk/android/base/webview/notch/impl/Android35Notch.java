/*
 * Keeps the latest window insets seen by the activity's decor view and switches between letting
 * content reach the display cutout and padding it away. init installs an insets listener that
 * stores each new insets object and then reapplies the current mode, so the choice holds across
 * later insets changes. useNotch clears the decor view padding; cancelUsingNotch pads it by the
 * cutout's safe insets. The mUseNotch flag starts false, so until useNotch is called each insets
 * dispatch pads the content. Cutout rectangles are reported only while notch use is on.
 */
package com.tencent.imsdk.android.base.webview.notch.impl;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.tencent.imsdk.android.base.webview.notch.INotch;
import com.tencent.imsdk.android.tools.log.IMLogger;

import java.util.Collections;
import java.util.List;

public class Android35Notch implements INotch {
    private WindowInsets mInsets;
    private boolean mUseNotch;

    /**
     * A null cutout yields zero insets, so callers can pass a possibly null cutout such as the one
     * from Display.getCutout() directly.
     */
    private Insets safeInsetsOf(DisplayCutout cutout) {
        if (null == cutout) {
            return Insets.NONE;
        }
        return Insets.of(
            cutout.getSafeInsetLeft(),
            cutout.getSafeInsetTop(),
            cutout.getSafeInsetRight(),
            cutout.getSafeInsetBottom()
        );
    }

    /**
     * Prefers the insets stored by the listener; when none have arrived yet, for example if
     * cancelUsingNotch runs before the first dispatch, it falls back to the activity's display
     * cutout, and finally to zero insets.
     */
    private Insets resolveCutoutInsets(Activity activity, WindowInsets insets) {
        if (null != insets) {
            DisplayCutout cutout = insets.getDisplayCutout();
            // When the insets carry no DisplayCutout object, the type-based query is used instead,
            // ignoring whether the cutout area is currently visible.
            return null != cutout
                ? safeInsetsOf(cutout)
                : insets.getInsetsIgnoringVisibility(WindowInsets.Type.displayCutout());
        }

        if (null != activity) {
            Display display = activity.getDisplay();
            if (null != display) {
                return safeInsetsOf(display.getCutout());
            }
        }
        return Insets.NONE;
    }

    @Override
    public void cancelUsingNotch(Activity activity) {
        // The flag is set before the UI work is posted so that any later insets dispatch reapplies
        // this same mode.
        mUseNotch = false;
        if (null != activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // mInsets is read when the runnable runs, so the most recent insets stored by
                    // the listener are the ones used.
                    Insets insets = resolveCutoutInsets(activity, mInsets);
                    activity.getWindow().getDecorView().setPadding(insets.left, insets.top, insets.right, insets.bottom);
                }
            });
        }
    }

    @Override
    public List<Rect> getNotchInfo(Activity activity) {
        // An empty list comes back when notch use is off, even if the device has a cutout.
        if (mUseNotch && null != mInsets) {
            DisplayCutout displayCutout = mInsets.getDisplayCutout();
            if (displayCutout != null) {
                return displayCutout.getBoundingRects();
            }
        }

        return Collections.emptyList();
    }

    @Override
    public boolean hasNotch(Activity activity) {
        if (null != mInsets) {
            DisplayCutout displayCutout = mInsets.getDisplayCutout();
            if (null != displayCutout) {
                return !displayCutout.getBoundingRects().isEmpty();
            }
        }

        // With no insets yet, or no cutout object in them, this reports true.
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
                            // Stored before reapplying the mode so that cancelUsingNotch pads with
                            // these new insets rather than older ones.
                            mInsets = insets;
                            if (mUseNotch) {
                                useNotch(activity);
                            } else {
                                cancelUsingNotch(activity);
                            }

                            // The insets are returned as received and not consumed.
                            return insets;
                        }
                    });
            }
        });
    }

    @Override
    public void useNotch(Activity activity) {
        mUseNotch = true;
        if (null != activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Zero padding undoes the cutout padding that cancelUsingNotch applies.
                    activity.getWindow().getDecorView().setPadding(0, 0, 0, 0);
                }
            });
        }
    }
}
