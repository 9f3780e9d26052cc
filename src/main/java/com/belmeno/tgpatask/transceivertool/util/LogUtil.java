package com.belmeno.tgpatask.transceivertool.util;

import android.util.Log;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

/**
 * SDK日志. Messages below the level (android.util.Log priorities, INFO by default) are dropped.
 * The debug log mode lowers the level to VERBOSE and, while the debug log file exists, also appends
 * every message to it.
 */
public class LogUtil {
    private static int level = Log.INFO;
    private static String debugLogFile = null;

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    /** Accepts the file as the debug log only if it exists. */
    public static boolean checkDebugLogFile(String path) {
        if (path != null && new File(path).isFile()) {
            debugLogFile = path;
            return true;
        }
        return false;
    }

    public static void closeAllLogMode() {
        level = Log.INFO;
        debugLogFile = null;
    }

    public static void v(String tag, String msg) {
        print(Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        print(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    public static void debug(String format, Object... args) {
        d(ConfigConsts.LOG_TAG, String.format(Locale.ENGLISH, format, args));
    }

    private static void print(int priority, String tag, String msg) {
        if (priority < level) {
            return;
        }
        Log.println(priority, tag, String.valueOf(msg));
        String file = debugLogFile;
        if (file != null && new File(file).isFile()) {
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(String.format(Locale.ENGLISH, "%d %s %s\n", System.currentTimeMillis(), tag, msg));
            } catch (Exception ignored) {
            }
        }
    }
}
