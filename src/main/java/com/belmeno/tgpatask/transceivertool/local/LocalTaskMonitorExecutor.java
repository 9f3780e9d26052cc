/*
 * Handles local tasks of type MONITOR. After the global and per-command config checks, it starts
 * or stops the NetLatencyMonitor or UdpMonitor singleton according to the action, then reports the
 * dispatch code to the cloud. stop() takes no arguments, so it is not tied to this task's uuid or
 * parameters.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.Locale;

public class LocalTaskMonitorExecutor extends LocalTaskBaseExecutor {

    public LocalTaskMonitorExecutor(LocalTaskParam param, String uuid, VmpCallback vmpCallback) {
        super(param, uuid, vmpCallback);
    }

    @Override
    public LocalTaskResult executeTask() {
        //开关
        if (!TransceiverManager.getInstance().getControlConfig().getLocalMonitorAvailable()){
            LogUtil.i(ConfigConsts.LOG_TAG, "localMonitorApi 功能未打开");
            ErrorCode errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE;
            return new LocalTaskResult(errorCode, "config func is closed");
        }

        //指令开关检查
        LocalTaskCMD taskCMD = mLocalParam.taskCMD;
        // The command must appear in the monitor func list, which is separate from the local-task
        // func list that LocalTaskGeneralExecutor checks.
        if (!TransceiverManager.getInstance().getControlConfig().getLocalMonitorFuncList().contains(taskCMD.getCMD())) {
            LogUtil.i(ConfigConsts.LOG_TAG, String.format("localMonitorApi %s 功能未打开", taskCMD.getCMD()));
            ErrorCode errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE;
            return new LocalTaskResult(errorCode, "config is ok, but this func is closed");
        }

        int invokeCode;

        switch (taskCMD) {
            case ICMP:
            case PING: {
                String actionCode = mLocalParam.action;
                // The action is matched ignoring case. A null action throws, and LocalTaskFactory
                // reports that as FAILED.
                if (actionCode.compareToIgnoreCase("start") == 0) {
                    invokeCode = NetLatencyMonitor.getInstance().start(mLocalParam, mVmpCallback);
                } else if(actionCode.compareToIgnoreCase("stop") == 0) {
                    NetLatencyMonitor.getInstance().stop();
                    // stop() returns no code, so invokeCode is set to 0 whatever stopping did.
                    invokeCode = 0;
                } else {
                    invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                }
                break;
            }

            case UDP:{
                String actionCode = mLocalParam.action;
                if (actionCode.compareToIgnoreCase("start") == 0) {
                    invokeCode = UdpMonitor.getInstance().start(mLocalParam, mVmpCallback);
                } else if(actionCode.compareToIgnoreCase("stop") == 0) {
                    UdpMonitor.getInstance().stop();
                    invokeCode = 0;
                } else {
                    invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                }
                break;
            }

            default:
                invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                break;
        }

        // Only dispatched commands reach the cloud report. The two config-closed returns above
        // skip it.
        ErrorCode code = ErrorCode.getByCode(invokeCode);
        LocalTaskResult result = new LocalTaskResult(code, String.format(Locale.ENGLISH, "invokeCode is %d", invokeCode));
        reportTaskExecuteResult2Cloud(result);

        return result;
    }
}
