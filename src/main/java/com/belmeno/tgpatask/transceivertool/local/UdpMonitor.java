/*
 * Runs a repeating UDP round-trip probe on one background daemon thread owned by a process-wide
 * singleton. start validates task parameters into an immutable DetectParams, publishes it under
 * mLock as the active params, and then either starts the worker or wakes it. The worker waits for
 * active params and runs rounds of count send/receive pairs. It turns each round's RTTs into
 * statistics delivered to the game callback as JSON, and reports each run's outcome once when the
 * run ends. A run lasts only while the active params are the same object it started with, so stop
 * or a new start ends it after the current round.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.mgpa.toolkit.util.CloserUtil;
import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class UdpMonitor {

    private static final String TAG = ConfigConsts.LOG_TAG + "_UdpMonitor";
    private static final String THREAD_NAME = TAG;

    /**
     * Limit on consecutive failed rounds; any round where all count packets come back resets the
     * counter to zero.
     */
    private static final int MAX_CONSECUTIVE_FAIL_COUNT = 30;

    // 锁，用于线程间通信
    private final Object mLock = new Object();

    // 当前活动的探测参数（volatile 确保可见性）
    private volatile DetectParams mActiveParams = null;

    // 底层工作线程
    private Thread mWorkerThread = null;

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialisation makes that happen once.
     */
    private static class UdpMonitorInstance {
        private static final UdpMonitor INSTANCE = new UdpMonitor();
    }

    private UdpMonitor() {
    }

    public static UdpMonitor getInstance() {
        return UdpMonitorInstance.INSTANCE;
    }

    // region 内部参数类

    private static final class DetectParams {
        /**
         * Immutable snapshot of one start call; the worker compares instances by reference, so
         * every start creates a new object even when the values repeat.
         */
        final String host;
        final int port;
        final int count;
        /**
         * Socket receive timeout in milliseconds, applied in ensureSocket.
         */
        final int timeout;
        /**
         * Sleep in milliseconds between rounds.
         */
        final int freq;
        /**
         * Sleep in milliseconds before each packet within a round.
         */
        final int interval;
        final byte[] contentBytes;
        final VmpCallback callback;
        final LocalTaskParam rawData;

        DetectParams(String host, int port, int count, int timeout, int freq,
                     int interval, byte[] contentBytes,
                     VmpCallback callback, LocalTaskParam rawData) {
            this.host = host;
            this.port = port;
            this.count = count;
            this.timeout = timeout;
            this.freq = freq;
            this.interval = interval;
            this.contentBytes = contentBytes;
            this.callback = callback;
            this.rawData = rawData;
        }
    }

    // endregion

    // region 参数解析

    private DetectParams parseParams(LocalTaskParam localParam, VmpCallback callback, int[] outErrorCode) {
        // Checks run in order and stop at the first failure, which writes its code into
        // outErrorCode[0] and returns null; the caller must pass an array of length at least one.
        if (localParam == null || localParam.param == null) {
            LogUtil.e(TAG, "localParam or param is null");
            outErrorCode[0] = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            return null;
        }

        if (callback == null) {
            LogUtil.e(TAG, "callback is null");
            outErrorCode[0] = ErrorCode.NO_CALLBACK.getKey();
            return null;
        }

        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(TAG, "please init first");
            outErrorCode[0] = ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
            return null;
        }

        // host
        String host = localParam.param.get("host");
        // Only presence and a minimum length of four characters are checked here; the host is
        // first used when the worker builds its socket address.
        if (host == null || host.length() < 4) {
            LogUtil.e(TAG, "invalid host");
            outErrorCode[0] = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            return null;
        }

        // port
        int port;
        try {
            // A missing port gives parseInt(null), which throws and is caught as an invalid port;
            // the accepted range is 1 to 65535.
            port = Integer.parseInt(localParam.param.get("port"));
            if (port > 65535 || port < 1) {
                LogUtil.e(TAG, "invalid port");
                outErrorCode[0] = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return null;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "invalid port: " + e);
            outErrorCode[0] = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            return null;
        }

        // count
        int count;
        try {
            // An absent count defaults to one round packet; values outside 1..200 reject the whole
            // task rather than being clamped.
            String countStr = localParam.param.containsKey("count") ? localParam.param.get("count") : "1";
            count = Integer.parseInt(countStr);
            if (count > 200 || count < 1) {
                LogUtil.e(TAG, "invalid count");
                outErrorCode[0] = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return null;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "invalid count: " + e);
            outErrorCode[0] = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            return null;
        }

        // freq
        int freq;
        try {
            String freqStr = localParam.param.containsKey("freq") ? localParam.param.get("freq") : "1000";
            freq = Integer.parseInt(freqStr);
            // Unlike count, an out-of-range freq is replaced instead of rejected, for example 50
            // becomes 1000.
            if (freq > 5000 || freq < 100) freq = 1000;
        } catch (Exception e) {
            freq = 1000;
            LogUtil.e(TAG, "invalid freq, use default: " + e);
        }

        // timeout
        int timeout;
        try {
            timeout = Integer.parseInt(localParam.param.get("timeout"));
            // The accepted range is 10..2999 ms; a missing key throws inside parseInt and falls
            // back to 1500, like an out-of-range value.
            if (timeout >= 3000 || timeout < 10) timeout = 1500;
        } catch (Exception e) {
            timeout = 1500;
            LogUtil.e(TAG, "invalid timeout, use default: " + e);
        }

        // interval
        int interval = 10;
        try {
            int temp = Integer.parseInt(localParam.param.get("interval"));
            // Values of 1 or less, or above 1000, become 10; a parse failure keeps the initial 10.
            if (temp > 1000 || temp <= 1) temp = 10;
            interval = temp;
        } catch (Exception e) {
            LogUtil.e(TAG, "invalid interval, use default: " + e);
        }

        // content
        byte[] contentBytes;
        try {
            String content = localParam.param.get("content");
            // The bounds count characters, not encoded bytes.
            if (content == null || content.length() < 2 || content.length() > 60000) {
                LogUtil.e(TAG, "invalid content");
                outErrorCode[0] = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return null;
            }
            // With the seven-character prefix and more text after it, the remainder is converted
            // by NetUtil; otherwise the string is encoded with the platform default charset, so
            // content that is exactly the prefix is sent as plain text.
            contentBytes = content.startsWith("*#9527#") && content.length() > 7
                    ? NetUtil.generateBytesFromString(content.substring(7))
                    : content.getBytes();
        } catch (Exception e) {
            LogUtil.e(TAG, "content parse error: " + e);
            outErrorCode[0] = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            return null;
        }

        outErrorCode[0] = ErrorCode.SUCCESS.getKey();
        return new DetectParams(host, port, count, timeout, freq, interval, contentBytes, callback, localParam);
    }

    // endregion

    // region RTT 统计
    private static final class RttStats {
        final int min, max;
        final float avg;
        final int loss;
        final int received;
        final String rawInfo;
        RttStats(int min, int max, float avg, int loss, int received, String rawInfo) {
            this.min = min; this.max = max; this.avg = avg;
            this.loss = loss; this.received = received; this.rawInfo = rawInfo;
        }
    }
    /**
     * An entry of zero counts as lost, so a reply timed at under one millisecond is also lost. For
     * example rtts {12, 0, 20} with count 3 gives received 2, min 12, max 20, avg 16.0, loss 33
     * and raw "12 0 20".
     */
    private static RttStats calcRttStats(long[] rtts, int count) {
        StringBuilder rawInfo = new StringBuilder();
        int min = 0, max = 0, received = 0;
        float sum = 0;

        for (int i = 0; i < rtts.length; i++) {
            int curRtt = (int) rtts[i];
            if (i > 0) rawInfo.append(' ');
            rawInfo.append(curRtt);
            if (curRtt != 0) {
                received++;
                sum += curRtt;
                // min starts at zero as an "unset" marker, so the first received RTT always
                // replaces it.
                if (min == 0 || curRtt < min) min = curRtt;
                if (curRtt > max) max = curRtt;
            }
        }

        float avg = (received != 0) ? sum / received : 0;
        // Integer division truncates the percentage: 1 lost of 3 gives 33, not 33.3.
        int loss = (count != 0) ? ((count - received) * 100) / count : 0;

        return new RttStats(min, max, avg, loss, received, rawInfo.toString());
    }
    // endregion

    // region 调用游戏侧回调
    private void parseData2Game(DetectParams params, long[] rtts, String localIp, String localPort, int code, String msg) {
        // parseParams already rejects a null callback, so this only guards direct misuse.
        if (params.callback == null) return;

        try {
            RttStats stats = calcRttStats(rtts, params.count);

            JSONObject data = new JSONObject();
            data.put("ip", params.host);
            data.put("raw_info", stats.rawInfo);
            data.put("local_ip", localIp);
            data.put("local_port", localPort);
            data.put("min_rtt", String.valueOf(stats.min));
            data.put("max_rtt", String.valueOf(stats.max));
            // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale.
            data.put("avg_rtt", String.format(Locale.ENGLISH, "%.3f", stats.avg));
            data.put("pkg_loss_rate", String.valueOf(stats.loss));
            data.put("send_pkg", String.valueOf(params.count));
            data.put("rece_pkg", String.valueOf(stats.received));

            JSONObject local_task_api = new JSONObject();
            local_task_api.put("code", code);
            local_task_api.put("msg", msg);
            local_task_api.put("data", data);
            local_task_api.put("param", LocalTaskParam.generateJsonStr(params.rawData));
            local_task_api.put("cmd", params.rawData.cmd);
            local_task_api.put("type", params.rawData.type);

            JSONObject result = new JSONObject();
            result.put("localTaskApi", local_task_api);
            // The callback gets one JSON string shaped as
            // {"localTaskApi":{code,msg,data,param,cmd,type}} per round.
            params.callback.notifySystemInfo(result.toString());
        } catch (Exception e) {
            LogUtil.e(TAG, "callback data parse ERROR: " + e);
        }
    }
    // endregion

    // region 上报

    private void reportData2Cloud(DetectParams params, long startTimestamp, int code, String msg)  {
        // Called once per detect run, so elapsedTime covers the whole run from its first round to
        // its end, not one round.
        try {
            JSONObject result = new JSONObject();
            JSONObject local_task_api = new JSONObject();
            local_task_api.put("code", code);
            local_task_api.put("msg", msg);
            result.put("localTaskApi", local_task_api);

            long elapsedTime = System.currentTimeMillis() - startTimestamp;
            HashMap<String, String> reportParams = new HashMap<>();
            // The report type is fixed to "localMonitor" whatever rawData.type holds.
            reportParams.put("type", "localMonitor");
            reportParams.put("cmd", params.rawData.cmd);
            reportParams.put("name", params.rawData.name);
            reportParams.put("param", LocalTaskParam.generateJsonStr(params.rawData));
            reportParams.put("invokeCode", "");
            reportParams.put("executeCode", String.valueOf(code));
            reportParams.put("executeTime", String.valueOf(elapsedTime));
            reportParams.put("executeResult", result.toString());
            ReportBase.report("localTaskApi", reportParams);
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "reportData2Cloud error: " + e);
        }
    }

    // endregion

    /**
     * 启动或热刷新 UDP 检测。
     */
    public int start(LocalTaskParam localParam, VmpCallback callback) {
        // Single-element array used as an out-parameter so parseParams can return both params and
        // an error code.
        int[] errorCode = new int[1];
        errorCode[0] = ErrorCode.SUCCESS.getKey();

        DetectParams newParams = parseParams(localParam, callback, errorCode);
        if (newParams == null) {
            return errorCode[0];
        }

        // Publishing and notifying under mLock pairs with the worker's wait loop, so an update
        // cannot slip in between its null check and wait().
        synchronized (mLock) {
            mActiveParams = newParams;

            // A thread that has died, after a fatal error or an interrupt, is replaced with a
            // fresh worker and socket.
            if (mWorkerThread == null || !mWorkerThread.isAlive()) {
                // 底层线程不存在或已死亡，创建新线程
                mWorkerThread = new Thread(new WorkerLoop(), THREAD_NAME);
                mWorkerThread.setDaemon(true);
                mWorkerThread.start();
                LogUtil.e(TAG, "UdpMonitor worker thread created");
            } else {
                // 热刷新：唤醒可能正在等待参数的线程
                mLock.notifyAll();
                LogUtil.e(TAG, "UdpMonitor params refreshed, thread notified");
            }
        }
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Clears the active params so the worker ends its run after the current round, reports it and
     * waits again; the thread and its socket stay alive, and the return value is always 0.
     */
    public int stop() {
        synchronized (mLock) {
            if (mActiveParams != null) {
                LogUtil.e(TAG, "UdpMonitor stop requested");
                mActiveParams = null;
                mLock.notifyAll();
            }
        }
        return 0;
    }

    // region 底层循环

    private class WorkerLoop implements Runnable {

        @Override
        public void run() {
            // One socket is shared across runs; runDetectLoop hands back whichever socket it ended
            // with so this method closes the latest one.
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                LogUtil.e(TAG, "WorkerLoop: UDP socket created");

                // Leaves only on interrupt or on an exception escaping a run; otherwise it
                // alternates between waiting for params and running a detect loop.
                while (!Thread.currentThread().isInterrupted()) {
                    // 获取当前 params
                    DetectParams params;
                    synchronized (mLock) {
                        // Loop rather than a single wait: it covers spurious wakeups and a stop
                        // call that leaves the params null.
                        while (mActiveParams == null) {
                            mLock.wait();
                        }
                        params = mActiveParams;
                    }

                    LogUtil.e(TAG, "WorkerLoop: start detecting " + params.host + ":" + params.port);

                    // Reassigned because ensureSocket may have replaced the socket during the run.
                    socket = runDetectLoop(socket, params);
                }
            } catch (InterruptedException e) {
                LogUtil.e(TAG, "WorkerLoop: interrupted, exit");
            } catch (Throwable t) {
                // Any other error ends the worker thread; the next start sees it dead and creates
                // a new one.
                LogUtil.e(TAG, "WorkerLoop: fatal error: " + t);
            } finally {
                // 退出时自动关闭 socket，线程收敛干净
                CloserUtil.close(socket);
                LogUtil.e(TAG, "WorkerLoop: socket closed, thread exit");
            }
        }

        /**
         * 外层循环：
         *   1. 成功发送并接收到包时，逐包解析 RTT
         *   2. 发送/接收异常时，累加 failedCount；达到 30 次则清空当前参数并结束
         *   3. 每轮结束后休眠 freq 毫秒
         */
        private DatagramSocket runDetectLoop(DatagramSocket socket, DetectParams params) {
            // Start of this run, used for executeTime in the final report.
            long startTime = System.currentTimeMillis();
            int code = ErrorCode.SUCCESS.getKey();
            String msg = "ok";
            int failedCount = 0;

            try {
                // Reapplies this run's timeout even when the socket is reused from an earlier run
                // with different params.
                socket = ensureSocket(socket, params.timeout);

                // Replies longer than 1024 bytes are cut to the buffer size.
                final byte[] byteBuf = new byte[1024];
                DatagramPacket sendPkt, recvPkt;
                recvPkt = new DatagramPacket(byteBuf, byteBuf.length);
                InetSocketAddress socketAddr = new InetSocketAddress(params.host, params.port);
                sendPkt = new DatagramPacket(params.contentBytes, params.contentBytes.length, socketAddr);

                // Reference comparison: a refreshed or cleared mActiveParams ends the run at the
                // next round boundary, not mid-round.
                while (mActiveParams == params && !Thread.currentThread().isInterrupted()) {
                    // socket 被关闭时重建，并重建发送包
                    if (socket.isClosed()) {
                        // ensureSocket sees the closed socket and builds a new one with this run's
                        // timeout.
                        socket = ensureSocket(socket, params.timeout);
                        sendPkt = new DatagramPacket(params.contentBytes, params.contentBytes.length, socketAddr);
                    }

                    // A new zeroed array each round, so packets not answered in a failed round
                    // stay 0 and count as lost.
                    long[] rtts = new long[params.count];
                    String localIp = "";
                    String localPort = "";

                    try {
                        for (int i = 0; i < params.count; i++) {
                            Thread.sleep(params.interval);
                            socket.send(sendPkt);
                            long sendTime = System.currentTimeMillis();
                            // Blocks for up to params.timeout; a SocketTimeoutException aborts the
                            // rest of this round.
                            socket.receive(recvPkt);
                            byte[] receiveData = recvPkt.getData();
                            int size = recvPkt.getLength();
                            String recvData = new String(receiveData, 0, size);
                            // The reply text is split on colons, and its first two fields become
                            // localIp and localPort.
                            String[] recvDataArray = recvData.split(":");
                            if (recvDataArray.length >= 2) {
                                localIp = recvDataArray[0];
                                localPort = recvDataArray[1];
                            }
                            long recvTime = System.currentTimeMillis();
                            // The RTT runs from after send returns to after receive returns, in
                            // whole milliseconds.
                            rtts[i] = (recvTime - sendTime);
                        }
                        // Reached only when every packet in the round got a reply.
                        failedCount = 0;
                    } catch (Throwable e) {
                        // A failed round still reaches parseData2Game below with its partial rtts
                        // unless the limit is hit. For example, a timeout on the third of five
                        // packets sends two RTTs and three zeros.
                        failedCount++;
                        LogUtil.e(TAG, String.format(Locale.ENGLISH, "Exception: %s, failedCount: %d", e.toString(), failedCount));
                    }

                    // With defaults and a timeout on the first packet each round, 30 failures take
                    // roughly 30 × (10 + 1500 + 1000) ms, about 75 seconds.
                    if (failedCount >= MAX_CONSECUTIVE_FAIL_COUNT) {
                        code = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                        msg = "udp detect stop, too many failed count!";
                        LogUtil.e(TAG, "udp detect stop, too many failed count!");
                        synchronized (mLock) {
                            // Cleared only if unchanged, so newer params installed by a concurrent
                            // start are not erased.
                            if (mActiveParams == params) {
                                mActiveParams = null;
                            }
                        }
                        break;
                    }

                    // code is still SUCCESS here because the failure branch breaks before this
                    // call.
                    parseData2Game(params, rtts, localIp, localPort, code, "ok");

                    // 每轮结束后休眠 freq 毫秒再发下一轮
                    Thread.sleep(params.freq);
                }
            } catch (InterruptedException e) {
                // Interruption is reported as success; restoring the interrupt flag makes the
                // worker's outer while loop exit after this run returns.
                code = ErrorCode.SUCCESS.getKey();
                msg = "UdpMonitor interrupted";
                LogUtil.e(TAG, "Exception: " + e.toString() + ", " + msg);
                Thread.currentThread().interrupt();
            } catch (IOException e) {
                code = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                msg = e.toString();
                LogUtil.e(TAG, "IOException: " + e.toString());
            } catch (Throwable e) {
                code = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                msg = e.toString();
                LogUtil.e(TAG, "Exception: " + e.toString());
            } finally {
                // Runs on every exit path, so each run produces exactly one cloud report.
                reportData2Cloud(params, startTime, code, msg);
            }
            return socket;
        }

        /**
         * 确保 Socket 可用（未关闭），关闭则重建，并设置读超时。
         */
        private DatagramSocket ensureSocket(DatagramSocket socket, int timeout) throws SocketException {
            // Creates a new socket when none is usable yet or the current one was closed.
            if (socket == null || socket.isClosed()) {
                LogUtil.w(TAG, "Socket unavailable, recreating...");
                CloserUtil.close(socket);
                socket = new DatagramSocket();
            }
            // Applied on every call, including for a reused socket, because the timeout can differ
            // between runs.
            socket.setSoTimeout(timeout);
            return socket;
        }
    }

    // endregion
}
