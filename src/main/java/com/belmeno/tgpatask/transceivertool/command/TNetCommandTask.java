/*
 * Base class for command tasks, holding the shared task fields (status, ID, input data, result
 * map, attempt count, error code) and the guard methods around a subclass's executeTask.
 * checkExecuteNum counts attempts, checkPramaResult hands off to the subclass's checkParamValid,
 * and checkState moves the status forward before a run. Each guard that fails sets both status and
 * errorCode itself, so a caller only needs the boolean. reportResult sends the result map once the
 * status is final, then marks the task UPLOAD.
 */
package com.belmeno.tgpatask.transceivertool.command;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Locale;

public abstract class TNetCommandTask {
    public final String tag = ConfigConsts.LOG_TAG + "_Task";

    public int status = TaskStatus.TODO.getKey();
    public long taskID = 0;
    public String name = "";
    public String type = "";
    public HashMap<String, String> data = null;
    public HashMap<String, String> result = null;
    public int executeCount = 0;
    public int errorCode = ErrorCode.SUCCESS.getKey();
    public String taskScene = "";

    public abstract void executeTask();

    public abstract boolean checkParamValid();


    public boolean checkExecuteNum() {
        // The count goes up before the test, so calls one to three return true and the fourth
        // returns false; the count stays on the instance across calls.
        executeCount++;
        if (executeCount > 3) {
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Discard: it has run 3 times", taskID));
            status = TaskStatus.DISCARD.getKey();
            errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
            return false;
        }
        return true;
    }

    public boolean checkPramaResult() {
        if (!checkParamValid()) {
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d Failed: checkParamValid false", taskID));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            return false;
        }
        return true;
    }

    public boolean checkState() {
        if (status == TaskStatus.TODO.getKey()) {
            status = TaskStatus.DOING.getKey();
        } else if (status == TaskStatus.DOING.getKey()) {
            status = TaskStatus.REDO.getKey();
        } else {
            LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d current status %d can not execute here,so this task is discarded!", taskID, status));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return false;
        }
        return true;
    }


    public void reportResult() {
        LogUtil.i(tag, "report status=" + status);
        if (status != TaskStatus.UPLOAD.getKey() && status != TaskStatus.REDO.getKey() && status != TaskStatus.DOING.getKey() && status != TaskStatus.TODO.getKey()) {
            ReportBase.report(type, result);
            status = TaskStatus.UPLOAD.getKey();
        }
    }


}
