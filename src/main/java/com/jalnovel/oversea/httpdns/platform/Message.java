/*
 * Describes one call into the engine: the name of the target method, its single String argument,
 * and whether it must run on the engine's own thread.
 */
package com.jalnovel.oversea.httpdns.platform;

import android.text.TextUtils;

public final class Message {
    /**
     * 调用目标函数方法名
     */
    public final String methodName;
    /**
     * 调用目标函数参数
     */
    public final String content;
    /**
     * 指定 true 时，在引擎指定的线程上调用 (Cocos 下为 runOnGLThread)
     */
    public final boolean runOnPlatformSpecificThread;

    public Message(String methodName, String content) {
        this(methodName, content, false);
    }

    public Message(String methodName, String content, boolean runOnPlatformSpecificThread) {
        // TextUtils.isEmpty is true for both null and "", so a built Message never has a null or
        // empty methodName or content. The two-argument constructor sets the thread flag to false.
        if (TextUtils.isEmpty(methodName)) {
            throw new IllegalArgumentException("methodName can not be empty");
        }
        if (TextUtils.isEmpty(content)) {
            throw new IllegalArgumentException("content can not be empty");
        }

        this.methodName = methodName;
        this.content = content;
        this.runOnPlatformSpecificThread = runOnPlatformSpecificThread;
    }
}
