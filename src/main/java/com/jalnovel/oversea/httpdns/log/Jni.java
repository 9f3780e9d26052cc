package com.jalnovel.oversea.httpdns.log;

/**
 * Cpp 日志打印 Jni 接口
 *
 */
public final class Jni {

    /**
     * 设置日志等级
     *
     * @param level {@link GCloudLog}中的LOG_LEVEL_XXXX
     */
    public static native void setLogLevel(int level);

    /**
     * 输出Log
     *
     * @param log_level log等级
     * @param msg       日志内容
     */
    public static native void logWrite2(int log_level, String msg);

}
