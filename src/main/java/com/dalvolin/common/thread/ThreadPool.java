package com.dalvolin.common.thread;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * This class implements a thread pool.
 */
public class ThreadPool {

    private static Executor executor;

    /**
     * Static method to obtain the thread pool executor.
     */
    public synchronized static Executor getExecutor() {
        // The pool is created lazily under the class lock, so concurrent first calls share one
        // executor.
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    /**
     * Static method to execute a runnable command using the thread pool executor.
     */
    public static void execute(Runnable command) {
        // Runs the command directly on the shared pool, with no ordering between commands.
        getExecutor().execute(command);
    }
}
