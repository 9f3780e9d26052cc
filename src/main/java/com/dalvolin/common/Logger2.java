package com.dalvolin.common;

import android.util.Log;

/**
 * 日志输出
 */
public class Logger2 {

    public static boolean isLoggable(String tag) {
        return Log.isLoggable(tag, Log.DEBUG);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void println(String tag, String msg) {
        Log.println(Log.INFO, tag, msg);
    }
}
