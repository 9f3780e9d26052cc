// Stand-in for the CrashSight crash reporter's CrashReport (a vendor SDK, not served here), which
// device.CrashSightBridge reaches by reflection. It has no backend: the device id is made once per
// process and the ids it is given are only kept.
package com.uqm.crashsight.crashreport;

import java.util.UUID;

public class CrashReport {
    private static final String backendDeviceId = UUID.randomUUID().toString();
    static String traceUUID;
    static String sessionUUID;
    static String matchUUID;

    public static String getBackendDeviceId() {
        return backendDeviceId;
    }

    public static void setTraceUUID(String uuid) {
        traceUUID = uuid;
    }

    public static void setSessionUUID(String uuid) {
        sessionUUID = uuid;
    }

    public static void setMatchUUID(String uuid) {
        matchUUID = uuid;
    }
}
