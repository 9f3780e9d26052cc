package com.rallaria.pandora.srp.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;

public class FloatPanelUtil {
    /**
     * True when a plain window may not be added over other apps, so the panel has to ride on a
     * toast instead: from Android 7.1 a toast-type window needs the overlay permission.
     */
    public static boolean isNeedPermissionPhone(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && !Settings.canDrawOverlays(context);
    }

    /**
     * System UI flags of the Unity player view of the game Activity (its mUnityPlayer field), so
     * the panel hides the bars the same way; -1 when there is none.
     */
    public static int getUnityPlayerSystemUiVisibility() {
        Activity activity = SRCommon.getGameActivity();
        if (activity == null) {
            return -1;
        }
        try {
            Field field = activity.getClass().getDeclaredField("mUnityPlayer");
            field.setAccessible(true);
            Object player = field.get(activity);
            if (player instanceof View) {
                return ((View) player).getSystemUiVisibility();
            }
        } catch (Exception e) {
            // not a Unity activity
        }
        return -1;
    }

    /**
     * Scales the fixed sizes, margins and text sizes of every descendant of parent.
     */
    public static void scaleAllChildren(ViewGroup parent, float scaleX, float scaleY) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params != null) {
                if (params.width > 0) {
                    params.width = (int) (params.width * scaleX);
                }
                if (params.height > 0) {
                    params.height = (int) (params.height * scaleY);
                }
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) params;
                    mp.setMargins((int) (mp.leftMargin * scaleX), (int) (mp.topMargin * scaleY),
                            (int) (mp.rightMargin * scaleX), (int) (mp.bottomMargin * scaleY));
                }
                child.setLayoutParams(params);
            }
            if (child instanceof TextView) {
                TextView tv = (TextView) child;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * Math.min(scaleX, scaleY));
            }
            if (child instanceof ViewGroup) {
                scaleAllChildren((ViewGroup) child, scaleX, scaleY);
            }
        }
    }
}
