/*
 * Runs a background thread that repeatedly pings one address through the native layer and reports
 * each round's round-trip times along with QoS, network and event-id fields. The two public
 * startMonitor overloads copy ICMP settings from the control config into fields, then call the
 * private startMonitor with an event name: "qosEffectMonitor" with a caller-given duration, or
 * "pingMonitor" with no time limit. Each round pings, normalizes the result, passes it to the
 * callback, fills the shared msg map, reports it, then sleeps for the rest of the freq period.
 * stopMonitor clears the run flag, interrupts and drops the worker, and unregisters the network
 * change monitor that a successful start registered.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.IcmpConfig;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetworkChangeMonitor;

import java.util.HashMap;

public class PingMonitor {
    private static final String TAG = ConfigConsts.LOG_TAG;;
    /**
     * Volatile so the worker's identity check sees the caller's changes; once this is cleared or
     * replaced, the old worker's loop condition fails and it exits.
     */
    private volatile Thread pingWorkerThread = null;
    /**
     * Set before the worker starts and cleared by stopMonitor or a failed start; the worker checks
     * it once per round.
     */
    private boolean runningFlag = false;
    /**
     * Defaults used until an IcmpConfig is found; once config values are copied in, they persist
     * for later start calls.
     */
    private int soTimeout = 500;
    private int sendCount = 1;
    private int sendInterval = 50;
    /**
     * Target length of one round in milliseconds, since it is compared against currentTimeMillis
     * differences in the worker.
     */
    private int freq = 1000;
    private String rttEventId = "";
    /**
     * Reused by the worker every round: cleared, then refilled, before each report.
     */
    HashMap<String, String> msg = new HashMap<String, String>();
    private String monitorEventId="";

    public PingMonitor() {
    }

    /**
     * Duration is in whole seconds, as the worker compares it against seconds since start. The
     * freq argument is used as given, and the config's freq is not read on this path. Returns an
     * ErrorCode key.
     */
    public int startMonitor(final String ip, final int duration, int freq,final String extendData, final VmpCallback vmpCallback) {


        //初始化加入新的控制要素

        IcmpConfig icmpConfig = TransceiverManager.getInstance().getControlConfig().getIcmpConfig();
        if (icmpConfig != null){
            soTimeout = icmpConfig.getSoTimeout();
            sendCount = icmpConfig.getSendCount();
            sendInterval = icmpConfig.getSendInterval();
        }

        int res = startMonitor( ip, extendData, sendCount, sendInterval, soTimeout, duration, freq, "qosEffectMonitor", vmpCallback);
        return res;

    }

    //停止
    public int stopMonitor() {
        // Stays the result only if the shutdown steps below throw.
        int ret = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
        if (pingWorkerThread != null && pingWorkerThread.isAlive()) {
            // Cleared before the interrupt so the loop stops at its next check even if the
            // interrupt arrives outside sleep, where the worker only catches it and keeps going.
            runningFlag = false;
            try {
                pingWorkerThread.interrupt();
                // Nulling the reference also fails the worker's identity check, so an old thread
                // cannot keep reporting.
                pingWorkerThread = null;
                //停止网络切换监控
                NetworkChangeMonitor.getInstance().unregister();
                ret = ErrorCode.SUCCESS.getKey();
                LogUtil.i(TAG, "PingMonitor关闭成功");
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.i(TAG, "PingMonitor关闭出现异常");
            }
            return ret;
        }
        LogUtil.i(TAG, "PingMonitor线程并没有被开启或者已经退出");
        // No running worker counts as already stopped, so this returns success.
        return ErrorCode.SUCCESS.getKey();
    }

    //启动
    public int startMonitor(final String ip, final String extendData,final VmpCallback vmpCallback) {


//初始化加入新的控制要素
IcmpConfig icmpConfig = TransceiverManager.getInstance().getControlConfig().getIcmpConfig();
if (icmpConfig != null){
    soTimeout = icmpConfig.getSoTimeout();
    sendCount = icmpConfig.getSendCount();
    sendInterval = icmpConfig.getSendInterval();
    freq = icmpConfig.getFreq();
}


        // A duration of -1 disables the time limit, because the worker only checks elapsed time
        // when duration >= 0.
        return startMonitor(ip, extendData, sendCount, sendInterval, soTimeout, -1, freq, "pingMonitor", vmpCallback);
    }


    //定时监控
    private int startMonitor(final String ip, final String extendData, final int sendCount, final int sendInterval, final int soTimeout, final int duration, final int freq, final String eventName, final VmpCallback vmpCallback) {
        // Requires the manager to have been initialized with an app context first.
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(TAG, "[PingMonitor.startMonitorMix]please init");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        // 任务参数合法性判断
        if (ip.length() <1
        ) {
            LogUtil.e(TAG, "[PingMonitor.startMonitorMix]param is invalid");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        if(pingWorkerThread != null){
            LogUtil.e(TAG,"[PingMonitor.startMonitorMix] pingWorkerThread is not null; pingWorkerThread.isAlive:" + pingWorkerThread.isAlive());
        }else {
            LogUtil.e(TAG,"[PingMonitor.startMonitorMix] pingWorkerThread is null");
        }

        // Both ids are assigned before the alive check, so a start call made while a worker runs
        // still replaces the ids that worker reads on later rounds.
        rttEventId = TransceiverManager.getInstance().rttEventId;
        monitorEventId = CosSigUtil.getUUID();
        try {
            //开启任务线程
            if (pingWorkerThread == null || !pingWorkerThread.isAlive()) {
                runningFlag = true;
                // Captured once per start. The worker measures its duration limit from this
                // moment.
                final long startTs = System.currentTimeMillis();
                pingWorkerThread = new Thread(new Runnable() {
                    @Override

                    public void run() {

                        while (runningFlag && pingWorkerThread == Thread.currentThread()) {
                            long curTs = System.currentTimeMillis();
                            if (duration >= 0) {
                                // Compares whole seconds. For example, with duration 10 and a
                                // start at 100.4 s, the loop breaks once the current time reaches
                                // 111.0 s, so a run lasts between about 10 and 11 seconds plus the
                                // final round.
                                if (startTs / 1000 + duration < System.currentTimeMillis() / 1000) {
                                    break;
                                }
                            }
                            String url = ip;
                            String rtt = "";


                            String res = NativeManager.getInstance().ping(url, "123456".getBytes(), sendCount, sendInterval, soTimeout);
                            // A result containing both ';' and '.' is passed through unchanged as
                            // the rtt list.
                            if (res != null && res.contains(";") && res.contains(".")) {
                                rtt = res;
                            } else {
                                StringBuilder def_rtt = new StringBuilder();
                                // Any other result becomes one placeholder per send. With
                                // sendCount 3, it is "-10;-10;-10;" if the result contains "-10",
                                // or "-1;-1;-1;" otherwise, including when the result is null.
                                if(res != null && res.contains("-10")) {
                                    for (int i = 0; i < sendCount; ++i) {
                                        def_rtt.append("-10;");
                                    }
                                    rtt = def_rtt.toString();
                                }else {
                                    for (int i = 0; i < sendCount; ++i) {
                                        def_rtt.append("-1;");
                                    }
                                    rtt = def_rtt.toString();
                                }

                            }
                            long endTime = System.currentTimeMillis();
                            if(vmpCallback!=null)
                                vmpCallback.notifySystemInfo(rtt);
                            // Every key is preset to an empty string, so each report carries the
                            // same key set even when a value below is null.
                            msg.clear();
                            msg.put("ip", "");
                            msg.put("rtt", "");
                            msg.put("cid", "");
                            msg.put("dbm", "");
                            msg.put("wifi", "");
                            msg.put("lbs", "");
                            msg.put("monitorUuid", "");
                            msg.put("qosEventId", "");
                            msg.put("qosTag", "");
                            msg.put("rttEventId", "");
                            msg.put("hasIpQos", "");
                            msg.put("hasDeviceQos", "");
                            msg.put("netprottype", "");
                            msg.put("netaccesstype", "");
                            msg.put("netChange", "");
                            msg.put("extendData", "");
                            if (ip != null) {
                                msg.put("ip", ip);
                            }
                            if (rtt != null) {
                                msg.put("rtt", rtt);
                            }
                            msg.put("cid", "");
                            msg.put("dbm", "");
                            msg.put("wifi", "");
                            msg.put("lbs", "");
                            if (monitorEventId != null) {
                                msg.put("monitorUuid", monitorEventId);
                            }

                            // The QoS event id and tag are looked up per ip on each round, so
                            // changes in QosService show up in the next report.
                            if (QosService.getInstance().getQosEventId(ip) != null) {
                                msg.put("qosEventId", QosService.getInstance().getQosEventId(ip));
                            }
                            if (QosService.getInstance().getQosEventTag() != null) {
                                msg.put("qosTag", QosService.getInstance().getQosEventTag());
                            }
                            if (rttEventId != null) {
                                msg.put("rttEventId", rttEventId);
                            }
                            if (QosService.getInstance().isQosByIp(ip) + "" != null) {
                                msg.put("hasIpQos", QosService.getInstance().isQosByIp(ip) + "");
                            }
                            if (QosService.getInstance().isQosByDevice() + "" != null) {
                                msg.put("hasDeviceQos", QosService.getInstance().isQosByDevice() + "");
                            }


                            if (TransceiverManager.getInstance().netprottype != null) {
                                msg.put("netprottype", TransceiverManager.getInstance().netprottype);
                            }
                            if (TransceiverManager.getInstance().netaccesstype != null) {
                                msg.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
                            }
                            //监听网络切换事件
                            if (NetworkChangeMonitor.getInstance().getNetworkChangeInfo(curTs - 1000, endTime) != null) {
                                msg.put("netChange", NetworkChangeMonitor.getInstance().getNetworkChangeInfo(curTs - 1000, endTime));
                            }
                            if (extendData != null) {
                                msg.put("extendData", extendData);
                            }
                            // The report is sent under the event name chosen by the public
                            // overload.
                            ReportBase.report(eventName, msg);
                            long spendTime = System.currentTimeMillis() - curTs;
                            // Paces rounds to freq. With freq 1000, a 300 ms round sleeps 700 ms,
                            // while a 1200 ms round skips sleeping and starts the next round at
                            // once.
                            long st = freq - spendTime;
                            if (st > 0) {
                                try {
                                    Thread.sleep(st);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }

                }, "tranceiverPingMonitor");

                // Registered before the thread starts, and unregistered only by stopMonitor.
                NetworkChangeMonitor.getInstance().register();
                pingWorkerThread.start();
                LogUtil.e(TAG, "[PingMonitor.startMonitorMix] tranceiverPingMonitor任务线程开启成功");
            } else {
                // A worker that is still alive is left running, and the method still returns
                // success below.
                LogUtil.e(TAG, "[PingMonitor.startMonitorMix] tranceiverPingMonitor任务线程正在运行，请先结束当前探测任务再发起。");
            }
        } catch (Exception e) {
            // The flag is cleared so that a thread created before the failure would not loop if it
            // were later started.
            runningFlag = false;
            LogUtil.e(TAG, String.format("[PingMonitor.startMonitorMix] tranceiverPingMonitor任务线程开启出现异常，error: %s", e.toString()));
            return ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }









}
