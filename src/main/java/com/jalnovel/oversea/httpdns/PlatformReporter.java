/*
 * Sends DNS statistics as one text message to a sendMessage method on Platform, found by
 * reflection and cached after the first lookup.
 */
package com.jalnovel.oversea.httpdns;

import com.jalnovel.oversea.httpdns.base.log.DnsLog;
import com.jalnovel.oversea.httpdns.platform.Platform;

import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONObject;

public final class PlatformReporter {

    /**
     * 反射调用Platform的静态类
     */
    private static Class platformClass;

    /**
     * 反射调用发送统计信息的方法
     */
    private static Method sendMessageMethod;

    static {
        // If this block fails, platformClass stays null and every sendReport call returns false
        // without doing anything.
        try {
            // 访问静态字段以确认 Platform 类可用
            int temp = Platform.DEFAULT_VALUE;
            platformClass = Platform.class;
        } catch (Exception e) {
            DnsLog.d("Can not find Platform class");
            platformClass = null;
        }
    }

    private static String buildReportMessage(Map<String, String> params) {
        JSONObject obj = new JSONObject();
        try {
            for (String key : params.keySet()) {
                obj.put(key, params.get(key));
            }
            // Example: params {k=v} give the message OnHttpDnsReport:HDNSGetHostByName,{"k":"v"};
            // if building the JSON throws, an empty string is returned instead.
            return "OnHttpDnsReport:HDNSGetHostByName," + obj.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean sendReport(Map<String, String> params) {
        if (platformClass == null) {
            return false;
        }
        // Any failure in the lookup or the invoke is logged and reported as false; the null target
        // passed to invoke requires sendMessage to be static.
        try {
            String m = buildReportMessage(params);
            if (sendMessageMethod == null) {
                sendMessageMethod = platformClass.getMethod("sendMessage", new Class[]{String.class});
            }
            // sendMessage returns nothing; the report counts as sent once the call returns.
            sendMessageMethod.invoke(null, m);
            return true;
        } catch (Exception e) {
            DnsLog.w(e, "Call Platform.sendMessage() failed");
            return false;
        }
    }
}
