/*
 * Blends two colors fixed at construction channel by channel and returns an opaque color.
 * TctScreenModePreference calls it with progress/130 to tint the slider thumb.
 */
package com.ralsalia.iris.screencolor.utils;

import android.graphics.Color;

public class LinearGradientUtil {
    private int mStartColor;
    private int mEndColor;

    public LinearGradientUtil(int startColor, int endColor) {
        mStartColor = startColor;
        mEndColor = endColor;
    }

    public int getColor(float precent) {
        int redStart = Color.red(mStartColor);
        int blueStart = Color.blue(mStartColor);
        int greenStart = Color.green(mStartColor);

        int redEnd = Color.red(mEndColor);
        int blueEnd = Color.blue(mEndColor);
        int greenEnd = Color.green(mEndColor);

        // The +0.5 rounds each channel to the nearest value. For example, start 200, end 100 and
        // precent 0.5 give 200 - 50 + 0.5 = 150.5, which becomes 150.
        int red = (int) (redStart + ((redEnd - redStart) * precent + 0.5));
        int greed = (int) (greenStart + ((greenEnd - greenStart) * precent + 0.5));
        int blue = (int) (blueStart + ((blueEnd - blueStart) * precent + 0.5));
        return Color.argb(0xFF, red, greed, blue);
    }
}
