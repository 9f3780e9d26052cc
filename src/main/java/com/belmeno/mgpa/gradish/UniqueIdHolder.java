package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.util.SharedPrefUtil;

/**
 * Keeps the unique id the phone vendor reported, in the SDK's preferences as "VENDOR_UID".
 */
public abstract class UniqueIdHolder {
    static final String KEY_VENDOR_UID = "VENDOR_UID";

    public static void store(String uniqueId) {
        SharedPrefUtil.put(KEY_VENDOR_UID, uniqueId);
    }
}
