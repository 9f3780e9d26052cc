/*
 * Singleton for cellular signal strength in dBm and for base-station data, both gated by the
 * station flag in TransceiverManager's control config. The listener built by getPhoneStateListener
 * writes each new reading into the singleton's globalDbm. register and getBaseStation only check
 * the context and the flag, and log. getBaseStation always returns a new, empty map.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseStationManager {
    private static final String TAG =  ConfigConsts.LOG_TAG;
    /**
     * Last known signal level in dBm; it stays at -100 until a reading arrives.
     */
    private int globalDbm = -100;
    private PhoneStateListener listener = null;

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first call to getInstance, with no
     * explicit locking.
     */
    private static class BaseStationManagerInstance {
        private static final BaseStationManager INSTANCE = new BaseStationManager();
    }

    public static BaseStationManager getInstance() {
        return BaseStationManagerInstance.INSTANCE;
    }

    private PhoneStateListener getPhoneStateListener() {
        PhoneStateListener listener = new PhoneStateListener() {

            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);

                try {
                    List<CellSignalStrength> cellSignalStrengths = null;
                    // getCellSignalStrengths exists only from API 29. On older devices the list
                    // stays null and the GSM branch runs.
                    if(Build.VERSION.SDK_INT >= 29) {
                        cellSignalStrengths = signalStrength.getCellSignalStrengths();
                    }
                    if (cellSignalStrengths != null) {
                        // Each entry that passes the check overwrites globalDbm, so the last cell
                        // in the list wins.
                        for (final CellSignalStrength css : cellSignalStrengths) {
                            if (css.getDbm() >= -100 || css.getDbm() <= 0) {
                                BaseStationManager.getInstance().globalDbm = css.getDbm();
                            }
                        }
                    } else {
                        // convert GSM ASU to dBm
                        int asu = signalStrength.getGsmSignalStrength();
                        // Negative values keep the previous reading. For example, an ASU of 10
                        // gives -113 + 2 * 10 = -93 dBm.
                        if (asu >= 0) {
                            BaseStationManager.getInstance().globalDbm = -113 + 2 * asu;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        return listener;
    }




    public Map<String, String> getBaseStation(){
        Context context = TransceiverManager.getInstance().getAppContext();
        HashMap<String, String> map = new HashMap<>();
        if (!TransceiverManager.getInstance().getControlConfig().getStationAvailable()) {
            LogUtil.e(ConfigConsts.LOG_TAG,"station func has been closed");
        }
        return map;
    }

    private BaseStationManager() { }

    public void register() {
        Context context = TransceiverManager.getInstance().getAppContext();
        // Without a context from TransceiverManager, the station flag is not checked at all.
        if (context == null) {
            LogUtil.e(TAG, "还未进行有效初始化");
            return;
        }
        if (!TransceiverManager.getInstance().getControlConfig().getStationAvailable()) {
            LogUtil.e(TAG, "Station func has been closed");
        }
    }

    public void unregister() {
    }

}
