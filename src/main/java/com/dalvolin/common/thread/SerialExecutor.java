package com.dalvolin.common.thread;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * This class implements an Executor interface which executes tasks one at a time in the order they are submitted.
 */
public class SerialExecutor implements Executor {

    /**
     * Queue to hold pending tasks.
     */
    private final ArrayDeque<Runnable> pendingTasks = new ArrayDeque<>();

    /**
     * Currently executing task.
     */
    private Runnable activeTask;

    /**
     * Executes the given command at some time in the future, in a serial order.
     */
    @Override
    public void execute(final Runnable task) {
        synchronized (this) {
            // The task is wrapped so the next one is scheduled even when it throws, which keeps
            // the queue moving.
            pendingTasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // A null active task means nothing is running, so this submission must start the chain
            // itself.
            if (activeTask == null) {
                scheduleNext();
            }
        }
    }

    /**
     * Polls the queue and executes the next task.
     */
    private void scheduleNext() {
        synchronized (this) {
            // Polling inside the lock clears the active task when the queue is empty, so a later
            // execute restarts the chain.
            activeTask = pendingTasks.poll();
            if (activeTask != null) {
                ThreadPool.getExecutor().execute(activeTask);
            }
        }
    }
}
