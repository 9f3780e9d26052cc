/*
 * Holds two executors behind a lazily created singleton: a small elastic pool for general work and
 * a one-thread pool that runs one task at a time. init creates either pool if it is missing or
 * shut down. It must run before the execute methods, which otherwise log an error and return
 * false. Both pools share a handler that only logs rejected work, and each execute method reports
 * acceptance as a boolean.
 */
package com.belmeno.tgpatask.transceivertool.util;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {

    ThreadPoolExecutor cachedThreadPoolExecutor;
    ThreadPoolExecutor singleThreadPoolExecutor;
    /**
     * Rejected runnables are logged and dropped, so the caller of execute sees no exception.
     */
    RejectedExecutionHandler handler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("execute runable ERROR:%s,%s", r.toString(), executor.toString()));
        }
    };
    int cacheMaxPoolSize = 5;
    int cacheKeepAlive = 10;
    int cacheQueueSize = 10;

    public static ThreadPoolManager getInstance(){
        return ThreadPoolManagerInstance.INSTANCE;
    }

    private static class ThreadPoolManagerInstance {
        private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();
    }

    private ThreadPoolManager(){}

    public boolean executeTaskByCachedExecutor(Runnable runnable){
        if (cachedThreadPoolExecutor != null&&!cachedThreadPoolExecutor.isShutdown()&&!cachedThreadPoolExecutor.isTerminating()&&!cachedThreadPoolExecutor.isTerminated()) {
            // Checking the queue and pool size first keeps a saturated pool from reaching the rejection handler.
            if (cachedThreadPoolExecutor.getQueue().size() >=cacheQueueSize&&cachedThreadPoolExecutor.getPoolSize() >=cacheMaxPoolSize) {
                LogUtil.e(ConfigConsts.LOG_TAG, "cachedThreadPoolExecutor queue is full");
                return false;
            }else{
                cachedThreadPoolExecutor.execute(runnable);
                return true;
            }
        }else {
            LogUtil.e(ConfigConsts.LOG_TAG, "cachedThreadPoolExecutor is null or shutdown");
            return false;
        }
    }

    public boolean executeTaskBySingleExecutor(Runnable runnable){
        if (singleThreadPoolExecutor != null&&!singleThreadPoolExecutor.isShutdown()&&!singleThreadPoolExecutor.isTerminating()&&!singleThreadPoolExecutor.isTerminated()) {
            // A second task is refused rather than queued while one is running. getActiveCount is
            // an approximate figure, so a task that is just finishing may still cause a refusal.
            if (singleThreadPoolExecutor.getActiveCount() >=1) {
                LogUtil.e(ConfigConsts.LOG_TAG, "singleThreadPoolExecutor queue is full");
                return false;
            }else{
                singleThreadPoolExecutor.execute(runnable);
                return true;
            }
        }else {
            LogUtil.e(ConfigConsts.LOG_TAG, "singleThreadPoolExecutor is null or shutdown");
            return false;
        }
    }

    public void init() {
        if (cachedThreadPoolExecutor == null||cachedThreadPoolExecutor.isShutdown()) {
            // With no core threads, the first task starts one worker and later tasks wait in the
            // queue. New threads, up to 5, are added only once the 10-slot queue is full, and idle
            // threads end after 10 seconds.
            cachedThreadPoolExecutor = new ThreadPoolExecutor(0, cacheMaxPoolSize,
                    cacheKeepAlive, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(cacheQueueSize),handler);
        }
        if (singleThreadPoolExecutor == null||singleThreadPoolExecutor.isShutdown()) {
            // One permanent thread with a one-slot queue; the slot fills only when a task arrives
            // before the thread has taken up the previous one.
            singleThreadPoolExecutor = new ThreadPoolExecutor(1, 1,
                    0, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<Runnable>(1),handler);
        }

    }
}
