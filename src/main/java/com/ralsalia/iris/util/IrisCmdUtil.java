/*
 * Drives a display-processing service by sending integer (type, value) commands through the IIris
 * HAL, and mirrors the current display mode in an IrisCmdState so that reading, night, sunshine,
 * SDR-to-HDR and multimedia-enhancement modes do not overwrite each other. Public mode methods
 * check those flags and the SharedPreferences chosen in the settings screen. They then issue
 * command sequences through the static irisConfigureSetOneParm, which reaches the service via the
 * singleton's cached IIris. Colour-temperature updates can instead be queued on a CmdHandler so
 * that only the newest one is applied. init(Context) must run before any mode method, because it
 * creates the state object and preference handle they read, and registered listeners hear of
 * reading-mode changes and can veto closing SDR-to-HDR.
 */
package com.ralsalia.iris.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralsalia.iris.App;
import com.ralsalia.iris.IrisEnhanceActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import vendor.pixelworks.hardware.display.V1_0.IIris;

public class IrisCmdUtil extends AbsCmdInterface implements ForegroundUtils.CurrentPKGListner {
    /**
     * Colour temperature used in vivid mode when the user keeps the default: 6800 on Boston OLED
     * panels, 7350 on other OLED panels and 7775 on the rest.
     */
    public static final int DEFAULT_VIVID_CCT = App.IS_OLED
            ? (App.IS_BOSTON ? 6800 : 7350)
            : 7775;

    /**
     * Value sent on type 40 in standard mode; on non-OLED panels it is 1, the same value gentle
     * mode sends.
     */
    private static final int DEFAULT_STAND_MODE = App.IS_OLED ? 4 : 1;

    /**
     * Created in init and null until then, so every method that reads mode flags depends on init
     * having run.
     */
    private IrisCmdState irisCmdState;

    /**
     * Lazily created by getInstance; the static command helpers use it only to reach the IIris
     * service.
     */
    private static IrisCmdUtil INSTAMNCE = null;

    /**
     * Cached service handle; it stays null on non-Qualcomm builds or when lookup fails, and while
     * null the lookup is retried on each getIris call.
     */
    private IIris iris = null;

    private SharedPreferences sp;

    private AutomaticCctController mCctController;

    private static final String TAG = "IrisCmdUtil";

    private CmdHandler cmdHandler;
    /**
     * Lock taken only by closeMultimediaEnhancementInternal.
     */
    private final Object mObject = new Object();

    /**
     * Applies queued single-value commands on the looper it is built with; the message what is not
     * read here and serves only to let asyncIrisConfigSetOneParm drop stale requests.
     */
    public static final class CmdHandler extends Handler {

