/*
 * Records connectivity changes as timestamped text entries and lets callers read back the entries
 * within a time window. register installs a receiver for the connectivity broadcast; each
 * broadcast queues a task on the single executor, which refreshes TransceiverManager's network
 * info and appends the old and new access type to eventList. getNetworkChangeInfo reads that list
 * under the same lock, and unregister removes the receiver. register and unregister do nothing
 * unless the net-change feature is enabled and the app context is set.
 */
package com.belmeno.tgpatask.transceivertool.util;

import static com.belmeno.tgpatask.transceivertool.constant.ConfigConsts.LOG_TAG;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Pair;

import com.belmeno.tgpatask.TransceiverManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 网络变更监听器,实现监听网络变更功能，提供注销开启，关闭以及获取网络变更信息
 */
public class NetworkChangeMonitor {
    /**
     * Non-null exactly while a receiver is registered; register and unregister use it to reject
     * repeated calls.
     */
    BroadcastReceiver listener = null;
    /**
     * Written on the single-executor thread and read by getNetworkChangeInfo on the caller's
     * thread; access is guarded by locking on the list itself.
     */
    ArrayList<Pair<Long, String>> eventList;

    /**
     * Holder-class idiom: the instance is created on the first getInstance call, and class
     * initialization ensures this happens once.
     */
    public static NetworkChangeMonitor getInstance() {
        return NetworkChangeMonitorInstance.INSTANCE;
    }

    private static class NetworkChangeMonitorInstance {
        private static final NetworkChangeMonitor INSTANCE = new NetworkChangeMonitor();
    }

    private NetworkChangeMonitor() {
        eventList = new ArrayList<>();
    }

    private BroadcastReceiver getNetworkChangeReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                LogUtil.i(LOG_TAG, String.format("onReceive:%s", action));
                // Only connectivity broadcasts are handled; the work is handed to the single
                // executor instead of running in onReceive.
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    LogUtil.i(LOG_TAG, "CONNECTIVITY_CHANGE");
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {//网络变更时触发
                            // Entry format is "<time ms> <type before> <type after>;". The old
                            // type is read before refreshNetworkInfo updates netaccesstype.
                            long currentTime = System.currentTimeMillis();
                            String prefix = String.format(Locale.ENGLISH, "%d %s", currentTime,
                                    TransceiverManager.getInstance().netaccesstype);
                            TransceiverManager.getInstance().refreshNetworkInfo();
                            String result = prefix + " " + TransceiverManager.getInstance().netaccesstype + ";";
                            synchronized (eventList) {
                                // Once the list holds more than 64 entries it is emptied before
                                // the new entry is added, so older history is dropped all at once.
                                if (eventList.size() > 64) {
                                    eventList.clear();
                                }
                                eventList.add(new Pair<>(currentTime, result));
                            }
                        }
                    };
                    ThreadPoolManager.getInstance().executeTaskBySingleExecutor(task);
                }
            }
        };
    }

    /**
     * 获取网络变更
     *
     * @param timeStart
     * @param timeEnd
     * @return
     */
    public String getNetworkChangeInfo(long timeStart, long timeEnd) {
        StringBuilder builder = new StringBuilder();
        synchronized (eventList) {
            for (Pair<Long, String> value : eventList) {
                // The window includes its start and excludes its end; matching entries are joined
                // in insertion order, separated only by each entry's trailing ";". Example:
                // entries at 1000 and 2000 with window [1000, 2000) return only the first.
                if (value.first >= timeStart && value.first < timeEnd) {
                    builder.append(value.second);
                }
            }
        }
        return builder.toString();
    }

    /**
     * 注册网络变更监听器
     */
    public void register() {
        if (!TransceiverManager.getInstance().getControlConfig().getNetChangeAvailable()) {
            LogUtil.e(LOG_TAG, "netChange func has been closed");
            return;
        }
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(LOG_TAG, "还未进行有效初始化");
            return;
        }
        if (listener != null) {
            LogUtil.w(LOG_TAG, "已经注册了监听网络切换");
            return;
        }
        try {
            // History from any earlier registration is cleared, so queries show only events since
            // this registration.
            synchronized (eventList) {
                eventList.clear();
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            listener = getNetworkChangeReceiver();
            TransceiverManager.getInstance().getAppContext().registerReceiver(listener, filter);
            LogUtil.i(LOG_TAG, "start netChange monitor success");
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e.toString());
        }
    }

    /**
     * 注销网络变更监听器
     */
    public void unregister() {
        if (!TransceiverManager.getInstance().getControlConfig().getNetChangeAvailable()) {
            LogUtil.e(LOG_TAG, "netChange func has been closed");
            return;
        }
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(LOG_TAG, "还未进行有效初始化");
            return;
        }
        if (listener == null) {
            LogUtil.w(LOG_TAG, "regester netChange monitor firstly");
            return;
        }
        try {
            // listener is cleared only after unregisterReceiver succeeds; if it throws, the field
            // stays set and a later call can try again.
            TransceiverManager.getInstance().getAppContext().unregisterReceiver(listener);
            LogUtil.w(LOG_TAG, "stop netChange monitor success");
            listener = null;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(LOG_TAG, String.format("stop netChange monitor ERROR:%s", e.toString()));
        }
    }
}
