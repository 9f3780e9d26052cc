package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists the threads of a process (/proc/<pid>/task/<tid>/comm) every interval and hands the tid to
 * name map to onThreadsUpdated, until stop.
 */
public abstract class ProcessThreadObserver {
    private final Timer timer = new Timer(TgpaServiceNames.subHandlerName, true);

    public ProcessThreadObserver(final int pid, long intervalMs) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    onThreadsUpdated(readThreads(pid));
                } catch (Throwable t) {
                    LogUtil.error("query threads failed.", t);
                }
            }
        }, 0, intervalMs);
    }

    public abstract void onThreadsUpdated(Map threads);

    public void stop() {
        timer.cancel();
    }

    private static Map<Integer, String> readThreads(int pid) {
        Map<Integer, String> threads = new HashMap<>();
        File[] tasks = new File("/proc/" + pid + "/task").listFiles();
        if (tasks == null) {
            return threads;
        }
        for (File task : tasks) {
            try {
                String name = FileUtil.readFirstLineFromFile(task.getPath() + "/comm");
                if (name != null) {
                    threads.put(Integer.parseInt(task.getName()), name);
                }
            } catch (Exception e) {
                // the thread ended meanwhile
            }
        }
        return threads;
    }
}
