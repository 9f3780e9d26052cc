package com.jalnovel.oversea.httpdns.log;

/**
 * 本地log输出java接口,调试用 jni层的log默认输出到控制台,
 * 对仅有控制台输出的游戏开发者提供一个无需编辑游戏代码就能打印log的方法
 */
public class GCloudLog {
    /*打印日志等级*/
    public static final int LOG_LEVEL_NONE = 5; /*<关闭Log*/
    /**
     * Levels ascend by severity: a lower number is more verbose, and NONE (5) is above every real
     * level.
     */
    public static final int LOG_LEVEL_ERROR = 4;/*<输出Error*/
    public static final int LOG_LEVEL_EVENT = 3;/*<输出Event*/
    public static final int LOG_LEVEL_WARNING = 2;/*<输出warn*/
    public static final int LOG_LEVEL_INFO = 1; /*<输出Info*/
    public static final int LOG_LEVEL_DEBUG = 0;/*<输出所有等级Log*/

    /**
     * 控制台打印Error级别Log
     *
     * @param line Log内容
     */
    public static void f(String line) {
        // Any native failure is swallowed inside JniWrapper, so logging never throws to the
        // caller.
        JniWrapper.logWrite2(LOG_LEVEL_ERROR, line);
    }

    /**
     * 控制台打印Event级别Log
     *
     * @param line Log内容
     */
    public static void e(String line) {
        JniWrapper.logWrite2(LOG_LEVEL_EVENT, line);
    }

    /**
     * 控制台打印Warning级别Log
     *
     * @param line Log内容
     */
    public static void w(String line) {
        JniWrapper.logWrite2(LOG_LEVEL_WARNING, line);
    }

    /**
     * 控制台打印Info级别Log
     *
     * @param line Log内容
     */
    public static void i(String line) {
        JniWrapper.logWrite2(LOG_LEVEL_INFO, line);
    }

    /**
     * 控制台打印Debug级别Log
     *
     * @param line Log内容
     */
    public static void d(String line) {
        JniWrapper.logWrite2(LOG_LEVEL_DEBUG, line);
    }


    /**
     * @param priority Log 等级{@link GCloudLog} LOG_LEVEL_
     * @param tag      标签
     * @param msg      Log正文
     */
    public static void println(int priority, String tag, String msg) {
        // A priority outside 0..4, including LOG_LEVEL_NONE, is dropped without output.
        switch (priority) {
            case LOG_LEVEL_DEBUG:
                d("[" + tag + "]" + msg);
                break;
            case LOG_LEVEL_INFO:
                i("[" + tag + "]" + msg);
                break;
            case LOG_LEVEL_WARNING:
                w("[" + tag + "]" + msg);
                break;
            case LOG_LEVEL_EVENT:
                e("[" + tag + "]" + msg);
                break;
            case LOG_LEVEL_ERROR:
                f("[" + tag + "]" + msg);
                break;
            default:
                break;
        }
    }

    static {
        // Runs on first use of this class, so the native side starts at the most verbose level; a
        // load failure only makes setLogLevel return false.
        JniWrapper.setLogLevel(LOG_LEVEL_DEBUG);
    }

}
