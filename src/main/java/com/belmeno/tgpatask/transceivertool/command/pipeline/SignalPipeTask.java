/*
 * Runs one signal-pipe command task: the constructor copies the incoming parameters and pre-fills
 * a report map, checkParamValid screens and normalises the parameters, and executeTask dispatches
 * the signal. Two reserved signals are handled inside the SDK by openSDKLogMode and
 * closeSDKLogMode, and any other signal is passed as JSON to the callback registered on
 * TransceiverManager. Every branch writes its outcome into the shared status, errorCode and result
 * fields, and the finally block stamps the event code and total time.
 */
package com.belmeno.tgpatask.transceivertool.command.pipeline;

import android.content.Context;
import android.util.Log;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 描述：通道任务SignalPipeTask
 */
public class SignalPipeTask extends TNetCommandTask {
    /**
     * Every report key is seeded with an empty string, so the result map has the same keys
     * whichever branch runs later. putAll copies the caller's entries into a new HashMap, so later
     * changes to that map do not reach this task; a null map throws here.
     */
    public SignalPipeTask(String taskName, long taskUniqID, String type, Map<String, String> map, String threadUniqueId) {
        this.name = taskName;
        this.taskScene = threadUniqueId;
        this.taskID = taskUniqID;
        this.type = type;
        this.result = new HashMap<>();
        this.data = new HashMap<>();
        this.data.putAll(map);
        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(taskUniqID));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", taskName);
        result.put("client_addr", "");
        result.put("network_type", "");
        result.put("signal_name", "");
        result.put("signal_time", "");
        result.put("signal_result", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    @Override
    public boolean checkParamValid() {
        if (this.data == null) {
            return false;
        }
        if (!this.data.containsKey("type")) {
            return false;
        }
        // The signal must be non-null and 1 to 2048 characters long, inclusive: an empty string
        // fails, and so does a 2049-character one.
        if (!this.data.containsKey("signal") || this.data.get("signal") == null || this.data.get("signal").length() < 1 || this.data.get("signal").length() > 2048) {
            return false;
        }
        // A missing or null sensitiveInfo is replaced by an empty string, so later readers of data
        // always get a non-null value for this key.
        if (!this.data.containsKey("sensitiveInfo")) {
            this.data.put("sensitiveInfo", "");
        } else if (this.data.get("sensitiveInfo") == null) {
            this.data.put("sensitiveInfo", "");
        }
        return true;
    }

    @Override
    public void executeTask() {
        long startTime = System.currentTimeMillis();
        LogUtil.i(this.tag, String.format(Locale.ENGLISH, "TaskId=%d Begin: msg=%s,startTimeStamp=%d", new Object[]{
                Long.valueOf(this.taskID), this.data.toString(), Long.valueOf(startTime)}));
        String signalCtx = null;
        // This check sits outside the try, so returning here skips the finally block; event_code
        // and event_total_time then keep their empty seeded values.
        if (!TransceiverManager.getInstance().getControlConfig().getSignalpipeAvailable()) {
            LogUtil.d(this.tag, "[SignalPipeTask.executeTask] failed,callback func is closed");
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
            return;
        }
        try {
            // The task type must appear in the configured release list before any signal is
            // handled.
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(this.type)) {
                LogUtil.e(this.tag, String.format("forbidden task type %s", new Object[]{this.name}));
                this.errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
            } else if (!checkOSVerion()) {
                LogUtil.e(this.tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: CheckOSVerion fail", new Object[]{
                        Long.valueOf(this.taskID)}));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_OSVERSION_UNSUPPORT.getKey();
            } else {
                signalCtx = this.data.get("signal");
                if (signalCtx == null) {
                    LogUtil.e(this.tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: CheckContext fail", new Object[]{
                            Long.valueOf(this.taskID)}));
                    this.status = TaskStatus.FAILED.getKey();
                    this.errorCode = ErrorCode.ERROR_AUTH_DECRYPT.getKey();
                } else {
                    // Two reserved signals switch the SDK debug log on and off; anything else goes to the game callback
                    if (signalCtx.compareToIgnoreCase("D00QPGxYAdSXy67zRwv") == 0) {
                        LogUtil.i(this.tag, String.format(Locale.ENGLISH, "TaskId=%d signalCtx=%s:sdk openSDKLogMode execute begin ", new Object[]{
                                Long.valueOf(this.taskID), signalCtx}));
                        long sigBeginTime = System.currentTimeMillis();
                        int ret = openSDKLogMode();
                        // signal_time is the wall-clock duration of the handler call in
                        // milliseconds, measured separately from event_total_time.
                        this.result.put("signal_time", String.valueOf(System.currentTimeMillis() - sigBeginTime));
                        LogUtil.i(this.tag, String.format(Locale.ENGLISH, "TaskId=%d signalCtx=%s:sdk openSDKLogMode execute end ", new Object[]{
                                Long.valueOf(this.taskID), signalCtx}));
                        this.result.put("signal_result", String.valueOf(ret));
                        this.errorCode = ErrorCode.SUCCESS.getKey();
                    } else {
                        if (signalCtx.compareToIgnoreCase("D99QmaNDQhsfTUJMkWj") == 0) {
                            LogUtil.i(this.tag, String.format(Locale.ENGLISH, "TaskId=%d signalCtx=%s:sdk closeSDKLogMode execute begin ", new Object[]{
                                    Long.valueOf(this.taskID), signalCtx}));
                            long sigBeginTime2 = System.currentTimeMillis();
                            int ret2 = closeSDKLogMode();
                            this.result.put("signal_time", String.valueOf(System.currentTimeMillis() - sigBeginTime2));
                            LogUtil.i(this.tag, String.format(Locale.ENGLISH, "TaskId=%d signalCtx=%s:sdk closeSDKLogMode execute end ", new Object[]{
                                    Long.valueOf(this.taskID), signalCtx}));
                            this.result.put("signal_result", String.valueOf(ret2));
                            this.errorCode = ErrorCode.SUCCESS.getKey();
                        } else if (TransceiverManager.getInstance().signalPipeCallback == null) {
                            LogUtil.i(this.tag, String.format(Locale.ENGLISH, "TaskId=%d Fail:game callback unregisted ", new Object[]{
                                    Long.valueOf(this.taskID)}));
                            this.result.put("signal_time", "0");
                            this.result.put("signal_result", ErrorCode.ERROR_PROCESS_NO_CMD.getKeyStr());
                            this.errorCode = ErrorCode.ERROR_PROCESS_NO_CMD.getKey();
                        } else {
                            LogUtil.i(this.tag, String.format(Locale.ENGLISH, "TaskId=%d signalCtx=%s:game callback execute begin ", new Object[]{
                                    Long.valueOf(this.taskID), signalCtx}));
                            long sigBeginTime3 = System.currentTimeMillis();
                            // The callback receives a JSON object whose single "signalpipe" field
                            // holds the signal text. A JSONException or an exception from the
                            // callback lands in the catch block below.
                            int ret3 = TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(new JSONObject().put("signalpipe", signalCtx).toString());
                            this.result.put("signal_time", String.valueOf(System.currentTimeMillis() - sigBeginTime3));
                            LogUtil.i(this.tag, String.format(Locale.ENGLISH, "TaskId=%d signalCtx=%s:game callback execute end ", new Object[]{
                                    Long.valueOf(this.taskID), signalCtx}));
                            // signal_result carries the game callback's return value.
                            this.result.put("signal_result", String.valueOf(ret3));
                            this.errorCode = ErrorCode.SUCCESS.getKey();
                        }
                    }
                    // These three fields are filled after any of the three dispatch branches, so a
                    // handled signal always reports address, network type and signal name.
                    this.result.put("client_addr", TransceiverManager.getInstance().localIp4);
                    this.result.put("network_type", TransceiverManager.getInstance().netaccesstype);
                    this.result.put("signal_name", signalCtx);
                    this.status = TaskStatus.DONE.getKey();
                }
            }
        } catch (Exception e) {
            // Any exception overrides the status and error code, but result entries written before
            // the failure stay in place.
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.i(this.tag, String.format(Locale.ENGLISH, "TaskId=%d Fail:%s ", new Object[]{Long.valueOf(this.taskID), e.toString()}));
        } finally {
            LogUtil.i(this.tag, String.format(Locale.ENGLISH, "TaskId=%d End ", new Object[]{Long.valueOf(this.taskID)}));
            // This runs for every path inside the try, so event_code always reflects the final
            // errorCode. Example: a start at 1000 ms and an end at 1250 ms give event_total_time
            // "250".
            this.result.put("event_code", String.valueOf(this.errorCode));
            long spentTime = System.currentTimeMillis() - startTime;
            this.result.put("event_total_time", String.valueOf(spentTime));
        }
    }

    private boolean checkOSVerion() {
        return true;
    }

    /**
     * Returns an ErrorCode key instead of throwing, and executeTask stores it in signal_result.
     */
    private int openSDKLogMode() {
        Context appContext = TransceiverManager.getInstance().getAppContext();
        // Without an application context no storage path can be resolved, so the init error key is
        // returned.
        if (appContext == null) {
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        try {
            String path = FileUtil.getExFileDir(appContext);
            // The debug marker file lives at <external files dir>/ENQSDK/vmpdebug.log, the same
            // path that closeSDKLogMode deletes.
            String prefixPath = String.format("%s/ENQSDK/%s", new Object[]{path, "vmpdebug.log"});
            // The directory is created before the file so that createFile has a parent to write
            // into.
            FileUtil.createDirs(String.format("%s/ENQSDK/", new Object[]{path}));
            FileUtil.createFile(prefixPath);
            // The log level is raised to 2 only when LogUtil accepts the file. If the check fails,
            // the method still reports success.
            if (LogUtil.checkDebugLogFile(prefixPath)) {
                LogUtil.d(this.tag, "found log file. logfile path: " + prefixPath);
                LogUtil.setLevel(2);
            }
        } catch (Exception e) {
            LogUtil.e(this.tag, e.toString());
            // Any failure while creating the path or the file is reported as a system I/O error.
            return ErrorCode.ERROR_SYSTEM_IO.getKey();
        }
        LogUtil.i(this.tag, "开启SDK日志模式成功");
        return ErrorCode.SUCCESS.getKey();
    }

    private int closeSDKLogMode() {
        // Null-context handling matches openSDKLogMode.
        Context appContext = TransceiverManager.getInstance().getAppContext();
        if (appContext == null) {
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        try {
            String path = FileUtil.getExFileDir(appContext);
            String prefixPath = String.format("%s/ENQSDK/%s", new Object[]{path, "vmpdebug.log"});
            File logFile = new File(prefixPath);
            // The marker file is removed only if it exists, and the boolean result of delete is
            // logged at verbose level.
            if (logFile.exists()) {
                LogUtil.v(this.tag, String.valueOf(logFile.delete()));
            }
            // closeAllLogMode runs whether or not a file was found, so log modes are closed even
            // when no marker existed.
            LogUtil.closeAllLogMode();
            Log.i(this.tag, "Close SDK log mode success");
            return ErrorCode.SUCCESS.getKey();
        } catch (Exception e) {
            // Exceptions from path lookup, deletion or closing are mapped to the system I/O error
            // key.
            LogUtil.e(this.tag, e.toString());
            return ErrorCode.ERROR_SYSTEM_IO.getKey();
        }
    }
}
