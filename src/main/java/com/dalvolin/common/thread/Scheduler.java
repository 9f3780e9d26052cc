package com.dalvolin.common.thread;

/**
 * 在某个线程上执行或延迟执行任务
 */
public interface Scheduler {

    void cancel(Runnable runnable);

    boolean post(Runnable runnable);

    boolean postDelayed(Runnable runnable, long delayMillis);
}
