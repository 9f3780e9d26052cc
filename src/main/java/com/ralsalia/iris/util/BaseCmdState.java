package com.ralsalia.iris.util;

/**
 * What the display chip was last told: the modes that are on, the colour temperature last sent and
 * the name of the last command.
 */
public class BaseCmdState {
    private boolean isMultimediaEnhancementOpend;
    private boolean isEnforceSDRToHDR;
    private boolean isAdapterTone;
    private boolean isOnDarkMode;
    private boolean isOnReadingmode;
    private boolean isVivid;
    private boolean isOnSdrToHdr;
    private boolean isNightMode;
    private boolean isIs392on;
    private boolean isSunshineScreen;
    private boolean isP3OpenByCamera;
    private boolean isImagePKGForeground;
    private boolean isGamePKGForeground;
    private boolean isEnhanceHdrScurve;
    private int lastColorValue;
    private String lastCMDname;

    public boolean isMultimediaEnhancementOpend() {
        return isMultimediaEnhancementOpend;
    }

    public void setMultimediaEnhancementOpend(boolean multimediaEnhancementOpend) {
        isMultimediaEnhancementOpend = multimediaEnhancementOpend;
    }

    public boolean isEnforceSDRToHDR() {
        return isEnforceSDRToHDR;
    }

    public void setEnforceSDRToHDR(boolean enforceSDRToHDR) {
        isEnforceSDRToHDR = enforceSDRToHDR;
    }

    public boolean isAdapterTone() {
        return isAdapterTone;
    }

    public void setAdapterTone(boolean adapterTone) {
        isAdapterTone = adapterTone;
    }

    public boolean isOnDarkMode() {
        return isOnDarkMode;
    }

    public void setOnDarkMode(boolean onDarkMode) {
        isOnDarkMode = onDarkMode;
    }

    public boolean isOnReadingmode() {
        return isOnReadingmode;
    }

    public void setOnReadingmode(boolean onReadingmode) {
        isOnReadingmode = onReadingmode;
    }

    public boolean isVivid() {
        return isVivid;
    }

    public void setVivid(boolean vivid) {
        isVivid = vivid;
    }

    public boolean isOnSdrToHdr() {
        return isOnSdrToHdr;
    }

    public void setOnSdrToHdr(boolean onSdrToHdr) {
        isOnSdrToHdr = onSdrToHdr;
    }

    public boolean isNightMode() {
        return isNightMode;
    }

    public void setNightMode(boolean nightMode) {
        isNightMode = nightMode;
    }

    public boolean isIs392on() {
        return isIs392on;
    }

    public void setIs392on(boolean is392on) {
        isIs392on = is392on;
    }

    public boolean isSunshineScreen() {
        return isSunshineScreen;
    }

    public void setSunshineScreen(boolean sunshineScreen) {
        isSunshineScreen = sunshineScreen;
    }

    public boolean isP3OpenByCamera() {
        return isP3OpenByCamera;
    }

    public void setP3OpenByCamera(boolean p3OpenByCamera) {
        isP3OpenByCamera = p3OpenByCamera;
    }

    public boolean isImagePKGForeground() {
        return isImagePKGForeground;
    }

    public void setImagePKGForeground(boolean imagePKGForeground) {
        isImagePKGForeground = imagePKGForeground;
    }

    public boolean isGamePKGForeground() {
        return isGamePKGForeground;
    }

    public void setGamePKGForeground(boolean gamePKGForeground) {
        isGamePKGForeground = gamePKGForeground;
    }

    public boolean isEnhanceHdrScurve() {
        return isEnhanceHdrScurve;
    }

    public void setEnhanceHdrScurve(boolean enhanceHdrScurve) {
        isEnhanceHdrScurve = enhanceHdrScurve;
    }

    public int getLastColorValue() {
        return lastColorValue;
    }

    public void setLastColorValue(int lastColorValue) {
        this.lastColorValue = lastColorValue;
    }

    public String getLastCMDname() {
        return lastCMDname;
    }

    public void setLastCMDname(String lastCMDname) {
        this.lastCMDname = lastCMDname;
    }
}
