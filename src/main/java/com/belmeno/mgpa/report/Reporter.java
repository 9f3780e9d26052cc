/*
 * Static entry point that sends events either to the MGPA reporter or to the TDM reporter. init
 * passes the URL to MGPAReporter and sets the flags. setReportEventConfig provides the config: its
 * allowed-key list controls sampling, and its key-to-engine map picks the channel for each event.
 * report looks up the channel for each event, while reportSync lets the caller choose the channel
 * by number.
 */
package com.belmeno.mgpa.report;

import com.belmeno.mgpa.report.entity.BeaconEvent;
import com.belmeno.mgpa.report.entity.EventReportConfig;
import com.belmeno.mgpa.report.impl.mgpa.MGPAReporter;
import com.belmeno.mgpa.report.impl.tdm.TDMReport;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.util.HashMap;

public class Reporter {
    public static final String TAG = "[MGPA_Reporter]";
    private static String sProxyFullClassName = "";
    private static volatile boolean hadInit;
    private static boolean sIsInternational;
    /**
     * setReportEventConfig replaces this whole object; volatile lets report threads read the
     * latest reference without a lock.
     */
    private static volatile EventReportConfig sEventReportConfig;
    public static final int REPORT_TYPE_MGPA = 1;
    public static final String TYPE_MGPA = "1";
    public static final int REPORT_TYPE_TDM = 2;
    public static final String TYPE_TDM = "2";


    public static String getProxyFullClassName() {
        return sProxyFullClassName;
    }

    public static boolean hadInit() {
        return hadInit;
    }

    public static synchronized void init(String outSideUrl, boolean isInternational, String proxyFullClassName) {
        // An empty URL is only logged; init still goes on and passes the URL to MGPAReporter.
        if (StringUtil.isEmpty(outSideUrl)) {
            LogUtil.e(TAG, "[init]: url is null.");
        }
        sIsInternational = isInternational;
        sProxyFullClassName = proxyFullClassName;
        MGPAReporter.init(outSideUrl);
        Reporter.hadInit = true;
        LogUtil.d(TAG, "[Reporter|init]: Reporter module init finish.");
    }

    public static boolean isInternational() {
        return Reporter.sIsInternational;
    }

    public static void report(BeaconEvent event, HashMap<String, String> dataMap) {
        if(event == null) {
            LogUtil.e(TAG, "[report]: event is null!");
            return;
        }
        report(event.getValue(), dataMap);
    }

    /**
     * 即时上报
     */
    public static boolean reportSync(BeaconEvent event, HashMap<String, String> dataMap, int reportType) {
        // Here the caller picks the channel and no allow-list check runs. For example, reportType
        // 2 goes to TDM and returns true, and any other number returns false.
        if (reportType == Reporter.REPORT_TYPE_MGPA) {
            return MGPAReporter.reportSync(event.getValue(), dataMap);
        }
        if (reportType == Reporter.REPORT_TYPE_TDM) {
            TDMReport.getInstance().reportInstantEvent(event.getValue(), dataMap);
            return true;
        }
        return false;
    }

    public static synchronized void setReportEventConfig(EventReportConfig reporterConfig) {
        // A null config is logged but still stored, so every later call to report(String, ...) is
        // refused.
        if (reporterConfig == null) {
            LogUtil.e(TAG, "[init]: EventReportConfig is null.");
        }
        sEventReportConfig = reporterConfig;
    }

    /**
     * Returns true to block an event. If the config or its allowed-key list is missing, every
     * event is blocked. With sampling off, every event passes. With sampling on, only listed keys
     * pass. If an exception is thrown, the event goes through.
     */
    private static boolean disAllowedReport(String eventName) {
        try {
            if (sEventReportConfig == null || sEventReportConfig.getAllowedReportKeys() == null) {
                LogUtil.e(TAG, "[disAllowedReport]: EventReport Config is null.");
                return true;
            }
            if (!sEventReportConfig.isSamplingEventReport()) {
                return false;
            }
            //采样上报
            return !sEventReportConfig.getAllowedReportKeys().contains(eventName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void report(String eventName, HashMap<String, String> dataMap) {
        try {
            if (disAllowedReport(eventName)) {
                LogUtil.debug("[report]: eventName: [%s] is disallowed to be reported.", eventName);
                return;
            }
            // This value stays empty if there is no map, or becomes null if the key is absent.
            // Both cases reach the ignore branch. An entry mapping an event to "2" sends it
            // through TDMReport.reportNow.
            String reportChannel = "";
            if (sEventReportConfig != null && sEventReportConfig.getKey2Engine() != null) {
                reportChannel = sEventReportConfig.getKey2Engine().get(eventName);
            }

            if (Reporter.TYPE_MGPA.equals(reportChannel)) {
                MGPAReporter.report(eventName, dataMap);
            } else if (Reporter.TYPE_TDM.equals(reportChannel)) {
                TDMReport.getInstance().reportNow(eventName, dataMap);
            } else {
                LogUtil.debug("[report]: eventName: %s is not config report channel, ignore.", eventName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