        public CmdHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final Bundle bundle = msg.getData();
            if (bundle != null) {
                // Both keys default to -1, and a -1 in either one skips the command, so a genuine
                // value of -1 cannot be sent this way.
                int type = bundle.getInt("type",-1);
                int param = bundle.getInt("value",-1);
                if(-1 != type && -1 != param){
                    int result = IrisCmdUtil.irisConfigureSet(type, new int[]{param},1);
                    if (App.isDebug) {
                        Log.i(TAG,"ON  handleMessage && send cmd on cmdthread TYPE ="+type+"parm = "+param+"result = "+result);
                    }

                }
            }

        }
    }


    /**
     * Returns null at once on non-Qualcomm builds; otherwise it fetches the HAL service until a
     * lookup succeeds and reuses that handle afterwards.
     */
    public IIris getIris() {
        if (!App.isQualcom) {
            return null;
        }
        if (iris == null) {
            try {
                iris = IIris.getService();
            } catch (RemoteException | NoSuchElementException e) {
                if (App.isDebug) {
                    Log.i(TAG, "IIris is null maybe start irisservice in mtk");
                }
            }
        }
        return iris;
    }

    @Override
    public boolean isMultimediaEnhancementOpend() {
        return irisCmdState.isMultimediaEnhancementOpend();
    }

    /**
     * A stored value of 0 means no colour has been recorded yet, so the preferences decide: with
     * use_default_color true (its default) the result is DEFAULT_VIVID_CCT, e.g. 7775 on a
     * non-OLED panel, otherwise manual_screen_color.
     */
    public int getLastColorValue() {
        return irisCmdState.getLastColorValue() == 0 ? (sp.getBoolean("use_default_color", true) ? DEFAULT_VIVID_CCT
                : sp.getInt("manual_screen_color", DEFAULT_VIVID_CCT))
                : irisCmdState.getLastColorValue();
    }

    /**
     * Only looks up the service; preferences and state stay null until init.
     */
    private IrisCmdUtil() {
        iris = getIris();
    }

    static IrisCmdUtil getInstance() {
        if (INSTAMNCE == null) {
            INSTAMNCE = new IrisCmdUtil();
        }
        return INSTAMNCE;
    }

    @Override
    public boolean isEnforceSDRToHDR() {
        return irisCmdState.isEnforceSDRToHDR();
    }

    public void setCctController(AutomaticCctController cctController) {
        mCctController = cctController;
    }

    public void setAdapterTone(boolean adapterTone) {
        irisCmdState.setAdapterTone(adapterTone);
    }

    /**
     * Plain list: duplicates are allowed and each copy is notified, and removal drops one
     * occurrence.
     */
    private List<IrisCmdListener> mCmdListeners = new ArrayList<>();

    @Override
    public void addCmdListener(IrisCmdListener cmdListener) {
        mCmdListeners.add(cmdListener);
    }

    @Override
    public void removeCmdListener(IrisCmdListener cmdListener) {
        if (mCmdListeners.contains(cmdListener)) {
            mCmdListeners.remove(cmdListener);
        }
    }

    @Override
    public void init(Context context) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        irisCmdState = new IrisCmdState();
        // Type 35 is primed with the default colour temperature before the mode-specific setup; it
        // is the same type updateAutoScreenColor later sends.
        irisConfigureSetOneParm(35, DEFAULT_VIVID_CCT);
        // In vivid mode the chosen temperature is stored and sent on type 48, and type 39 gets 2
        // when adaptive_light is on (the default) or 1 otherwise; other modes get a fixed 6500 on
        // type 48.
        if (IrisEnhanceActivity.isViVidMode(sp)) {
            irisCmdState.setLastColorValue((sp.getBoolean("use_default_color", true) ? DEFAULT_VIVID_CCT
                    : (sp.getInt("manual_screen_color", DEFAULT_VIVID_CCT))));
            irisConfigureSetOneParm(48, irisCmdState.getLastColorValue());
            irisConfigureSetOneParm(39, sp.getBoolean("adaptive_light", true) ? 2 : 1);
        } else {
            irisConfigureSetOneParm(48, 6500);
        }
        // Dark mode is taken from the night bits of the current UI mode; it later decides what
        // multimedia enhancement sends on type 42.
        irisCmdState.setOnDarkMode((context.getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
    }

    @Override
    public void setOnDarkMode(boolean isOnDarkMode) {
        irisCmdState.setOnDarkMode(isOnDarkMode);
    }

    @Override
    public boolean isOnReadingmode() {
        return irisCmdState.isOnReadingmode();
    }

    public boolean isVivid() {
        return irisCmdState.isVivid();
    }



    public boolean isOnSdrToHdr(){
        return  irisCmdState.isOnSdrToHdr();
    }

    @Override
    public void setManualScreenColor(int cct) {
        // A manual colour is accepted only in vivid mode with reading mode, night mode and
        // adaptive tone all off; otherwise nothing is sent and the flags are logged.
        if (!irisCmdState.isOnReadingmode() && !irisCmdState.isNightMode() && !irisCmdState.isAdapterTone() && isVivid()) {
            logCMD("setManualScreenColor");
            // Queued with what 2, so a newer colour replaces any pending one; without a handler it
            // is sent synchronously.
            asyncIrisConfigSetOneParm(2, 48, cct);
            // is392on records whether this class last set type 39 to 2; a manual colour turns it
            // back to 1.
            if (irisCmdState.isIs392on()) {
                irisConfigureSetOneParm(39, 1);
                irisCmdState.setIs392on(false);
            }
            irisCmdState.setLastColorValue(cct);
        } else {
            Log.e(TAG, "error setManualScreenColor! isOnReadingmode = " +
                    irisCmdState.isOnReadingmode() + " isNightMode= " + irisCmdState.isNightMode() +
                    " isadaptertone =  " + irisCmdState.isAdapterTone() + " isvivid = " + isVivid());
        }
    }

    @Override
    public void setDefaultScreenColor() {
        // Unlike setManualScreenColor, this checks no mode flags and leaves the last colour value
        // unchanged.
        asyncIrisConfigSetOneParm(2, 48, 6500);
    }

    @Override
    public void openReadingMode() {
        logCMD("openReadingMode");
        // Repeated calls do nothing, and night mode blocks reading mode entirely.
        if (irisCmdState.isOnReadingmode() || irisCmdState.isNightMode()) {
            return;
        }
        irisCmdState.setOnReadingmode(true);
        //readingmode 1
        irisConfigureSetOneParm(36, 1);
        //set cct for readingmode 5000
        irisConfigureSetOneParm(48, 5000);
        //all reading mode cct disable aladin
        irisConfigureSetOneParm(39, 1);
        irisCmdState.setIs392on(false);
        // Auto SDR-to-HDR is switched off after the reading-mode commands, though a listener may
        // keep it on.
        closeAutoSdrToHdr();
        if (mCmdListeners.size() != 0) {
            for (IrisCmdListener cmdListener : mCmdListeners) {
                cmdListener.onReadmodeChange(true);
            }
        }
    }

    @Override
    public void openSunshineScreen() {
        logCMD("openSunshineScreen");
        // Night mode or an already active sunshine screen makes this a no-op.
        if (irisCmdState.isNightMode() || irisCmdState.isSunshineScreen()) {
            return;
        }
        irisCmdState.setSunshineScreen(true);
        // Types 41 and 42 are left alone while multimedia enhancement or forced SDR-to-HDR owns
        // them; closeMultimediaEnhancementInternal later sets 42 to 5 if sunshine is still on.
        if (!irisCmdState.isMultimediaEnhancementOpend() && !irisCmdState.isEnforceSDRToHDR()) {
            irisConfigureSetOneParm(41, 0);//hdrmode
            irisConfigureSetOneParm(42, 5);//sre hdr mode
        }
        irisConfigureSetOneParm(34, 20000);//backlight
        irisConfigureSetOneParm(44, 1);//ambient
    }

    @Override
    public void closeSunshineScreen() {
        logCMD("closeSunshineScreen");
        // Settings are undone only if sunshine was actually on: backlight goes from 20000 back to
        // 10000, and types 44, 41 and 42 are zeroed.
        if (irisCmdState.isSunshineScreen()) {
            irisCmdState.setSunshineScreen(false);
            irisConfigureSetOneParm(34, 10000);//backlight
            irisConfigureSetOneParm(44, 0);//ambient
            irisConfigureSetOneParm(41, 0);//hdrmod
            irisConfigureSetOneParm(42, 0);//sre
        }
    }

    @Override
    public void closeReadingmode() {
        logCMD("closeReadingmode");
        // With reading_mode_always_enable set, close requests are ignored and reading mode stays
        // on.
        boolean on = sp.getBoolean("reading_mode_always_enable", false);
        if (irisCmdState.isOnReadingmode() && !on) {
            // The flag is cleared before openSavedScreenColor runs, because its state check would
            // otherwise skip restoring the colour.
            irisCmdState.setOnReadingmode(false);
            irisConfigureSetOneParm(36, 0);
            openSavedScreenColor();
            if (mCmdListeners.size() != 0) {
                for (IrisCmdListener cmdListener : mCmdListeners) {
                    cmdListener.onReadmodeChange(false);
                }
            }
        }
    }

    @Override
    public void openSavedScreenColor() {
        openSavedScreenColor(true);
    }

    @Override
    public void disableIrisWithOutBypass() {
        // The night flag is set first, so the mode guards elsewhere, including openAutoSdrToHdr
        // and enforceSDRToHDR, refuse to act until reEnableIrisWithoutBypass clears it.
        irisCmdState.setNightMode(true);
        logCMD("disableIrisWithOutBypass");
        // Enhancement is marked closed directly here, because closeMultimediaEnhancementInternal
        // returns early in night mode.
        irisCmdState.setMultimediaEnhancementOpend(false);
        irisConfigureSetOneParm(41, 0);
        irisConfigureSetOneParm(42, 0);
        irisConfigureSetOneParm(0, 0);
        irisConfigureSetOneParm(40, 0);
        irisConfigureSetOneParm(47, 0);
        irisConfigureSetOneParm(36, 0);
        irisConfigureSetOneParm(37, 0);
        closeAutoSdrToHdr();
    }

    /**
     * SDR-to-HDR is reopened only when both preferences allow it. The night flag is cleared first,
     * since openAutoSdrToHdr refuses to run in night mode.
     */
    @Override
    public void reEnableIrisWithoutBypass() {
        irisCmdState.setNightMode(false);
        if (isMultimediaEnhancementSpOpen()
                && IrisEnhanceActivity.getSdrtohdrSpValue(sp)) {
            // need sp was open
            openAutoSdrToHdr();
        }
    }

    public void setCmdHandler(CmdHandler cmdHandler) {
        this.cmdHandler = cmdHandler;
    }

    public void updateAutoScreenColor(int cct) {
        logCMD("updateAutoScreenColor");
        // Automatic colour is skipped in night mode, reading mode and forced SDR-to-HDR; it is
        // queued with what 1 and replaces any pending request.
        if (!irisCmdState.isNightMode() && !irisCmdState.isOnReadingmode() && !irisCmdState.isEnforceSDRToHDR()) {
            asyncIrisConfigSetOneParm(1, 35, cct);
            // Type 39 is raised to 2 only on the first automatic update after it was turned off,
            // which avoids repeating the command on every update.
            if (!irisCmdState.isIs392on()) {
                irisConfigureSetOneParm(39, 2);
                irisCmdState.setIs392on(true);
            }
            irisCmdState.setLastColorValue(cct);
        }
    }

    @Override
    public void DisplayVividColor() {
        logCMD("DisplayVividColor");
        // The vivid flag is set even when the guard below blocks the commands, and it must come
        // before setManualScreenColor, which refuses unless isVivid is true.
        irisCmdState.setVivid(true);
        if (!irisCmdState.isOnReadingmode() && !irisCmdState.isNightMode()) {
            // With adaptive tone on, the manual colour is skipped and only type 40 is reset.
            if (!irisCmdState.isAdapterTone()) {
                setManualScreenColor(sp.getBoolean("use_default_color", true) ? DEFAULT_VIVID_CCT
                        : sp.getInt("manual_screen_color", DEFAULT_VIVID_CCT));
            }
            irisConfigureSetOneParm(40, 0);
        }
    }

    @Override
    public void DisplayGentleColor() {
        logCMD("DisplayGentleColor");
        irisCmdState.setVivid(false);
        if (!isOnReadingmode() && !irisCmdState.isNightMode()) {
            // Gentle and standard both reset type 48 to 6500 and type 39 to 1; they differ only in
            // the type 40 value, 1 versus DEFAULT_STAND_MODE.
            irisConfigureSetOneParm(48, 6500);
            irisConfigureSetOneParm(39, 1);
            irisConfigureSetOneParm(40, 1);
            irisCmdState.setIs392on(false);
        }
    }

    @Override
    public void DisplayStandardColor() {
        logCMD("DisplayStandardColor");
        irisCmdState.setVivid(false);
        if (!isOnReadingmode() && !irisCmdState.isNightMode()) {
            irisConfigureSetOneParm(48, 6500);
            irisConfigureSetOneParm(39, 1);
            irisConfigureSetOneParm(40, DEFAULT_STAND_MODE);
            irisCmdState.setIs392on(false);
        }
    }


    @Override
    public void openAutoSdrToHdr() {
        logCMD("openAutoSdrToHdr");
        // Auto SDR-to-HDR needs vivid mode in the preferences and no foreground app listed as a
        // game.
        if (!IrisEnhanceActivity.isViVidMode(sp) || irisCmdState.isGamePKGForeground()) {
            if (App.isDebug) {
                Log.i(TAG, " now only isViVidMode can use sdrtohdr and game not enable autosdrtohdr");
            }
            return;
        }
        // Type 258 = 1 is sent only once, and not while reading or night mode is on.
        if (!isOnSdrToHdr()
                && !isOnReadingmode() && !irisCmdState.isNightMode()) {
            irisConfigureSetOneParm(258, 1);
            irisCmdState.setOnSdrToHdr(true);
        }
    }



    public void enhanceHdrScurve(boolean on){
        logCMD("enhanceHdrScurve : "+on);
        // Turning on always sends the full sequence; Boston panels also get type 39 = 1 and
        // hdrtype 1, while others get hdrtype 2.
        if(on){
            irisCmdState.setEnhanceHdrScurve(true);
            if(App.IS_BOSTON){
                irisConfigureSetOneParm(39, 1);//disable aladin
            }
            irisConfigureSetOneParm(258, 0x10001);//EVER_ON
            irisConfigureSetOneParm(49, 800);// for luma
            irisConfigureSetOneParm(42, 2);//sre ever
            if(App.IS_BOSTON){//gama17
                irisConfigureSetOneParm(37, 1);//hdrtype
            }else{//gama22
                irisConfigureSetOneParm(37, 2);//hdrtype
            }
            irisConfigureSetOneParm(0, 2);//hdrtp only
        } else if(irisCmdState.isEnhanceHdrScurve()){
            boolean opened  =   false;
            if(IrisEnhanceActivity.getSdrtohdrSpValue(sp) &&
                    isMultimediaEnhancementSpOpen()){
                opened = true;
            }
            irisCmdState.setEnhanceHdrScurve(false);
            if(!opened){
                irisConfigureSetOneParm(258, 0);
            }
            irisConfigureSetOneParm(42, 0);
            irisConfigureSetOneParm(37, 0);
            irisConfigureSetOneParm(0, 0);
        }
    }

    @Override
    public void closeAutoSdrToHdr() {
        // Acts only while the flag is on; the first listener whose interceptSDRTOHDRCloseCmd
        // returns true stops the close and leaves type 258 and the flag unchanged.
        if (isOnSdrToHdr()) {
            logCMD("closeAutoSdrToHdr");
            if (mCmdListeners.size() != 0) {
                for (IrisCmdListener cmdListener : mCmdListeners) {
                    if (cmdListener.interceptSDRTOHDRCloseCmd()) {
                        if (App.isDebug) {
                            Log.i(TAG, " close sdrtohdr intercept by cmdlisens");
                        }
                        return;
                    }
                }
            }
            irisConfigureSetOneParm(258, 0);
            irisCmdState.setOnSdrToHdr(false);
        }
    }

    @Override
    public void openP3byCamera() {
        logCMD("openP3byCamera");
        // P3 by camera works only on OLED panels and is not re-entered; it switches to standard
        // colour even when another mode is saved.
        if (irisCmdState.isP3OpenByCamera() || !App.IS_OLED) {
            return;
        }
        irisCmdState.setP3OpenByCamera(true);
        DisplayStandardColor();
    }

    @Override
    public void closeP3byCameraOut() {
        logCMD("closeP3byCameraOut");
        if (!irisCmdState.isP3OpenByCamera()) {
            return;
        }
        irisCmdState.setP3OpenByCamera(false);
        // Restores with the state check off, so the saved colour is reapplied even during night or
        // reading mode.
        openSavedScreenColor(false);
    }
    
    /**
     * With shouldcheckState true, nothing happens in night or reading mode. Vivid mode with
     * adaptive_light off reapplies the manual colour; with it on, the controller (if set) restores
     * the automatic colour and type 40 goes to 0. If no mode preference matches, nothing is sent.
     */
    public void openSavedScreenColor(boolean shouldcheckState){
        logCMD("openSavedScreenColor");
        if (!((irisCmdState.isNightMode() || irisCmdState.isOnReadingmode()) && shouldcheckState)) {
            if (IrisEnhanceActivity
                    .isViVidMode(sp)) {
                if (!sp.getBoolean("adaptive_light",
                        true)) {
                    DisplayVividColor();
                } else {
                    if (mCctController != null) {
                        mCctController.restoreScreenColor();
                    }
                    irisConfigureSetOneParm(40, 0);
                }
            } else if (IrisEnhanceActivity
                    .isStandardMode(
                            sp)) {
                DisplayStandardColor();
            } else if (IrisEnhanceActivity
                    .isGentleMode(sp)) {
                DisplayGentleColor();
            }
        }
    }

    @Override
    public void openMultiMediaEnhancementInternal() {

        logCMD("openMultiMediaEnhancementInternal is open ?= "+irisCmdState.isMultimediaEnhancementOpend()+" is night = "+irisCmdState.isNightMode()+
                " isViVidMode "+IrisEnhanceActivity.isViVidMode(sp));
        // A no-op when already open, in night mode or outside vivid mode, so reopening needs the
        // flag cleared first.
        if (irisCmdState.isMultimediaEnhancementOpend() || irisCmdState.isNightMode() || !IrisEnhanceActivity.isViVidMode(sp)) {
            return;
        }
        
        irisCmdState.setMultimediaEnhancementOpend(true);
        irisConfigureSetOneParm(0, 2);//sharpness
        irisConfigureSetOneParm(41, 0);//hdrmod
        if(!irisCmdState.isOnDarkMode()||irisCmdState.isImagePKGForeground()){
            //open sre when light mode
            irisConfigureSetOneParm(42, 3);//sre
        }else{
            irisConfigureSetOneParm(42, 0);//sre
        }

        irisConfigureSetOneParm(38, 1);//anball

        irisConfigureSetOneParm(37, 1);//hdrtype

        irisConfigureSetOneParm(62, 20);//vdcluma
        irisConfigureSetOneParm(63, (App.IS_OLED?6:10));//vdcluma
        irisConfigureSetOneParm(64, 10);//vdcluma
        irisConfigureSetOneParm(65, 10);//vdcluma
        irisConfigureSetOneParm(66, 40);//vdcluma
        irisConfigureSetOneParm(67, 40);//vdcluma

    }

    @Override
    public void closeMultimediaEnhancementInternal() {
        // Serialised on mObject; returns early unless enhancement is open and night mode is off.
        synchronized (mObject) {
            logCMD("closeMultimediaEnhancementInternal");
            if (!irisCmdState.isMultimediaEnhancementOpend() || irisCmdState.isNightMode())
                return;
            
            irisConfigureSetOneParm(0, 0);//sharpness
            // While sunshine is on, type 42 is set to 5 to match openSunshineScreen instead of
            // being cleared.
            if (!irisCmdState.isSunshineScreen()) {
                irisConfigureSetOneParm(42, 0);//sre
            }else{
                irisConfigureSetOneParm(41, 0);//hdrmode
                irisConfigureSetOneParm(42, 5);//hdr sre
            }
            irisConfigureSetOneParm(43, 0);//LTM

            irisConfigureSetOneParm(37, 0);
            irisCmdState.setMultimediaEnhancementOpend(false);
        }
    }

    @Override
    public void enforceSDRToHDR(boolean sreColor) {
        logCMD("enforceSDRToHDR");
        if (!IrisEnhanceActivity.isViVidMode(sp)) {
            if (App.isDebug) {
                Log.i(TAG, " now only isViVidMode can use sdrtohdr");
            }
            return;
        }
        // Forced SDR-to-HDR needs the multimedia enhancement preference on, and it is refused when
        // already active or in reading or night mode.
        if (irisCmdState.isEnforceSDRToHDR() || !isMultimediaEnhancementSpOpen() || irisCmdState.isOnReadingmode() || irisCmdState.isNightMode()) {
            logError(("isEnforceSDRToHDR need to be false and value = "
                    + irisCmdState.isEnforceSDRToHDR() + " && isMultimediaEnhancementOpend need to be true value = "
                    + isMultimediaEnhancementSpOpen()
                    + " && isOnReadingmode need to be false and  value = " + isOnReadingmode() + "&& isnight need to be false value = " + irisCmdState.isNightMode()));//没开高亮或开了护眼不做sdr2hdr
            return;
        }

        irisConfigureSetOneParm(90, 3);// hdmi
        irisConfigureSetOneParm(48, (sp.getBoolean("use_default_color", true) ? DEFAULT_VIVID_CCT
                : sp.getInt("manual_screen_color", DEFAULT_VIVID_CCT)));
        irisConfigureSetOneParm(40, 2);// vivid mode
        irisConfigureSetOneParm(39, 1);// disable aladin
        irisConfigureSetOneParm(47, 0);// saturation
        irisConfigureSetOneParm(91, 3);// edid enable
        irisConfigureSetOneParm(0, 2);// sharpness 2
        irisConfigureSetOneParm(41, 1);// hdrmode
        irisConfigureSetOneParm(42, sreColor ? 1 : 2);// hdrsre(on:ever,off:dynamic)
        irisConfigureSetOneParm(43, 0);// ltm disable
        irisConfigureSetOneParm(37, 0);// hdr type
        irisConfigureSetOneParm(36, 0);// reading mode  MUST after hdr type
        // Type 39 was just set to 1, so the tracker is cleared to let a later automatic update
        // raise it again.
        irisCmdState.setIs392on(false);
        irisCmdState.setEnforceSDRToHDR(true);
    }

    @Override
    public void closeEnforceSDRToHDR() {
        logCMD("closeEnforceSDRToHDR");
        if (!irisCmdState.isEnforceSDRToHDR())
            return;

        // The flag is cleared before restoring, so the checks in the calls below treat SDR-to-HDR
        // as off.
        irisCmdState.setEnforceSDRToHDR(false);

        irisConfigureSetOneParm(90, 3);// hdmi
        openSavedScreenColor();
        // Type 39 returns to 2 only when adaptive_light is on (default true).
        if (sp.getBoolean("adaptive_light", true)) {
            irisConfigureSetOneParm(39, 2);// aladin
            irisCmdState.setIs392on(true);
        }
        if (IrisEnhanceActivity
                .isViVidMode(sp)) {
            irisConfigureSetOneParm(40, 0);
        } else if (IrisEnhanceActivity
                .isStandardMode(
                        sp)) {
            irisConfigureSetOneParm(40, DEFAULT_STAND_MODE);
        } else if (IrisEnhanceActivity
                .isGentleMode(
                        sp)) {
            irisConfigureSetOneParm(40, 1);
        }
        irisConfigureSetOneParm(47, 0);// saturation
        irisConfigureSetOneParm(91, 3);
        // Restores the enhancement state that was active before. If it was open, the flag is
        // cleared so the guard in openMultiMediaEnhancementInternal lets it resend its commands.
        // If it was closed, the flag is set briefly so closeMultimediaEnhancementInternal clears
        // types 0, 42, 43 and 37, and then it is cleared again.
        if (irisCmdState.isMultimediaEnhancementOpend()) {
            irisCmdState.setMultimediaEnhancementOpend(false);
            openMultiMediaEnhancementInternal();
        } else {
            irisCmdState.setMultimediaEnhancementOpend(true);
            closeMultimediaEnhancementInternal();
            irisCmdState.setMultimediaEnhancementOpend(false);
        }
    }

    /**
     * Pending messages with what 1 and 2 are both removed, so an automatic request and a manual
     * request also cancel each other; the bundle keys match those CmdHandler reads.
     */
    public void asyncIrisConfigSetOneParm(int what, int type, int parm) {
        if (cmdHandler != null) {
            cmdHandler.removeMessages(2);
            cmdHandler.removeMessages(1);
            final Message msg = new Message();
            msg.what = what;
            final Bundle bundle = new Bundle();
            bundle.putInt("type",type);
            bundle.putInt("value",parm);
            msg.setData(bundle);
            cmdHandler.sendMessage(msg);
        } else {
            // With no handler registered, the command is sent synchronously on the caller's
            // thread.
            irisConfigureSetOneParm(type, parm);
        }
    }

    private boolean isMultimediaEnhancementSpOpen() {
        return IrisEnhanceActivity.getMultimediaEnhancementSpValue(sp);
    }

    /**
     * Sends a single value and returns the service result or one of the error codes from
     * irisConfigureSet.
     */
    public static int irisConfigureSetOneParm(int type, int parm) {
        int result = IrisCmdUtil.irisConfigureSet(type, new int[]{parm}, 1);
        if (App.isDebug) {
            Log.i(TAG,"ON  irisConfigureSetOneParm TYPE ="+type+"parm = "+parm+"result = "+result);

        }
        return result;
    }

    /**
     * Returns -1 for a negative type, a null array, an array shorter than length, or a remote
     * failure; -2 when no service is available; otherwise the service's result.
     */
    public static int irisConfigureSet(int type, int[] parm, int length) {
        if (type < 0 || parm == null || parm.length < length) {
            Log.e(TAG, "Input parameters are wrong.");
            return -1;
        }
        int result = -1;
        try {
            IrisCmdUtil irisCmdUtil = IrisCmdUtil.getInstance();
            IIris iris = irisCmdUtil.getIris();
            if (iris == null) {
                Log.e(TAG, "Can't get IIris");
                return -2;
            }
            // Every element of parm is copied; length only sets the minimum array size and the
            // list's initial capacity.
            ArrayList<Integer> mutableValues = new ArrayList<>(length);
            for (int i = 0; i < parm.length; i++) {
                mutableValues.add(parm[i]);
            }
            result = iris.irisConfigureSet(type, mutableValues);
        } catch (RemoteException e) {
            Log.e(TAG, "Access IIris failed", e);
            return -1;
        } catch (NullPointerException e) {
            if (App.isDebug) {
                Log.i(TAG, "ON  irisConfigureSet TYPE but IIris is null maybe start irisservice in mtk");
            }
        }
        return result;
    }

    /**
     * Remembers the name of the last command for the debug log; irisCmdState must already exist.
     */
    private void logCMD(String funcName) {
        if (App.isDebug) {
            Log.w(TAG, "SET A IRIS CMD from last setp " + irisCmdState.getLastCMDname() + " to " + funcName);
        }
        irisCmdState.setLastCMDname(funcName);
    }

    @Override
    public void onChangePKG(String pkg) {
        // Only records the flags; they take effect at the next call to
        // openMultiMediaEnhancementInternal or openAutoSdrToHdr.
        irisCmdState.setImagePKGForeground(IrisAppListManager.getInstance().isSupportApplication(pkg, "image/*"));
        irisCmdState.setGamePKGForeground(IrisAppListManager.getInstance().isSupportApplication(pkg, "game"));

    }

    /**
     * Output appears only in debug builds.
     */
    private void logError(String error) {
        if (App.isDebug) {
            Log.d(TAG, "not access cmd because ," + error);
        }
    }
}
