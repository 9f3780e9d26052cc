package com.jalnovel.oversea.httpdns.base.log;

import android.util.Log;

import com.jalnovel.oversea.httpdns.LogNodeRegistry;

import java.util.Locale;

/**
 * HttpDns 日志入口: 按等级过滤, 格式化后交给 LogNodeRegistry 中的全部节点
 */
public final class DnsLog {

    private static final String TAG = "HttpDns";

    /**
     * Lines below this priority are dropped; init lowers it to Log.DEBUG when logging is enabled.
     */
    private static volatile int sLogLevel = Log.INFO;

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    public static void addLogNode(ILogNode node) {
        LogNodeRegistry.addLogNode(node);
    }

    public static int getLogNodeListSize() {
        return LogNodeRegistry.getLogNodeCount();
    }

    public static void d(String format, Object... args) {
        print(Log.DEBUG, null, format, args);
    }

    public static void i(String format, Object... args) {
        print(Log.INFO, null, format, args);
    }

    public static void w(String format, Object... args) {
        print(Log.WARN, null, format, args);
    }

    public static void w(Throwable t, String format, Object... args) {
        print(Log.WARN, t, format, args);
    }

    public static void e(String format, Object... args) {
        print(Log.ERROR, null, format, args);
    }

    public static void e(Throwable t, String format, Object... args) {
        print(Log.ERROR, t, format, args);
    }

    private static void print(int priority, Throwable t, String format, Object... args) {
        if (priority < sLogLevel) {
            return;
        }
        // A line without arguments is printed as is, so a '%' in it needs no escaping.
        String msg = (args == null || args.length == 0) ? format : String.format(Locale.US, format, args);
        LogNodeRegistry.printToNodes(priority, TAG, msg, t);
    }
}
