package com.dalvolin.common.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * The MainThreadScheduler class manages the Android Handler instance that is associated with the main (UI) thread.
 * It provides methods to cancel and post tasks to the main thread.
 */
public class MainThreadScheduler implements Scheduler {

    private static final MainThreadScheduler INSTANCE = new MainThreadScheduler();
    private final Handler handler;

    private MainThreadScheduler() {
        // Binding to the main looper means every posted task runs on the UI thread, whichever
        // thread calls post.
        handler = new Handler(Looper.getMainLooper());
    }

    public static Scheduler getInstance() {
        return INSTANCE;
    }

    /**
     * Cancels the specified Runnable
     *
     * @param runnable The Runnable to cancel
     */
    @Override
    public void cancel(Runnable runnable) {
        // This removes only pending callbacks for this exact Runnable instance; a task already
        // running is not stopped.
        handler.removeCallbacks(runnable);
    }

    /**
     * Posts the specified Runnable to the main thread
     *
     * @param runnable The Runnable to post
     * @return True if the Runnable was successfully posted, false otherwise
     */
    @Override
    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }

    /**
     * Posts the specified Runnable to the main thread after the specified delay
     *
     * @param runnable    The Runnable to post
     * @param delayMillis The delay in milliseconds before the Runnable is executed
     * @return True if the Runnable was successfully posted, false otherwise
     */
    @Override
    public boolean postDelayed(Runnable runnable, long delayMillis) {
        // The delay is measured from the time of posting; the task can run later if the main
        // thread is busy.
        return handler.postDelayed(runnable, delayMillis);
    }
}
