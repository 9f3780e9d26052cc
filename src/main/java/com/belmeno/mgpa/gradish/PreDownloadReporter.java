package com.belmeno.mgpa.gradish;

import java.util.HashMap;

public class PreDownloadReporter {
    /**
     * Reports whether the phone's store supports large-package pre-download and whether its switch
     * is on; reason holds the error code when the query failed.
     */
    public static void reportSupport(boolean support, boolean state, String reason) {
        HashMap<String, String> data = new HashMap<>();
        data.put("action", "1");
        data.put("support", support ? "1" : "0");
        data.put("state", state ? "1" : "0");
        data.put("reason", reason);
        BeaconReporter.report(data);
    }
}
