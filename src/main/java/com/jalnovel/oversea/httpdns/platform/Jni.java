package com.jalnovel.oversea.httpdns.platform;

/**
 * Native entry points; calls fail with a linkage error if the native library is not loaded.
 */
public final class Jni {
    /**
     * C++ 层的发送消息的 Jni 方法签名函数
     *
     * @param msg    待发送消息
     * @return 发送消息的返回值
     */
    public static native int sendToEngine(String msg);

    /**
     * C++ 提供的消息通知接口，Java 层通过该接口将处理好的消息 Notify 回 C++ 层
     *
     * @param ptr      {@link Platform#sObserverMsgBridgePtr}
     * @param response 待 Notify 的消息内容
     */
    public static native void notify(long ptr, final String response);
}
