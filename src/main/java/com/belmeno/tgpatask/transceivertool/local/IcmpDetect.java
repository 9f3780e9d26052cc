/*
 * Runs ICMP ping tasks one at a time on a background worker and reports each result twice: to the
 * caller's VmpCallback and through ReportBase. exceuteLocalTask validates the string map into
 * TaskParams, wraps it in a TaskEntry and appends it to a bounded deque, evicting the oldest entry
 * when the deque is full. It then starts a DrainWorker only if workerRunning was false. The worker
 * polls entries in FIFO order into executeOne, which resolves the host, calls the native ping and
 * turns the semicolon-separated reply into RTT and loss statistics. The workerRunning flag and the
 * taskQueue lock together keep at most one worker draining the deque.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class IcmpDetect implements ILocalTask {
    private static final String TAG = ConfigConsts.LOG_TAG + "_IcmpDetect";

    /**
     * Capacity used both as the deque bound and in the explicit size check in exceuteLocalTask;
     * the ninth pending task pushes out the oldest.
     */
    private static final int MAX_QUEUE_SIZE = 8;

    private final LinkedBlockingDeque<TaskEntry> taskQueue = new LinkedBlockingDeque<>(MAX_QUEUE_SIZE);
    /**
     * True while a DrainWorker is submitted or running; it is set with compareAndSet so concurrent
     * submitters start at most one worker.
     */
    private final AtomicBoolean workerRunning = new AtomicBoolean(false);

    /**
     * Empties the deque when no worker could be scheduled. Every pending entry gets a callback
     * with ERROR_TASK_OVER_MAXIMUM and an empty data object, and none of these entries is passed
     * to reportTask.
     */
    private void drainQueueWithError(String errorMsg) {
        TaskEntry entry;
        while ((entry = taskQueue.pollFirst()) != null) {
            notifyCallback(entry, ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey(), errorMsg, new JSONObject());
        }
    }

    /**
     * Every path through this method reaches finalizeResult exactly once, so each executed entry
     * gets one callback and one report. begin is taken before DNS, so executeTime covers name
     * resolution and the ping.
     */
    private void executeOne(TaskEntry entry) {
        JSONObject jsonInfo = new JSONObject();
        int code = ErrorCode.SUCCESS.getKey();
        long begin = System.currentTimeMillis();
        String msg = "";
        try {
            // Refresh network info when the task runs, not when it is queued
            TransceiverManager.getInstance().refreshNetworkInfo();

            // A null address ends the task with ERROR_DATA_DNS_PARSE and an empty data object, and
            // the native ping is not called.
            InetAddress ip = resolveIp(entry.params.host);
            if (ip == null) {
                code = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
                msg = "DNS resolve failed: " + entry.params.host;
                finalizeResult(entry, code, msg, jsonInfo, begin);
                return;
            }

            // The payload length is the validated size (16 to 1472), so the buffer is never empty.
            byte[] sendBuf = new byte[entry.params.size];
            String response = NativeManager.getInstance().ping(ip.getHostAddress(), sendBuf, entry.params.count, entry.params.interval, entry.params.timeout);
            // A null reply from the native layer is mapped to ERROR_HTTP_RESP_NULL; any non-null
            // string, even an empty one, goes to fillIcmpData.
            if (response == null) {
                code = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                msg = "detect failed response:null";
                LogUtil.e(TAG, msg);
                finalizeResult(entry, code, msg, jsonInfo, begin);
                return;
            }
            fillIcmpData(jsonInfo, ip.getHostAddress(), response, entry.params.count);
            LogUtil.i(TAG, "remote server response: " + response);
        } catch (Exception e) {
            // Any exception, including one from refreshNetworkInfo or the native call, becomes
            // ERROR_TASK_FAIL_UNKNOWN. Its text is stored under "error" so the report carries it
            // too.
            code = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            msg = e.toString();
            LogUtil.e(TAG, "executeOne Exception: " + msg);
            try {
                jsonInfo.put("error", msg);
            } catch (Exception ignored) {}
        }
        finalizeResult(entry, code, msg, jsonInfo, begin);
    }

    /**
     * Parses the reply as semicolon-separated RTT values; empty pieces, "-1.000" and unparsable
     * pieces are not counted as received. For "12.5;-1.000;10.0;" with count 3 the result is
     * received 2, min 10.0, max 12.5 and avg 11.25.
     */
    private void fillIcmpData(JSONObject jsonInfo, String ip, String response, int count) {
        String[] values = response.split(";");
        int receive_count = 0;
        float min = 0;
        float max = 0;
        float sum = 0;
        for (String value : values) {
            if (value.isEmpty() || value.equalsIgnoreCase("-1.000")) {
                continue;
            }
            try {
                float time = Float.parseFloat(value);
                ++receive_count;
                // min starts at 0 and 0 is treated as unset, so the first counted value always
                // replaces it.
                if (min == 0 || (time < min)) {
                    min = time;
                }
                if (time > max) {
                    max = time;
                }
                sum += time;
            } catch (NumberFormatException ignored) {}
        }
        float avg = (receive_count == 0 ? 0 : (sum / receive_count));
        // Computed in int arithmetic before widening to float. For example, count 3 with 2
        // received gives 100*1/3 = 33, stored as "33.0"; count 0 gives 0.
        float loss_rate = (count == 0 ? 0 : 100 * (count - receive_count) / count);
        try {
            jsonInfo.put("ip", ip);
            // raw_info keeps the native reply with its separators turned into spaces.
            jsonInfo.put("raw_info", response.replace(';', ' ').trim());
            jsonInfo.put("min_rtt", String.valueOf(min));
            jsonInfo.put("max_rtt", String.valueOf(max));
            jsonInfo.put("avg_rtt", String.valueOf(avg));
            jsonInfo.put("pkg_loss_rate", String.valueOf(loss_rate));
            jsonInfo.put("send_pkg", String.valueOf(count));
            jsonInfo.put("rece_pkg", String.valueOf(receive_count));
        } catch (Exception e) {
            LogUtil.e(TAG, "fillIcmpData Exception: " + e.getMessage());
        }
    }

    /**
     * Runs the callback first, then the report; both helpers catch their own exceptions, so a
     * failure in one does not skip the other.
     */
    private void finalizeResult(TaskEntry entry, int code, String msg, JSONObject jsonInfo, long begin) {
        notifyCallback(entry, code, msg, jsonInfo);
        reportTask(entry, code, msg, jsonInfo, begin);
    }

    /**
     * Wraps the result as {"localTaskApi": {code, msg, param, data, cmd}}. A null callback is
     * skipped silently, but the JSON is still built.
     */
    private void notifyCallback(TaskEntry entry, int code, String msg, JSONObject jsonInfo) {
        try {
            JSONObject infoJson = new JSONObject();
            infoJson.put("code", code);
            infoJson.put("msg", msg);
            infoJson.put("param", LocalTaskParam.generateJsonStr(entry.rawData));
            infoJson.put("data", jsonInfo);
            infoJson.put("cmd", entry.rawData.cmd);
            JSONObject finalRet = new JSONObject();
            finalRet.put("localTaskApi", infoJson);
            if (entry.callback != null) {
                entry.callback.notifySystemInfo(finalRet.toString());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "notifyCallback Exception: " + e.toString());
        }
    }

    /**
     * A missing "count" defaults to 1; values outside 1 to 200 or non-numeric text return null,
     * which rejects the whole task.
     */
    private Integer parseCount(HashMap<String, String> extraData) {
        try {
            String rawCount;
            if (extraData.containsKey("count")) {
                rawCount = extraData.get("count");
            } else {
                rawCount = "1";
            }
            int count = Integer.parseInt(rawCount);
            if ((count < 1) || (count > 200)) {
                LogUtil.e(TAG, "invalid count");
                return null;
            }
            return Integer.valueOf(count);
        } catch (Exception e) {
            LogUtil.e(TAG, "invalid count: " + e.getMessage());
            return null;
        }
    }

    /**
     * Checks only that the host is present and at least 4 characters long; whether it resolves is
     * checked later in executeOne.
     */
    private String parseHost(HashMap<String, String> extraData) {
        String host = extraData.get("host");
        if (host == null || host.length() < 4) {
            LogUtil.e(TAG, "invalid host");
            return null;
        }
        return host;
    }

    /**
     * Unlike count and size, a missing, non-numeric or out-of-range interval (valid 1 to 1499)
     * falls back to 10 instead of rejecting the task.
     */
    private int parseInterval(HashMap<String, String> extraData) {
        try {
            int interval = Integer.parseInt(extraData.get("interval"));
            if (interval <= 0 || interval >= 1500) {
                return 10;
            }
            return interval;
        } catch (Exception ignored) {
            return 10;
        }
    }

    /**
     * Shared by checkParam and exceuteLocalTask. It returns null as soon as the context, the map,
     * host, count or size fails, while timeout and interval always yield a value.
     */
    private TaskParams parseParams(HashMap<String, String> extraData) {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(TAG, "please init first");
            return null;
        }

        if (extraData == null) {
            LogUtil.e(TAG, "extraData is null");
            return null;
        }
        String host = parseHost(extraData);
        if (host == null) {
            return null;
        }
        Integer count = parseCount(extraData);
        if (count == null) {
            return null;
        }
        Integer size = parseSize(extraData);
        if (size == null) {
            return null;
        }
        int timeout = parseTimeout(extraData);
        int interval = parseInterval(extraData);
        return new TaskParams(host, count, size, timeout, interval);
    }

    /**
     * A missing size defaults to 16; values below 16 or above 1472 reject the task.
     */
    private Integer parseSize(HashMap<String, String> extraData) {
        try {
            String rawSize;
            if (extraData.containsKey("size")) {
                rawSize = extraData.get("size");
            } else {
                rawSize = String.valueOf(16);
            }
            int size = Integer.parseInt(rawSize);
            if ((size < 16)|| (size > 1472)) {
                LogUtil.e(TAG, "invalid size");
                return null;
            }
            return Integer.valueOf(size);
        } catch (Exception e) {
            LogUtil.e(TAG, "invalid size: " + e.getMessage());
            return null;
        }
    }

    /**
     * Integer.parseInt(null) throws when "timeout" is absent, so a missing key lands in the catch
     * and becomes 1000. Accepted values run from 2 to 1000.
     */
    private int parseTimeout(HashMap<String, String> extraData) {
        try {
            int timeout = Integer.parseInt(extraData.get("timeout"));
            if ((timeout <= 1) || (timeout > 1000)) {
                return 1000;
            }
            return timeout;
        } catch (Exception ignored) {
            return 1000;
        }
    }

    /**
     * executeTime runs from begin to this call, which comes after the callback has already run, so
     * it includes the callback's time.
     */
    private void reportTask(TaskEntry entry, int code, String invokeMsg, JSONObject jsonInfo, long begin) {
        try {
            long end = System.currentTimeMillis();
            long executeTime = end - begin;
            HashMap<String, String> map = new HashMap<>();
            map.put("type", entry.rawData.type);
            map.put("cmd", entry.rawData.cmd);
            map.put("name", entry.rawData.name);
            map.put("param", LocalTaskParam.generateJsonStr(entry.rawData));
            map.put("taskUuid", entry.uuid);
            map.put("invokeCode", "");
            map.put("executeCode", String.valueOf(code));
            map.put("executeTime", String.valueOf(executeTime));
            map.put("executeResult", jsonInfo.toString());
            ReportBase.report("localTaskApi", map);
        } catch (Exception e) {
            LogUtil.e(TAG, "reportTask Exception: " + e.toString());
        }
    }

    private InetAddress resolveIp(String host)
    {
        try {
            // Accepts both literal addresses and host names; any failure is logged and returned as
            // null, which executeOne maps to a DNS error.
            return InetAddress.getByName(host);
        } catch (Exception e) {
            LogUtil.e(TAG, "DNS resolve failed for host=" + host + " err=" + e.getMessage());
            return null;
        }
    }

    /**
     * Validates without queueing. A missing app context gives ERROR_DATA_INIT_INVALID here, while
     * every other rejection from parseParams becomes ERROR_PARAM_TASK_INVALID.
     */
    @Override
    public int checkParam(HashMap<String, String> extraData) {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        if (extraData == null) {
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        TaskParams params = parseParams(extraData);
        if (params != null) {
            return ErrorCode.SUCCESS.getKey();
        }
        return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
    }

    /**
     * Returns SUCCESS once the entry is queued; the ping result, an eviction or a scheduling
     * failure arrives later, only through the callback.
     */
    @Override
    public int exceuteLocalTask(LocalTaskParam param, String taskId, VmpCallback callback) {
        if (param == null || param.param == null) {
            LogUtil.e(TAG, "extraData or param is null");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        TaskParams params = parseParams(param.param);
        if (params == null) {
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        TaskEntry entry = new TaskEntry(params, param, taskId, callback);
        // The size check, eviction and append run under the taskQueue lock, so two submitters
        // cannot both see room and overflow the deque. The same lock guards the worker's re-check.
        synchronized (taskQueue) {
            if (taskQueue.size() >= MAX_QUEUE_SIZE) {
                TaskEntry evicted = taskQueue.pollFirst();
                if (evicted != null) {
                    LogUtil.w(TAG, "task queue full, evict oldest task uuid=" + evicted.uuid);
                    // The evicted entry gets a callback but no report.
                    notifyCallback(evicted, ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey(),
                            "task queue full, evicted", new JSONObject());
                }
            }
            taskQueue.offerLast(entry);
        }

        // If the flag was already true, the running worker will poll this entry, or the re-check
        // in its finally block will start a new worker for it.
        if (workerRunning.compareAndSet(false, true)) {
            // When the executor refuses the worker, the flag is cleared and all pending entries,
            // including this one, are failed via drainQueueWithError, yet this method still
            // returns SUCCESS.
            if (!ThreadPoolManager.getInstance().executeTaskByCachedExecutor(new DrainWorker())) {
                workerRunning.set(false);
                LogUtil.e(TAG, "cachedExecutor is full, clearing pending tasks");
                drainQueueWithError("cachedExecutor is full");
            }
        }
        return ErrorCode.SUCCESS.getKey();
    }

    private static final class TaskParams {
        final String host;
        final int count;
        final int size;
        final int timeout;
        final int interval;

        TaskParams(String host, int count, int size, int timeout, int interval) {
            this.host = host;
            this.count = count;
            this.size = size;
            this.timeout = timeout;
            this.interval = interval;
        }
    }

    /**
     * Binds the validated parameters to the original request, task id and callback; rawData
     * supplies type, cmd, name and param for the callback and the report.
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

    private class DrainWorker implements Runnable {
        @Override
        public void run() {
            try {
                TaskEntry entry;
                // pollFirst returns null as soon as the deque is empty, which ends this worker;
                // entries run strictly one after another.
                while ((entry = taskQueue.pollFirst()) != null) {
                    executeOne(entry);
                }
            } finally {
                boolean needRetry;
                workerRunning.set(false);
                // Re-check: a task may have been enqueued after the poll loop ended but
                // before workerRunning was cleared, so no new worker was started for it.
                synchronized (taskQueue) {
                    needRetry = !taskQueue.isEmpty() && workerRunning.compareAndSet(false, true);
                }
                // If resubmitting the follow-up worker fails, the flag is released and the
                // remaining entries are failed rather than left waiting for a worker that never
                // runs.
                if (needRetry &&
                        !ThreadPoolManager.getInstance().executeTaskByCachedExecutor(new DrainWorker())) {
                    workerRunning.set(false);
                    LogUtil.e(TAG, "cachedExecutor is full on drain retry, clearing pending tasks");
                    drainQueueWithError("cachedExecutor is full on retry");
                }
            }
        }
    }
}
