package com.belmeno.mgpa.report.impl.tdm;

import com.belmeno.mgpa.report.Reporter;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.Reflect;

import java.util.HashMap;

/**
 * Hands events to the TDM data SDK that the game carries (reportEvent(srcId, name, params)), found by
 * the proxy class name given to Reporter.init; without it the event is only logged. Both report
 * kinds go out at once.
 */
public class TDMReport {
    private static final TDMReport instance = new TDMReport();
    /**
     * The TDM source id of the SDK's events.
     */
    private static final int SRC_ID = 0;

    public static TDMReport getInstance() {
        return instance;
    }

    public void reportInstantEvent(String eventName, HashMap<String, String> data) {
        send(eventName, data);
    }

    public void reportNow(String eventName, HashMap<String, String> data) {
        send(eventName, data);
    }

    private void send(String eventName, HashMap<String, String> data) {
        try {
            Object tdm = Reflect.onClass(Reporter.getProxyFullClassName()).call("getInstance").get();
            Reflect.on(tdm).call("reportEvent", SRC_ID, eventName, data);
        } catch (Throwable t) {
            LogUtil.debug("TDM report of %s is not available: %s", eventName, t.getMessage());
        }
    }
}
