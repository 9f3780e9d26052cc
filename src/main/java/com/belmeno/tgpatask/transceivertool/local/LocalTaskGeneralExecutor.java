/*
 * Executes local tasks of type TASK. executeTask sends TAPD, TAPDOPTION and TAPDTEMP to
 * executeTapdTask and every other command to executeLocalTask. Both first check switches in the
 * control config, then call a task class whose exceuteLocalTask returns an int code, and turn that
 * code back into an ErrorCode with getByCode. Only executeLocalTask sends the cloud report after
 * dispatching. Early config-closed returns send no cloud report and reach the game only through
 * LocalTaskFactory.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;

import java.util.Locale;

public class LocalTaskGeneralExecutor extends LocalTaskBaseExecutor {

    public LocalTaskGeneralExecutor(LocalTaskParam param, String uuid, VmpCallback vmpCallback) {
        super(param, uuid, vmpCallback);
    }

    /**
     * Two gates must pass before dispatch: the global local-task switch, and the func list
     * containing this command's getCMD() string.
     */
    public LocalTaskResult executeLocalTask(LocalTaskCMD taskCMD) {
        //开关
        if (!TransceiverManager.getInstance().getControlConfig().getLocalTaskAvailable()){
            ErrorCode errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE;
            return new LocalTaskResult(errorCode, "localTaskApi config func is closed!");
        }

        //指令开关检查
        if (!TransceiverManager.getInstance().getControlConfig().getLocalTaskFuncList().contains(taskCMD.getCMD())) {
            ErrorCode errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE;
            return new LocalTaskResult(errorCode, String.format("localTaskApi %s 功能未打开 , all fuc: %s",
                    taskCMD.getCMD(), TransceiverManager.getInstance().getControlConfig().getLocalTaskFuncList().toString()));
        }

        // invokeCode is the synchronous dispatch code. Tasks such as LocalDns keep running on the
        // thread pool after this method returns.
        int invokeCode;

        switch (taskCMD) {
            case LOG:
                UploadFile uploadTask = new UploadFile();
                invokeCode = uploadTask.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                break;

            case DNS:
                LocalDns dnsDetect = new LocalDns();
                invokeCode = dnsDetect.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                break;

            case COUTOMEPIPE:
                CustomPipe cumtomePipe = new CustomPipe();
                invokeCode = cumtomePipe.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                break;

            case ICMP:
            // ICMP and PING share the same IcmpDetect task.
            case PING: {
                IcmpDetect icmpTask = new IcmpDetect();
                invokeCode = icmpTask.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                break;
            }

            case UDP: {
                UdpDetect udpTask = new UdpDetect();
                invokeCode = udpTask.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                break;
            }

            case QOS:
                // The action is compared case-insensitively, so "Start" and "START" both start.
                // Any other value gives ERROR_PARAM_TASK_INVALID. A null action throws, and
                // LocalTaskFactory's catch turns that into FAILED.
                String opCode = mLocalParam.action;
                if (opCode.compareToIgnoreCase("start") == 0) {
                    QosService qosInstance = QosService.getInstance();
                    invokeCode = qosInstance.startQosApp(mLocalParam);
                } else if(opCode.compareToIgnoreCase("stop") == 0) {
                    QosService qosInstance = QosService.getInstance();
                    invokeCode = qosInstance.stopQosApp(mLocalParam);
                } else {
                    invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                }
                break;

            default:
                invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                break;
        }

        // The int code is mapped back to the enum, and LocalTaskFactory compares that enum with
        // SUCCESS to decide whether the game is notified.
        ErrorCode code = ErrorCode.getByCode(invokeCode);
        LocalTaskResult result = new LocalTaskResult(code, String.format(Locale.ENGLISH, "invokeCode is %d", invokeCode));
        reportTaskExecuteResult2Cloud(result);

        return result;
    }

    /**
     * TAPD commands are gated only by the TAPD availability switch, not by a func list. The result
     * is returned without a cloud report.
     */
    public LocalTaskResult executeTapdTask(LocalTaskCMD taskCMD) {
        //开关
        if (!TransceiverManager.getInstance().getControlConfig().getLocalTapdAvailable()){
            ErrorCode errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE;
            return new LocalTaskResult(errorCode, "localTapdApi config func is closed!");
        }

        int invokeCode;
        switch (taskCMD) {
            case TAPDTEMP:
                QueryTapdTemp queryTapdTemp = new QueryTapdTemp();
                invokeCode = queryTapdTemp.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                break;
            case TAPDOPTION:
                QueryTapdOption queryTapdOption = new QueryTapdOption();
                invokeCode = queryTapdOption.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                break;
            case TAPD:
                UploadTapdFile uploadTapdFile = new UploadTapdFile();
                invokeCode = uploadTapdFile.exceuteLocalTask(mLocalParam, mUuid, mVmpCallback);
                break;
            default:
                invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                break;
        }

        ErrorCode code = ErrorCode.getByCode(invokeCode);
        LocalTaskResult taskResult = new LocalTaskResult(code, String.format(Locale.ENGLISH, "invokeCode is %d", invokeCode));
        return taskResult;
    }

    @Override
    public LocalTaskResult executeTask() {
        LocalTaskResult result;
        LocalTaskCMD taskCMD = mLocalParam.taskCMD;
        if(taskCMD == LocalTaskCMD.TAPD || taskCMD == LocalTaskCMD.TAPDOPTION || taskCMD == LocalTaskCMD.TAPDTEMP) {
            result = executeTapdTask(taskCMD);
        } else {
            result = executeLocalTask(taskCMD);
        }
        return result;
    }
}
