/*
 * Adapts Android-style log calls (an android.util.Log priority, a tag, a message and an optional
 * Throwable) to GCloudLog, which forwards them to the native logger. println hands everything to
 * log, which trims the tag, maps the priority, appends any stack trace and splits long text across
 * several GCloudLog.println calls.
 */
package com.jalnovel.oversea.httpdns.log;

import android.os.Build;
import android.util.Log;

import com.jalnovel.oversea.httpdns.base.log.ILogNode;

/**
 * 默认日志打印器
 *
 */
public final class GCloudLogNode implements ILogNode {
    /**
     * Maximum length of a logical logging line in the Android Logging subsystem.
     */
    private static final int MAX_LOG_LENGTH = 4000;
    /**
     * Maximum length of a logging tag in the Android Logging subsystem prior to API 24.
     */
    private static final int MAX_TAG_LENGTH = 23;

    /**
     * A null tag becomes empty. Only when the API level is below 24 is a tag longer than 23
     * characters cut to its first 23.
     */
    private String getTag(String tag) {
        if (tag == null) {
            tag = "";
        }
        if (MAX_TAG_LENGTH < tag.length() && (MAX_TAG_LENGTH + 1) > Build.VERSION.SDK_INT) {
            return tag.substring(0, MAX_TAG_LENGTH);
        }
        return tag;
    }

    /**
     * Log.VERBOSE and Log.DEBUG both map to LOG_LEVEL_DEBUG. Any other value, such as Log.ASSERT,
     * maps to LOG_LEVEL_NONE, which GCloudLog.println ignores, so those lines are dropped.
     */
    private int getPriority(int log_level) {
        switch (log_level) {
            case Log.VERBOSE:
                return GCloudLog.LOG_LEVEL_DEBUG;
            case Log.DEBUG:
                return GCloudLog.LOG_LEVEL_DEBUG;
            case Log.INFO:
                return GCloudLog.LOG_LEVEL_INFO;
            case Log.WARN:
                return GCloudLog.LOG_LEVEL_WARNING;
            case Log.ERROR:
                return GCloudLog.LOG_LEVEL_ERROR;
            default:
                return GCloudLog.LOG_LEVEL_NONE;

        }
    }

    private void log(int log_level, String tag, final String message, Throwable t) {
        tag = getTag(tag);
        int p = getPriority(log_level);
        String m = message == null ? "" : message;

        if (null != t) {
            m = m + '\n' + Log.getStackTraceString(t);
        }

        if (MAX_LOG_LENGTH >= m.length()) {
            GCloudLog.println(p, tag, m);
            return;
        }

        // Split by line, then ensure each line can fit into Logcat's buffer.
        final int length = m.length();
        // Each pass prints the text up to the next newline in chunks of at most 4000 characters,
        // and the loop's ++i then steps over that newline. A 9000-character text with no newline
        // goes out as 0-4000, 4000-8000 and 8000-9000.
        for (int i = 0; i < length; ++i) {
            int newline = m.indexOf('\n', i);
            newline = newline != -1 ? newline : length;
            do {
                final int end = Math.min(newline, i + MAX_LOG_LENGTH);
                final String part = m.substring(i, end);
                GCloudLog.println(p, tag, part);
                i = end;
            } while (i < newline);
        }
    }


    @Override
    public void println(int log_level, String tag, String msg, Throwable t) {
        log(log_level, tag, msg, t);
    }


}
