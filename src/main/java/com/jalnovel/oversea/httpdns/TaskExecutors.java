/*
 * Provides two shared executors. mainExecutor runs tasks one at a time on a HandlerThread, can
 * delay them, and uses post to cancel a task earlier given to postDelayed. workExecutor runs tasks
 * on a cached thread pool and ignores post and postDelayed. Both wrap every task they run so that
 * an Exception thrown by it is logged instead of reaching the thread.
 */
package com.jalnovel.oversea.httpdns;

import android.os.Handler;
import android.os.HandlerThread;

import com.jalnovel.oversea.httpdns.base.log.DnsLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 任务执行器的封装, 主要是对外隐藏了Main线程的Looper Handler Worker线程池,
 * 这个Worker线程池是 {@link Executors#newCachedThreadPool()}
 */
public final class TaskExecutors {
    public static final DelayedExecutor mainExecutor;
    public static final DelayedExecutor workExecutor;

    static {
        mainExecutor = new MainExecutor();
        workExecutor = new WorkExecutor();
    }

    /**
     * A null task becomes a no-op; only Exception is caught, so an Error still propagates.
     */
    private static Runnable wrapSafely(final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    if (task != null) {
                        task.run();
                    }
                } catch (Exception e) {
                    DnsLog.w(e, "Run task in executor failed");
                }
            }
        };
    }

    /**
     * 负责后台工作的线程池 (工作线程, 在后台并且不阻塞主线程)
     */
    private static class WorkExecutor implements DelayedExecutor {

        private Executor pool;

        WorkExecutor() {
            pool = Executors.newCachedThreadPool(new ThreadFactory() {
                private AtomicInteger threadCount = new AtomicInteger(0);

                @Override
                public Thread newThread(Runnable r) {
                    // Threads are numbered httpdns-work-0, httpdns-work-1 and so on, and made
                    // non-daemon even if the creating thread is a daemon.
                    Thread t = new Thread(r, "httpdns-work-" + threadCount.getAndIncrement());
                    if (t.isDaemon()) {
                        t.setDaemon(false);
                    }
                    return t;
                }
            });
        }

        @Override
        public void postDelayed(Runnable task, long delayMillis) {
            // do nothing
        }

        @Override
        public void post(Runnable task) {
            // do nothing
        }

        @Override
        public void execute(Runnable task) {
            if (task != null) {
                pool.execute(TaskExecutors.wrapSafely(task));
            }
        }
    }

    /**
     * 在单独的 HandlerThread 上串行执行任务, 支持延时执行和取消延时任务
     */
    private static class MainExecutor implements DelayedExecutor {

        /**
         * Maps each task given to postDelayed to the wrapper actually queued on the handler, since
         * removeCallbacks only matches the wrapper object.
         */
        private Map<Runnable, Runnable> pendingTasks;
        private Handler handler;

        MainExecutor() {
            pendingTasks = new ConcurrentHashMap<Runnable, Runnable>();
            HandlerThread t = new HandlerThread("httpdns-main");
            t.start();
            handler = new Handler(t.getLooper());
        }

        @Override
        public void postDelayed(Runnable task, long delayMillis) {
            // Null tasks and negative delays are dropped silently.
            if (task != null && 0 <= delayMillis) {
                Runnable wrapped = TaskExecutors.wrapSafely(task);
                pendingTasks.put(task, wrapped);
                handler.postDelayed(wrapped, delayMillis);
            }
        }

        @Override
        public void execute(Runnable task) {
            if (task != null) {
                handler.post(TaskExecutors.wrapSafely(task));
            }
        }

        /**
         * 取消之前通过 postDelayed 提交的任务
         */
        @Override
        public void post(Runnable task) {
            if (task != null) {
                // A task never given to postDelayed has no wrapper here, so the call does nothing;
                // tasks sent through execute cannot be cancelled this way.
                task = pendingTasks.get(task);
                if (task != null) {
                    handler.removeCallbacks(task);
                }
            }
        }
    }
}
