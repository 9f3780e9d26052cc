package com.alletia.common.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log: every line goes to logcat and, once {@link #enableFileAppender} has run, is also
 * appended to {@code <logDir>/<prefix>_yyyyMMdd.log}. Lines below the set level are dropped.
 */
public final class TLog {
    private static volatile Level level = Level.VERBOSE;
    private static File logDir;
    private static String prefix;
    private static boolean console = true;

    private TLog() {
    }

    public static void setLevel(Level l) {
        level = l;
    }

    public static synchronized void enableFileAppender(Context context, boolean isConsoleLog, String path, String namePrefix) {
        logDir = new File(path);
        prefix = namePrefix;
        console = isConsoleLog;
    }

    public static void v(String tag, String msg) {
        write(Level.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        write(Level.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        write(Level.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        write(Level.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable t) {
        write(Level.WARN, tag, msg, t);
    }

    public static void e(String tag, String msg) {
        write(Level.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        write(Level.ERROR, tag, msg, t);
    }

    private static void write(Level l, String tag, String msg, Throwable t) {
        if (l.ordinal() < level.ordinal()) return;
        String text = t == null ? msg : msg + '\n' + Log.getStackTraceString(t);
        if (console || logDir == null) {
            Log.println(Log.VERBOSE + l.ordinal(), tag, text);
        }
        if (logDir != null) append(l, tag, text);
    }

    private static synchronized void append(Level l, String tag, String text) {
        Date now = new Date();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(logDir, prefix + "_" + day + ".log"), true))) {
            out.println(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + ' ' + l.name().charAt(0) + '/' + tag + ": " + text);
        } catch (IOException e) {
            Log.e("TLog", "append failed", e);
        }
    }
}
