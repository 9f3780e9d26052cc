package com.jalnovel.oversea.httpdns.platform;

public class JniWrapper {
    /**
     * 调用 Jni 方法给 C++ Notify 信息
     *
     * @param ptr      {@link Platform#sObserverMsgBridgePtr}
     * @param response 待 Notify 的消息内容
     */
    public static void notify(long ptr, String response) {
        // Native failures are swallowed, so a notify may be lost without any sign to the caller.
        try {
            Jni.notify(ptr, response);
        } catch (Throwable e) {
        }
    }

    public static int sendToEngine(String msg) {
        try {
            return Jni.sendToEngine(msg);
        } catch (Throwable e) {
            // -4 signals that the native call itself threw, as distinct from values returned by
            // native code.
            return -4;
        }
    }
}
