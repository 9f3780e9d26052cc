/*
 * Executor extension that can run a task right away or after a delay in milliseconds, alongside
 * the plain execute method.
 */
package com.jalnovel.oversea.httpdns;

import java.util.concurrent.Executor;

public interface DelayedExecutor extends Executor {

    /**
     * 执行 runnable 指定下一任务。
     *
     * @param runnable 指定任务。
     */
    void post(Runnable runnable);

    /**
     * 执行 runnable 指定的任务，支持延迟。
     *
     * @param runnable 指定任务。
     * @param delayMillis 延迟时间。
     */
    void postDelayed(Runnable runnable, long delayMillis);
}
