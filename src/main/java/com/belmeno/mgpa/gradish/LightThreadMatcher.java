/*
 * Finds threads of the current process whose names match a regular expression from DataRecorder
 * and stores each matching thread id with CallbackDispatcher under the LIGHT_THREAD_TID key. A
 * lazily created singleton owns one ProcessThreadObserver. The observer polls at the configured
 * threadQueryInterval and passes a map of thread id to thread name to onThreadsUpdated. stop()
 * halts polling and clears the singleton.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.constant.KogKey;
import com.belmeno.mgpa.toolkit.model.DataRecorder;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LightThreadMatcher {

    private static final String logTag = SdkConstants.NAME;
    private Pattern threadNamePattern;

    private volatile static LightThreadMatcher instance = null;

    private LightThreadMatcher() {
        // With no rules, neither the pattern nor the observer is created, so the instance does
        // nothing and stop() skips the observer.
        if (DataRecorder.getThreadMatchRules() != null) {
            // 匹配规则
            threadNamePattern = Pattern.compile(DataRecorder.getThreadMatchRules());
            // 监听本进程下的线程
            threadObserver = new ProcessThreadObserver(android.os.Process.myPid(), ConfigManager2.getInstance().localConfig.threadQueryInterval) {
                @Override
                public void onThreadsUpdated(Map activeProThreadInfo) {
                    // 遍历进程下的线程，匹配目标游戏线程
                    for (Map.Entry entry : (Set<Map.Entry>) activeProThreadInfo.entrySet()) {
                        String threadName = (String) entry.getValue();
                        Matcher matcher = threadNamePattern.matcher(threadName);
                        // 匹配到关键线程，缓存进程下的tid
                        if (matcher.find()) {
                            CallbackDispatcher.getInstance().putValue(KogKey.LIGHT_THREAD_TID.getKey(), String.valueOf(entry.getKey()));
                        }
                    }
                }
            };
        }
    }

    private ProcessThreadObserver threadObserver;

    /**
     * 停止线程查询
     */
    public void stop() {
        if (threadObserver != null) {
            threadObserver.stop();
        }
        // The next getInstance builds a matcher with the rules in force then.
        synchronized (LightThreadMatcher.class) {
            // The field is cleared only if it still refers to this object, so stopping an older
            // instance cannot discard a newer one.
            if (instance == this) {
                instance = null;
            }
        }
    }

    public static LightThreadMatcher getInstance() {
        // Double-checked locking on the volatile field: the outer check keeps the common path
        // lock-free, and the inner check stops two threads from both constructing an instance.
        if (instance == null) {
            synchronized (LightThreadMatcher.class) {
                if (instance == null) {
                    instance = new LightThreadMatcher();
                }
            }
        }
        return instance;
    }

}
