/*
 * Runs UDP probe tasks one at a time. exceuteLocalTask checks the string map into TaskParams, puts
 * a TaskEntry on a deque that holds at most 8, and starts a DrainWorker on the shared cached
 * executor only when none is running. The worker takes entries in order, resolves the host, sends
 * the UDP packets through NetUtil, and sums up RTTs and loss into JSON. Then it calls the callback
 * and reports the result. The workerRunning flag and the taskQueue monitor together keep a single
 * consumer without losing entries. Entries dropped because the queue is full, or because the
 * executor refuses work, reach their callbacks as ERROR_TASK_OVER_MAXIMUM.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.model.NetworkData;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class UdpDetect implements com.belmeno.tgpatask.transceivertool.local.ILocalTask {
    private static final String TAG = ConfigConsts.LOG_TAG + "_UdpDetect";

    //单线程阻塞队列模型（串行执行）：
    // 1) 同时最多保留 MAX_QUEUE_SIZE 个任务
    // 2) 单一常驻消费者：首个任务到达时唤醒，队列清空后退出，无闲置线程
    // 3) 每次从队头取出一个任务执行，执行完成后再取下一个
    private static final int MAX_QUEUE_SIZE = 8;  // 队列最大容量
    /**
     * Entries are added only in exceuteLocalTask, under the taskQueue monitor, after evicting down
     * to 7. So the offerLast there always finds room, and the running entry has already left the
     * deque.
     */
    private final LinkedBlockingDeque<TaskEntry> taskQueue = new LinkedBlockingDeque<>(MAX_QUEUE_SIZE);

    /**
     * Only a caller whose compareAndSet moves this from false to true may submit a DrainWorker. It
     * goes back to false when the worker ends or when the executor refuses the submission.
     */
    private final AtomicBoolean workerRunning = new AtomicBoolean(false);  // 保证只有一个 worker 在消费

    /**
     * Holds the parsed parameters for execution, plus the raw data, uuid and callback that
     * notifyCallback and reportTask need.
     */
    private static final class TaskEntry {
        final TaskParams params;
        final LocalTaskParam rawData;
        final String uuid;
        final VmpCallback callback;

        TaskEntry(TaskParams params, LocalTaskParam rawData, String uuid, VmpCallback callback) {
            this.params = params;
            this.rawData = rawData;
            this.uuid = uuid;
            this.callback = callback;
        }
    }

    // 单一常驻消费者：每次只取一个任务执行，执行完成后继续取下一个；队列清空后退出
    private class DrainWorker implements Runnable {
        @Override
        public void run() {
            // executeOne catches Exception itself and so do its notify and report helpers, so one
            // failing task does not end the loop. If anything else escapes, the finally still
            // releases the flag.
            try {
                while (true) {
                    TaskEntry entry = taskQueue.pollFirst();  // 每次只取一个任务
                    if (entry != null) {
                        executeOne(entry);  // 同步执行：一次一个
                    } else {
                        break;  // 队列清空，退出
                    }
                }
            } finally {
                workerRunning.set(false);  // 先释放 worker 标记
                // The flag is cleared first so a producer that enqueues after this check can win
                // its own compareAndSet. The locked recheck covers a producer whose entry landed
                // after the null poll but whose compareAndSet failed because the flag was still
                // true. Example: producer offers, its CAS fails, the worker clears the flag, sees
                // one entry, wins the CAS and resubmits.
                boolean needRetry = false;
                synchronized (taskQueue) {
                    // 在 taskQueue 锁内判非空，与 exceuteLocalTask 的 offerLast 互斥，
                    // 杜绝"exceuteLocalTask 入队完成后 worker 提前退出导致遗漏"的窗口
                    needRetry = !taskQueue.isEmpty() && workerRunning.compareAndSet(false, true);
                }
                if (needRetry) {
                    // A new DrainWorker is submitted and this thread returns. The new worker keeps
                    // the flag set by the compareAndSet above.
                    boolean submitted = ThreadPoolManager.getInstance().executeTaskByCachedExecutor(new DrainWorker());
                    if (!submitted) {
                        // 线程池已满：重置状态，清空队列并通知所有 pending 任务执行失败
                        workerRunning.set(false);
                        LogUtil.e(TAG, "cachedExecutor is full on drain retry, clearing pending tasks");
                        drainQueueWithError("cachedExecutor is full on retry");
                    }
                }
            }
        }
    }

    // 清空队列并通知所有 pending 任务执行失败（线程池满时使用）
    private void drainQueueWithError(String reason) {
        // Each entry still queued gets ERROR_TASK_OVER_MAXIMUM and an empty data object, in FIFO
        // order, until a poll returns null.
        TaskEntry entry;
        while ((entry = taskQueue.pollFirst()) != null) {
            notifyCallback(entry, ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey(), reason, new JSONObject());
        }
    }

    /**
     * 检查执行参数是否有效
     */
    @Override
    public int checkParam(HashMap<String, String> extraData){
        // Only a missing context gives ERROR_DATA_INIT_INVALID. parseParams repeats both checks,
        // so any field it rejects maps to ERROR_PARAM_TASK_INVALID.
        if(TransceiverManager.getInstance().getAppContext() == null) {
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        if(extraData == null) {
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        TaskParams taskParams = parseParams(extraData);
        if (taskParams == null) {
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * 执行本地任务
     * @param data 原始参数
     * @param uuid 任务 uuid
     * @param callback 结果回调
     * @return ErrorCode.SUCCESS 已入队执行；参数无效时返回 ErrorCode.ERROR_PARAM_TASK_INVALID
     */
    @Override
    public int exceuteLocalTask(LocalTaskParam data, String uuid, VmpCallback callback) {
        // SUCCESS only means queued. A later eviction or drain reports through the callback. A
        // missing context surfaces here as ERROR_PARAM_TASK_INVALID, because parseParams returns
        // null for it.
        if(data == null || data.param == null) {
            LogUtil.e(TAG, "extraData or param is null");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        TaskParams taskParams = parseParams(data.param);
        if (taskParams == null) {
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        TaskEntry entry = new TaskEntry(taskParams, data, uuid, callback);

        // This shares the monitor with the worker's final emptiness check. Example: with 8 entries
        // waiting, a ninth call removes the oldest, sends ERROR_TASK_OVER_MAXIMUM to its callback,
        // and appends, leaving 8.
        synchronized (taskQueue) {
            if (taskQueue.size() >= MAX_QUEUE_SIZE) {
                TaskEntry evicted = taskQueue.pollFirst();  // 队列满：取出并驱逐队头最早的任务
                if (evicted != null) {
                    LogUtil.w(TAG, "task queue full, evict oldest task uuid=" + evicted.uuid);
                    notifyCallback(evicted, ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey(), "task queue full, evicted", new JSONObject());
                }
            }
            taskQueue.offerLast(entry);
        }

        // If a worker is already draining, it picks up the new entry in its loop or in its finally
        // recheck.
        if (workerRunning.compareAndSet(false, true)) {
            boolean submitted = ThreadPoolManager.getInstance().executeTaskByCachedExecutor(new DrainWorker());
            if (!submitted) {
                // 线程池也满了，清空队列并通知所有 pending 任务执行失败
                workerRunning.set(false);
                LogUtil.e(TAG, "cachedExecutor is full, clearing pending tasks");
                drainQueueWithError("cachedExecutor is full");
            }
        }

        return ErrorCode.SUCCESS.getKey();
    }

    // 串行阻塞执行一个 task：send → callback → report
    private void executeOne(TaskEntry entry) {
        // code stays SUCCESS unless DNS fails or an exception is thrown. An empty result list
        // still succeeds, with zero packets received and 100 loss.
        JSONObject jsonResult = new JSONObject();
        int code = ErrorCode.SUCCESS.getKey();
        String errMsg = "";
        long startTime = System.currentTimeMillis();

        try {

            TransceiverManager.getInstance().refreshNetworkInfo();
            InetAddress ip = resolveIp(entry.params.host);
            if(ip == null) {
                code = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
                errMsg = "DNS resolve failed: " + entry.params.host;
                // Returning here skips the finalizeResult at the end, so each task is finalized
                // once.
                finalizeResult(entry, code, errMsg, jsonResult, startTime);
                return;
            }
            ArrayList<NetworkData> result = NetUtil.sendUDPClient(ip.getHostAddress(), entry.params.port, entry.params.count, entry.params.content, entry.params.timeout, entry.params.interval);
            fillCallbackData(jsonResult, ip.getHostAddress(), result, entry.params.count);
            LogUtil.i(TAG, "remote server response: " + jsonResult.optString("raw_info"));

        } catch(Exception e) {
            code = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            errMsg = e.toString();
            LogUtil.e(TAG,"executeOne Exception: " + errMsg);
            try {
                jsonResult.put("error", errMsg);
            } catch (Exception ignore){}
        }

        finalizeResult(entry, code, errMsg, jsonResult, startTime);
    }

    private void finalizeResult(TaskEntry entry, int code, String errMsg, JSONObject jsonResult, long startTime) {
        // The callback runs before the report, so executeTime in the report includes the time
        // spent in the callback.
        notifyCallback(entry, code, errMsg, jsonResult);
        reportTask(entry, code, errMsg, jsonResult, startTime);
    }

    // helpers
    private InetAddress resolveIp(String host){
        InetAddress ip = null;
        try{
            // getByName also takes literal IP strings. On failure this returns null, which
            // executeOne maps to ERROR_DATA_DNS_PARSE.
            ip = InetAddress.getByName(host);
        } catch(Exception e){
            LogUtil.e(TAG,"DNS resolve failed for host=" + host + " err=" + e.getMessage());
        }
        return ip;
    }

    // 供 executeOne 调用的数据结构：解析/校验后的常用字段
    private static final class TaskParams {
        final String host;
        final int port;
        final int count;
        final String content;
        final int timeout;
        final int interval;

        TaskParams(String host, int port, int count, int timeout, int interval, String content) {
            this.host = host;
            this.port = port;
            this.count = count;
            this.timeout = timeout;
            this.interval = interval;
            this.content = content;
        }
    }

    // 基于原始 extraData 解析并校验，返回完整 TaskParams；任一字段非法返回 null（一票否决）
    private TaskParams parseParams(HashMap<String, String> extraData) {
        // Host, port, count and content reject the whole task on the first bad value. Timeout and
        // interval fall back to defaults instead of rejecting.
        if(TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(TAG, "please init first");
            return null;
        }
        if(extraData == null) {
            LogUtil.e(TAG, "extraData is null");
            return null;
        }

        String host = parseHost(extraData);
        if (host == null) {
            return null;
        }
        Integer port = parsePort(extraData);
        if (port == null) {
            return null;
        }
        Integer count = parseCount(extraData);
        if (count == null) {
            return null;
        }
        String content = parseContent(extraData);
        if (content == null) {
            return null;
        }

        int timeout = parseTimeout(extraData);
        int interval = parseInterval(extraData);

        return new TaskParams(host, port, count, timeout, interval, content);
    }

    private void fillCallbackData(JSONObject callbackData, String resolvedIp, ArrayList<NetworkData> result, int count) {

        // Example with count 4 and RTTs 20, fail, 30, 10: raw_info "20 -1 30 10", min 10, max 30,
        // avg 20.0, loss (4-3)*100/4 = 25.
        StringBuilder rawResponse = new StringBuilder();
        StringBuilder rawInfo = new StringBuilder();

        int recePkg = 0;  // 收到数据的个数
        int totalRtt = 0;
        int maxRtt = 0;
        int minRtt = 0;
        for (NetworkData cur : result) {
            String rawContent = cur.mRawContent;
            // A null payload becomes "x" so raw_response keeps one token per result.
            if (rawContent == null) rawContent = "x";
            rawResponse.append(rawContent).append(' ');
            if (cur.mResult) {
                // 成功
                rawInfo.append(String.format(Locale.ENGLISH, "%d ", cur.mRTT));

                recePkg++;
                // minRtt uses 0 to mean unset, so it stays 0 when no packet succeeds, and so do
                // max and avg.
                if (minRtt == 0 || cur.mRTT < minRtt) minRtt = cur.mRTT;
                if (cur.mRTT > maxRtt) maxRtt = cur.mRTT;
                totalRtt += cur.mRTT;
            } else {
                // 失败
                rawInfo.append("-1 ");
            }
        }

        float avgRtt = 0f;
        if (recePkg != 0) {
            avgRtt = ((float) totalRtt) / recePkg;
        }
        int pkgLossRate = 0;
        if (count != 0) {
            int sendPkg = count;
            // Loss is measured against the requested count, not the result size, and integer
            // division truncates: 2 of 3 received gives 33.
            pkgLossRate = (sendPkg - recePkg) * 100 / sendPkg;
        }

        try {
            callbackData.put("ip", resolvedIp);
            // trim drops the trailing space left by the last append.
            callbackData.put("raw_info", rawInfo.toString().trim());
            callbackData.put("raw_response", rawResponse.toString().trim());
            callbackData.put("min_rtt", String.valueOf(minRtt));
            callbackData.put("max_rtt", String.valueOf(maxRtt));
            callbackData.put("avg_rtt", String.valueOf(avgRtt));
            callbackData.put("pkg_loss_rate", String.valueOf(pkgLossRate));
            callbackData.put("send_pkg", String.valueOf(count));
            callbackData.put("rece_pkg", String.valueOf(recePkg));
        } catch (Exception e) {
            LogUtil.e(TAG, "fillCallbackData Exception: " + e.getMessage());
        }
    }

    private void notifyCallback(TaskEntry entry, int code, String msg, JSONObject jsonResult) {
        LocalTaskParam data = entry.rawData;
        VmpCallback callback = entry.callback;
        try {
            // The payload is wrapped as {"localTaskApi": {code, msg, param, data, cmd}}.
            // Exceptions are logged and swallowed so the worker and eviction paths keep going, and
            // a null callback only skips delivery.
            JSONObject resultItem = new JSONObject();
            resultItem.put("code", code);
            resultItem.put("msg", msg);
            resultItem.put("param", com.belmeno.tgpatask.transceivertool.json.LocalTaskParam.generateJsonStr(data));
            resultItem.put("data", jsonResult);
            resultItem.put("cmd", data.cmd);

            JSONObject subRes = new JSONObject();
            subRes.put("localTaskApi", resultItem);

            if (callback != null) {
                callback.notifySystemInfo(subRes.toString());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "notifyCallback Exception: " + e.toString());
        }
    }

    private void reportTask(TaskEntry entry, int code, String msg, JSONObject jsonResult, long startTime) {
        LocalTaskParam data = entry.rawData;
        try {
            // executeTime is milliseconds from the start of executeOne until the report is built,
            // after the callback. invokeCode is always sent empty.
            long overTime = System.currentTimeMillis();
            long reportExecuteTime = overTime - startTime;
            HashMap<String, String> reportMap = new HashMap<>();
            reportMap.put("type", data.type);
            reportMap.put("cmd", data.cmd);
            reportMap.put("name", data.name);
            reportMap.put("param", LocalTaskParam.generateJsonStr(data));
            reportMap.put("taskUuid", entry.uuid);
            reportMap.put("invokeCode", "");
            reportMap.put("executeCode", String.valueOf(code));
            reportMap.put("executeTime", String.valueOf(reportExecuteTime));
            reportMap.put("executeResult", jsonResult.toString());
            ReportBase.report("localTaskApi", reportMap);
        } catch (Exception e) {
            LogUtil.e(TAG, "reportTask Exception: " + e.toString());
        }
    }

    private String parseHost(HashMap<String, String> extraData) {
        String host = extraData.get("host");
        // Values shorter than 4 characters are rejected, for example "a.b". No other format check
        // is made.
        if (host == null || host.length() < 4) {
            LogUtil.e(TAG,"invalid host");
            return null;
        }
        return host;
    }

    private Integer parsePort(HashMap<String, String> extraData) {
        try {
            // A missing key passes null to parseInt, which throws NumberFormatException, so this
            // returns null.
            int port = Integer.parseInt(extraData.get("port"));
            if (port < 1 || port > 65535) {
                LogUtil.e(TAG,"invalid port");
                return null;
            }
            return port;
        } catch (Exception e) {
            LogUtil.e(TAG,"invalid port: " + e.getMessage());
            return null;
        }
    }

    private Integer parseCount(HashMap<String, String> extraData) {
        try {
            // An absent key defaults to 1. A present but empty or non-numeric value fails, and
            // only 1 to 200 is accepted.
            int count = Integer.parseInt(extraData.containsKey("count") ? extraData.get("count") : "1");
            if (count < 1 || count > 200) {
                LogUtil.e(TAG,"invalid count");
                return null;
            }
            return count;
        } catch (Exception e) {
            LogUtil.e(TAG,"invalid count: " + e.getMessage());
            return null;
        }
    }

    private int parseTimeout(HashMap<String, String> extraData) {
        try {
            int value = Integer.parseInt(extraData.get("timeout"));
            // Both bounds are strict, so only 2 to 1499 is kept. A missing, unparsable or
            // out-of-range value gives 200.
            if (value > 1 && value < 1500) {
                return value;
            }
        } catch (Exception e) {
            return 200;
        }
        return 200;
    }

    private int parseInterval(HashMap<String, String> extraData) {
        try {
            int value = Integer.parseInt(extraData.get("interval"));
            // Any positive value is kept. Zero, negative, missing or unparsable values give 10.
            if (value > 0) {
                return value;
            }
        } catch (Exception e) {
            return 10;
        }
        return 10;
    }

    private String parseContent(HashMap<String, String> extraData) {
        String content = extraData.get("content");
        // Length is counted in Java chars and must be between 2 and 60000, inclusive.
        if (content == null || content.length() < 2 || content.length() > 60000) {
            LogUtil.e(TAG,"invalid content");
            return null;
        }
        return content;
    }


}
