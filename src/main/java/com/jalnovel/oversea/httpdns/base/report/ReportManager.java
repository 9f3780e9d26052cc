package com.jalnovel.oversea.httpdns.base.report;

import com.jalnovel.oversea.httpdns.base.jni.Jni;
import com.jalnovel.oversea.httpdns.base.log.DnsLog;

import org.json.JSONObject;

import java.util.Map;

/**
 * 统计上报: 事件参数转为 JSON 后交给 native 上报模块
 */
public final class ReportManager {

    public static void report(int srcId, int type, String eventName, Map<String, String> params) {
        try {
            Jni.report(srcId, type, eventName, new JSONObject(params).toString());
        } catch (Throwable th) {
            DnsLog.w("Report %s failed, exception:%s", eventName, th);
        }
    }
}
