/*
 * Wraps the native send call so that no failure reaches the caller, not even a Throwable such as a
 * missing native method.
 */
package com.jalnovel.special.gem.utils;

/**
 * JniInfoSender 通过JNI发送信息。
 */
abstract public class JniInfoSender {
    /**
     * 通过JNIHelper发送信息，调用中出现的任何异常都被忽略。
     * @param info 要发送的信息。
     */
    public static void sendInfo(String info) {
        try {
            JNIHelper.SendInfo(info);
        } catch (Throwable ex) {
        }
    }
}
