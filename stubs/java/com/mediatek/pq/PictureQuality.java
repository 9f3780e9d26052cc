// Stand-in for MediaTek's MiraVision picture-quality engine (com.mediatek.pq, part of MediaTek's
// phone framework; no registry serves it). The engine is not rebuilt: each setting is logged under
// the tag "PictureQuality"; the index ranges are fixed ones of this stand-in.
package com.mediatek.pq;

import android.util.Log;

public class PictureQuality {
    private static final String TAG = "PictureQuality";
    private static boolean sBlueLightEnabled;

    public static class Range {
        public int min;
        public int max;
        public int defaultValue;

        Range(int min, int max, int defaultValue) {
            this.min = min;
            this.max = max;
            this.defaultValue = defaultValue;
        }
    }

    private static void set(String name, int value) {
        Log.i(TAG, name + " " + value);
    }

    public static void setPictureMode(int mode) {
        set("setPictureMode", mode);
    }

    public static Range getBlueLightStrengthRange() {
        return new Range(0, 255, 128);
    }

    public static boolean isBlueLightEnabled() {
        return sBlueLightEnabled;
    }

    public static void enableBlueLight(boolean enable) {
        sBlueLightEnabled = enable;
        set("enableBlueLight", enable ? 1 : 0);
    }

    public static void setBlueLightStrength(int strength) {
        set("setBlueLightStrength", strength);
    }

    public static void setGammaIndex(int index) {
        set("setGammaIndex", index);
    }

    public static Range getGammaIndexRange() {
        return new Range(0, 15, 7);
    }

    public static void setAALFunction(int function) {
        set("setAALFunction", function);
    }

    public static void setColorEffectIndex(int index) {
        set("setColorEffectIndex", index);
    }

    public static Range getColorEffectIndexRange() {
        return new Range(0, 1, 0);
    }

    public static void setDynamicContrastIndex(int index) {
        set("setDynamicContrastIndex", index);
    }

    public static Range getDynamicContrastIndexRange() {
        return new Range(0, 1, 0);
    }

    public static void setContrastIndex(int index) {
        set("setContrastIndex", index);
    }

    public static Range getContrastIndexRange() {
        return new Range(0, 9, 4);
    }

    public static void setSaturationIndex(int index) {
        set("setSaturationIndex", index);
    }

    public static Range getSaturationIndexRange() {
        return new Range(0, 9, 4);
    }

    public static void setSharpnessIndex(int index) {
        set("setSharpnessIndex", index);
    }

    public static Range getSharpnessIndexRange() {
        return new Range(0, 9, 4);
    }

    public static void setPicBrightnessIndex(int index) {
        set("setPicBrightnessIndex", index);
    }

    public static Range getPicBrightnessIndexRange() {
        return new Range(0, 9, 4);
    }
}
