package com.ralsalia.iris.util;

import android.content.Context;

/**
 * Display-enhancement commands, sent to the Iris chip or to MiraVision.
 */
public interface CmdInterface {
    void init(Context context);

    void setOnDarkMode(boolean isOnDarkMode);

    void DisplayVividColor();

    void DisplayStandardColor();

    void DisplayGentleColor();

    void setDefaultScreenColor();

    void setManualScreenColor(int cct);

    void disableIrisWithOutBypass();

    void reEnableIrisWithoutBypass();

    void openSavedScreenColor();

    void openReadingMode();

    void closeReadingmode();

    boolean isOnReadingmode();

    void openSunshineScreen();

    void closeSunshineScreen();

    void openAutoSdrToHdr();

    void closeAutoSdrToHdr();

    void enforceSDRToHDR(boolean sreColor);

    void closeEnforceSDRToHDR();

    boolean isEnforceSDRToHDR();

    void openMultiMediaEnhancementInternal();

    void closeMultimediaEnhancementInternal();

    boolean isMultimediaEnhancementOpend();

    void openP3byCamera();

    void closeP3byCameraOut();

    void addCmdListener(IrisCmdListener cmdListener);

    void removeCmdListener(IrisCmdListener cmdListener);
}
