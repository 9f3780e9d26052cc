package com.belmeno.mgpa.report.impl.mgpa;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The thread that sends reports.
 */
public class ReporterHandlerThread {
    private static volatile ReporterHandlerThread sDefault;
    private final Handler handler;

    private ReporterHandlerThread() {
        HandlerThread thread = new HandlerThread("MGPA_Reporter");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static ReporterHandlerThread getDefault() {
        if (sDefault == null) {
            synchronized (ReporterHandlerThread.class) {
                if (sDefault == null) {
                    sDefault = new ReporterHandlerThread();
                }
            }
        }
        return sDefault;
    }

    public void runInScheduler(Runnable task) {
        handler.post(task);
    }

    public void runInSchedulerDelay(Runnable task, int delayMs) {
        handler.postDelayed(task, delayMs);
    }
}
