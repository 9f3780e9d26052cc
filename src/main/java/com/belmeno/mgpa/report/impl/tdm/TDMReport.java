package com.belmeno.mgpa.report.impl.tdm;

import com.belmeno.mgpa.report.Reporter;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.Reflect;

import java.util.HashMap;

/**
 * Hands events to the TDM data SDK that the game carries, found by the proxy class name given to
 * Reporter.init; without it the event is only logged.
 */
public class TDMReport {
    private static final TDMReport instance = new TDMReport();

    public static TDMReport getInstance() {
        return instance;
    }

    public void reportInstantEvent(String eventName, HashMap<String, String> data) {
        send(eventName, data, true);
    }

    public void reportNow(String eventName, HashMap<String, String> data) {
        send(eventName, data, false);
    }

    private void send(String eventName, HashMap<String, String> data, boolean instant) {
        try {
            Object tdm = Reflect.onClass(Reporter.getProxyFullClassName()).call("getInstance").get();
            Reflect.on(tdm).call("reportEvent", eventName, data, instant);
        } catch (Throwable t) {
            LogUtil.debug("TDM report of %s is not available: %s", eventName, t.getMessage());
        }
    }
}
