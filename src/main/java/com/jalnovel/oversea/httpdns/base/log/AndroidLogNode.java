package com.jalnovel.oversea.httpdns.base.log;

import android.util.Log;

/**
 * 输出到 logcat 的日志节点
 */
public final class AndroidLogNode implements ILogNode {

    @Override
    public void println(int priority, String tag, String msg, Throwable t) {
        if (null != t) {
            msg = msg + '\n' + Log.getStackTraceString(t);
        }
        Log.println(priority, tag, msg);
    }
}
