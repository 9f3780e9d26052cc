/*
 * Notch strategy for devices with no notch or teardrop-screen adaptation. It names itself
 * "notsupport", says the device has no notch support, and returns null instead of a list of notch
 * rectangles.
 */
package com.belmeno.mgpa.notch.impl;

import android.content.Context;
import android.graphics.Rect;
import android.view.WindowInsets;

import com.belmeno.mgpa.gradish.NotchStrategy;

import java.util.List;

/**
 * 未实现Notch/水滴屏适配的设备
 */
public class NotSupportNotch extends NotchStrategy {
    private static final String TAG = "NOTCHSDK_notsupport";

    @Override
    public String getType() {
        return "notsupport";
    }

    @Override
    public boolean hasNotchSupport(Context context, WindowInsets windowInsets) {
        return false;
    }

    @Override
    public List<Rect> getNotchSize(Context context, WindowInsets windowInsets) {
        // Callers must handle a null here, not an empty list.
        return null;
    }
}
