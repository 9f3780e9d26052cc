package com.tencent.hawk.bridge;

/**
 * Entry points into the APM engine's native library. Without the library the calls are logged and
 * dropped, so the Java side still runs.
 */
public class HawkNative {

    static {
        try {
            System.loadLibrary("hawk");
        } catch (Throwable th) {
            HawkLogger.w("load hawk so failed: " + th);
        }
    }

    public static void postBatteryInfo(int type, int status, int capacity, int currentAverage,
                                       int currentNow, int energyCounter, int temperature, int voltage) {
        try {
            nativePostBatteryInfo(type, status, capacity, currentAverage, currentNow, energyCounter,
                    temperature, voltage);
        } catch (Throwable th) {
            HawkLogger.w("postBatteryInfo failed: " + th);
        }
    }

    public static void enableStandaloneReport() {
        try {
            nativeEnableStandaloneReport();
        } catch (Throwable th) {
            HawkLogger.w("enableStandaloneReport failed: " + th);
        }
    }

    private static native void nativePostBatteryInfo(int type, int status, int capacity,
                                                     int currentAverage, int currentNow,
                                                     int energyCounter, int temperature, int voltage);

    private static native void nativeEnableStandaloneReport();
}
