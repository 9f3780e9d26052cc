package com.tencent.hawk.cloudctrol;

import com.tencent.hawk.bridge.HawkLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Cloud-control switches: integer values by key, as read from the CC file.
 */
public class CCInfo {
    private static final Map<String, Integer> sValues = new HashMap<>();

    /** Forgets every value. */
    public static synchronized void b() {
        sValues.clear();
    }

    /** Stores one value; only integer entries (type 1) are kept. */
    public static synchronized void e(String key, int value, int type) {
        if (type == 1) {
            sValues.put(key, value);
        }
    }

    /** Fills the defaults of switches the CC file did not give: APM on, no quality-control gray. */
    public static synchronized void d() {
        if (!sValues.containsKey("APM_MODULE")) {
            sValues.put("APM_MODULE", 1);
        }
        if (!sValues.containsKey("APM_QCC")) {
            sValues.put("APM_QCC", 1);
        }
        HawkLogger.d("cc: " + sValues);
    }

    /** The value of a key, 0 when absent. */
    public static synchronized int a(String key) {
        Integer value = sValues.get(key);
        return value == null ? 0 : value;
    }

    /** Whether a switch is on. */
    public static boolean c(String key) {
        return a(key) > 0;
    }
}
