package com.jalnovel.oversea.httpdns.log;

/**
 * Cpp 日志打印 Jni 接口包装类
 */
public final class JniWrapper {

    /**
     * 输出Log
     *
     * @param log_level log等级
     * @param msg       日志内容
     */
    public static boolean logWrite2(int log_level, String msg) {
        // Catches Throwable so a missing native library (UnsatisfiedLinkError) yields false
        // instead of crashing.
        try {
            Jni.logWrite2(log_level, msg);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 设置日志等级
     *
     * @param level {@link GCloudLog}中的LOG_LEVEL_XXXX
     * @return 设置是否成功
     */
    public static boolean setLogLevel(int level) {
        try {
            Jni.setLogLevel(level);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

}
