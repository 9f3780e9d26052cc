package com.belmeno.mgpa.gradish;

import android.content.Context;
import android.graphics.Rect;
import android.view.WindowInsets;

import java.util.List;

/**
 * A notch (display cutout) strategy: its type name, whether the screen has a notch, and the notch
 * rectangles.
 */
public abstract class NotchStrategy {
    public abstract String getType();

    public abstract boolean hasNotchSupport(Context context, WindowInsets windowInsets);

    public abstract List<Rect> getNotchSize(Context context, WindowInsets windowInsets);
}
