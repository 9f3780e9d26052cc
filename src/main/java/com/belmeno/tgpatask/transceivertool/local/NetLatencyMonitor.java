package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;

/**
 * The game's continuous ping monitor (local monitor ICMP/PING): one PingMonitor for the whole
 * process, fed with the task's "host" and optional "extendData". Each round's RTT list reaches the
 * callback and the "pingMonitor" report.
 */
public class NetLatencyMonitor {
    private static final NetLatencyMonitor instance = new NetLatencyMonitor();
    private final PingMonitor pingMonitor = new PingMonitor();

    public static NetLatencyMonitor getInstance() {
        return instance;
    }

    public int start(LocalTaskParam param, VmpCallback callback) {
        String host = param.param.get("host");
        if (host == null) {
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        return pingMonitor.startMonitor(host, param.param.get("extendData"), callback);
    }

    public void stop() {
        pingMonitor.stopMonitor();
    }
}
