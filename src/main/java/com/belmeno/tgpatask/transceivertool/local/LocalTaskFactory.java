/*
 * start2Execute is the entry point. It parses the JSON text into a LocalTaskParam, runs the
 * executor chosen by taskType, and notifies the game callback only when parsing or execution
 * fails. On success nothing is sent from here; results come from the executor's cloud report and
 * from any asynchronous task's own callback.
 */
package com.belmeno.tgpatask.transceivertool.local;

import android.util.Log;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.Locale;

import org.json.JSONObject;

public class LocalTaskFactory {
    /**
     * A fresh uuid is made on each call and shared by the executor and the tasks it starts. Any
     * Throwable turns into FAILED. For example, a null taskType skips both comparisons and throws
     * at getType(), which yields FAILED.
     */
    private static LocalTaskResult executeTypeTask(LocalTaskParam param, VmpCallback vmpCallback) {
        try {
            LocalTaskResult taskResult;
            String uuid = CosSigUtil.getUUID();
            if (param.taskType == LocalTaskType.TASK) {
                taskResult = new LocalTaskGeneralExecutor(param, uuid, vmpCallback).executeTask();
            } else if (param.taskType == LocalTaskType.MONITOR) {
                taskResult = new LocalTaskMonitorExecutor(param, uuid, vmpCallback).executeTask();
            } else {
                taskResult = new LocalTaskResult(ErrorCode.ERROR_PARAM_TASK_INVALID,
                        "check local task data type error! type: " + param.taskType.getType());
            }

            return taskResult;
        } catch(Throwable e) {
            LogUtil.i(ConfigConsts.LOG_TAG, "call localTask exception");
            LocalTaskResult taskResult = new LocalTaskResult(ErrorCode.FAILED, "call localTask exception");
            e.printStackTrace();

            return taskResult;
        }
    }

    /**
     * The inner object goes under "localTaskApi" as a JSON string, not as a nested object, and
     * "data" is always empty. Failures here are only logged, including a null customPipe.
     */
    private static void reportTaskExecuteResult2Game(LocalTaskResult result, LocalTaskParam param, String data, VmpCallback customPipe) {
        try {
            LogUtil.i(ConfigConsts.LOG_TAG, String.format(Locale.ENGLISH, "call localTask done, errorCode=%d, %s", result.errorCode.getKey(), result.errorDesc));

            JSONObject gameAppObj = new JSONObject();
            gameAppObj.put("code", result.errorCode.getKey());
            gameAppObj.put("msg", result.errorDesc);
            gameAppObj.put("param", data);
            gameAppObj.put("cmd", param.taskCMD);
            gameAppObj.put("type", param.taskType);
            gameAppObj.put("data", new JSONObject());

            JSONObject localTaskApiObj = new JSONObject();
            localTaskApiObj.put("localTaskApi", gameAppObj.toString());

            customPipe.notifySystemInfo(localTaskApiObj.toString());
        }catch (Throwable e) {
            Log.e(ConfigConsts.LOG_TAG, "make report data for game exception!");
            e.printStackTrace();
        }
    }

    public static void start2Execute(String data, VmpCallback customPipe) {
        LocalTaskParam param = new LocalTaskParam();
        // If parsing fails, param may be only partly filled. The raw input text is echoed back as
        // "param" with ERROR_PARAM_TASK_INVALID.
        if (param.parseJson(data)) {
            LocalTaskResult result = executeTypeTask(param, customPipe);
            // ErrorCode is an enum, so an identity check is enough. Every non-SUCCESS code,
            // including ERROR_CONFIG_FUNC_CLOSE, is passed on to the game.
            if (result.errorCode != ErrorCode.SUCCESS) {
                reportTaskExecuteResult2Game(result, param, data, customPipe);
            }
        } else {
            LocalTaskResult result = new LocalTaskResult(ErrorCode.ERROR_PARAM_TASK_INVALID, "parse local task data to json error!");
            reportTaskExecuteResult2Game(result, param, data, customPipe);
        }
    }
}
