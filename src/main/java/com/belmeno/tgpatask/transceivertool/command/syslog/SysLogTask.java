package com.belmeno.tgpatask.transceivertool.command.syslog;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.transferfile.TransferFileTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * 系统日志任务: dumps the system log (logcat) to ENQSDK/syslog.log in the app's files directory,
 * then zips and uploads that file like a "log" task with the same message fields.
 */
public class SysLogTask extends TransferFileTask {
    private static final String SYSLOG_PATH = "ENQSDK/syslog.log";

    public SysLogTask(String name, long taskID, String type, HashMap<String, String> msg, String taskScene) {
        super(name, taskID, type, msg, taskScene);
        data.put("logPath", SYSLOG_PATH);
    }

    @Override
    public void executeTask() {
        File logFile = new File(FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), SYSLOG_PATH);
        FileUtil.createDirs(logFile.getParent());
        try {
            Process process = new ProcessBuilder("logcat", "-d", "-v", "time")
                    .redirectErrorStream(true).redirectOutput(logFile).start();
            process.waitFor();
        } catch (Exception e) {
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: logcat %s", taskID, e.toString()));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_PROCESS_EXECUTE_READ.getKey();
            result.put("event_code", String.valueOf(errorCode));
            return;
        }
        super.executeTask();
    }
}
