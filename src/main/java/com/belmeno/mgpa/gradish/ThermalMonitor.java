/*
 * Watches the Android system thermal status on API level 30 and above, when the thermal switch in
 * ConfigManager2 is on, and maps each status to a coarse level of 0, 1 or 2. Level changes are
 * sent both as a vendor callback to the game and as a vendor report through BeaconReporter, while
 * lastThermalState, shared by all listeners, suppresses repeats.
 */
package com.belmeno.mgpa.gradish;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.belmeno.mgpa.toolkit.constant.CallbackKey;
import com.belmeno.mgpa.toolkit.constant.ReportKey;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.vendor.VendorKey;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 设备温度状态监控
 */
public abstract class ThermalMonitor {
    /**
     * -1 means no level has been reported yet.
     */
    private static int lastThermalState = -1;

    private static void reportThermalState(int realState, int level) {
        if (lastThermalState == level) {
            LogUtil.debug("thermal state is same to last.");
            return;
        }

        // An initial level 0 is not reported and lastThermalState stays -1; e.g. statuses 0, 2, 3,
        // 4 report level 1 then level 2 only.
        if (lastThermalState == -1 && level == 0) {
            LogUtil.debug("thermal state first state is 0, no need to report!");
            return;
        }

        // Recorded before the messages are built, so a failure below still counts this level as
        // sent.
        lastThermalState = level;

        try {
            JSONObject data = new JSONObject();
            // The callback carries the high-temperature signal, the coarse level and the raw
            // status; the report map below carries the level under the signal key and the raw
            // status as vendor level.
            data.put(VendorKey.FREQUENCY_SIGNAL.getKeyStr(), String.valueOf(VendorKey.FREQUENCY_SIGNAL_HIGH_TEMP));
            data.put(VendorKey.FREQUENCY_LEVEL.getKeyStr(), String.valueOf(level));
            data.put(VendorKey.TEMPERATURE_LEVEL.getKeyStr(), String.valueOf(realState));
            //回调给游戏数据
            CallbackEvent callbackEvent = new CallbackEvent(CallbackKey.VENDOR, data.toString());
            CallbackDispatcher.getInstance().dispatch(callbackEvent);

            //上报
            HashMap<String, String> map = new HashMap<>();
            map.put(VendorKey.FREQUENCY_SIGNAL.getKeyStr(), String.valueOf(level));
            map.put(ReportKey.VENDOR_LEVEL.getKey(), String.valueOf(realState));
            BeaconReporter.reportVendorData(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startThermalMonitor() {
        if (ConfigManager2.getInstance().switchConfig.thermalMonitorOpen) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                PowerManager powerManager = (PowerManager) AppUtil.getAppContext().getSystemService(Context.POWER_SERVICE);

                if (powerManager != null) {
                    PowerManager.OnThermalStatusChangedListener listener = new PowerManager.OnThermalStatusChangedListener() {
                        @Override
                        public void onThermalStatusChanged(int status) {
                            LogUtil.debug("system thermal status changed to: " + status);
                            //上报系统温度等级
                            if (status >= 3) {
                                reportThermalState(status, 2);
                            } else if (status >= 1) {
                                reportThermalState(status, 1);
                            } else {
                                reportThermalState(status, 0);
                            }
                        }
                    };

                    powerManager.addThermalStatusListener(listener);
                }
            }
        } else {
            LogUtil.debug("thermal state monitor func is not open.");
        }
    }
}
