/*
 * Reads battery and power-save state through Android system services, and either returns it or
 * passes it on. The services are looked up lazily and cached in static fields that all methods
 * share, so the first call that has a usable context fills the cache for the others. Capacity and
 * charging type fall back to 0 or the Unknown ordinal on older API levels, when no service is
 * available, or on an exception. Power-save detection adds vendor-specific settings checks, while
 * reporting sends raw readings to the native layer and logs them.
 */
package app.battery;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.tencent.hawk.bridge.Constant;
import com.tencent.hawk.bridge.HawkLogger;
import com.tencent.hawk.bridge.HawkNative;

import device.DeviceInfo;

public abstract class BatteryInfo {

    /**
     * Cached BatteryManager shared by getCapacity, getChargingType and reportBatteryInfo; it stays
     * null until a call on API 21 or later supplies a context whose lookup succeeds.
     */
    private static BatteryManager batteryManager;
    /**
     * Cached PowerManager, filled by the first isPowerSaveMode call whose lookup succeeds.
     */
    private static PowerManager powerManager;

    /**
     * Returns the battery level from BATTERY_PROPERTY_CAPACITY as a percentage. It returns 0 below
     * API 21, when no manager can be obtained, or on an exception, so a result of 0 cannot be told
     * apart from an empty battery.
     */
    public static int getCapacity(Context context) {
        try {
            if (Build.VERSION_CODES.LOLLIPOP <= DeviceInfo.SDK_INT) {
                // A null context is tolerated here: the cache stays empty and the method returns 0
                // instead of throwing.
                if (batteryManager == null) {
                    if (context != null) {
                        batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                    }
                }
                if (batteryManager == null) {
                    return 0;
                } else {
                    return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                }
            }
        } catch (Exception e) {
            HawkLogger.e("BatteryInfo Exception ocurred");
        }

        return 0;
    }


    /**
     * Maps the battery status to a BatteryChargingType ordinal; BATTERY_PROPERTY_STATUS needs API
     * 26, so older devices fall through to Unknown.
     */
    public static int getChargingType(Context context) {
        try {
            if (Build.VERSION_CODES.O <= DeviceInfo.SDK_INT) {
                if (batteryManager == null) {
                    if (context != null) {
                        batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                    }
                }

                if (batteryManager == null) {
                    return Constant.BatteryChargingType.Unknown.ordinal();
                } else {
                    int status = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
                    Constant.BatteryChargingType type;

                    // Any status other than discharging or not-charging counts as Plugged,
                    // including charging, full and unknown; for example, BATTERY_STATUS_FULL
                    // yields Plugged.
                    if (status == BatteryManager.BATTERY_STATUS_DISCHARGING ||
                            status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                        type = Constant.BatteryChargingType.Discharging;
                    } else {
                        type = Constant.BatteryChargingType.Plugged;
                    }

                    return type.ordinal();
                }
            }
        } catch (Exception e) {
            HawkLogger.e("BatteryInfo Exception ocurred");
        }

        // Reached below API 26 or after an exception, and returns Unknown in both cases.
        return Constant.BatteryChargingType.Unknown.ordinal();
    }

    /**
     * Returns true if the system power-save flag is set. If it is not, a vendor setting for
     * Huawei/Honor or Xiaomi is compared with a fixed value; the manufacturer is matched
     * case-insensitively.
     */
    public static boolean isPowerSaveMode(Context context, String manufacturer) {
        boolean enablePowerSaveMode = false;
        try {
            // Short-circuit: the service is looked up only when the cache is empty, and the
            // assignment inside the condition fills the cache.
            if (powerManager != null || (powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE)) != null) {
                enablePowerSaveMode = powerManager.isPowerSaveMode();
                if (!enablePowerSaveMode) {
                    // Vendor-specific power saving settings
                    if (manufacturer.equalsIgnoreCase("Huawei") || manufacturer.equalsIgnoreCase("Honor")) {
                        // Settings.System.getInt without a default throws SettingNotFoundException
                        // when the key is absent; that is caught below and leaves the result
                        // false.
                        int status = Settings.System.getInt(context.getContentResolver(), "SmartModeStatus");
                        if (status == 4) {
                            enablePowerSaveMode = true;
                        }
                    } else if (manufacturer.equalsIgnoreCase("Xiaomi")) {
                        int status = Settings.System.getInt(context.getContentResolver(), "POWER_SAVE_MODE_OPEN");
                        if (status == 1) {
                            enablePowerSaveMode = true;
                        }
                    }
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            // Only missing settings are caught here; other exceptions reach the caller.
            HawkLogger.d(e.getMessage());
        }
        HawkLogger.d("Battery Mode : " + enablePowerSaveMode);
        return enablePowerSaveMode;
    }

    /**
     * Sends a manual battery snapshot to the native layer. It does nothing for a null context or
     * below API 21, and any exception while reading or posting is logged and swallowed.
     */
    public static void reportBatteryInfo(Context context) {
        if (context != null) {
            try {
                if (Build.VERSION_CODES.LOLLIPOP <= DeviceInfo.SDK_INT) {
                    if (batteryManager == null) {
                        batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                    }
                    int capacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                    int currentAverage = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
                    int currentNow = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
                    // Status stays 0 below API 26, where the status property cannot be read.
                    int status = 0;

                    if (Build.VERSION_CODES.O <= DeviceInfo.SDK_INT) {
                        status = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
                    }

                    // Energy counter, temperature and voltage are not read and are always sent as
                    // 0.
                    int energyCounter = 0,
                            temperature = 0,
                            voltage = 0;
                    // The type comes first, followed by the readings in this fixed order.
                    HawkNative.postBatteryInfo(Constant.BATTREY_INFO_TYPE_MANUAL,
                            status, capacity,
                            currentAverage, currentNow,
                            energyCounter,
                            temperature, voltage);
                    // The log shows only the four values that were actually read, leaving out the
                    // three zero fields.
                    HawkLogger.d(String.format("battery info : %d %d %d %d",
                            status, capacity, currentAverage, currentNow).toString());
                }
            } catch (Exception e) {
                HawkLogger.e("BatteryInfo Exception ocurred");
            }
        }
    }
}
