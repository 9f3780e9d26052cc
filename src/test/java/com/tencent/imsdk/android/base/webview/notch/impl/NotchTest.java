package com.tencent.imsdk.android.base.webview.notch.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotchTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void androidNotchSwitchesTheCutoutMode() {
        AndroidNotch notch = new AndroidNotch();
        notch.useNotch(activity);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        notch.cancelUsingNotch(activity);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void android35NotchPadsByTheCutoutUnlessUsed() {
        Android35Notch notch = new Android35Notch();
        notch.init(activity);
        View decor = activity.getWindow().getDecorView();
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(400, 0, 680, 80), null, null);
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());

        assertEquals(80, decor.getPaddingTop());
        assertTrue(notch.getNotchInfo(activity).isEmpty());
        notch.useNotch(activity);
        assertEquals(0, decor.getPaddingTop());
        assertEquals(new Rect(400, 0, 680, 80), notch.getNotchInfo(activity).get(0));
    }
}
