/*
 * Base for local task executors: it keeps the parsed parameters, the task uuid and the callback.
 * Subclasses override executeTask and call reportTaskExecuteResult2Cloud with the code they got
 * when dispatching the task.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Locale;

public class LocalTaskBaseExecutor {
    protected VmpCallback mVmpCallback;
    protected LocalTaskParam mLocalParam;
    protected String mUuid;

    public LocalTaskBaseExecutor(LocalTaskParam param, String uuid, VmpCallback vmpCallback) {
        mLocalParam = param;
        mUuid = uuid;
        mVmpCallback = vmpCallback;
    }

    /**
     * The default does no work and returns SUCCESS. LocalTaskFactory only ever builds the
     * subclasses, which override it.
     */
    public LocalTaskResult executeTask() {
        return new LocalTaskResult(ErrorCode.SUCCESS, "execute success!");
    }

    public void reportTaskExecuteResult2Cloud(LocalTaskResult result) {
        LogUtil.i(ConfigConsts.LOG_TAG, String.format(Locale.ENGLISH, "call localTask done, errorCode=%d, %s", result.errorCode.getKey(), result.errorDesc));

        // invokeCode is the string key of the dispatch result's code. The execute fields are left
        // blank because asynchronous tasks such as LocalDns report those themselves under the same
        // uuid.
        String invokeCode = result.errorCode.getKeyStr();

        HashMap<String, String> reportMap = new HashMap<>();
        reportMap.put("type", mLocalParam.type);
        reportMap.put("cmd", mLocalParam.cmd);
        reportMap.put("name", mLocalParam.name);
        reportMap.put("action", mLocalParam.action);
        reportMap.put("param", mLocalParam.data);
        reportMap.put("taskUuid", mUuid);
        reportMap.put("invokeCode", invokeCode);
        reportMap.put("executeCode", "");
        reportMap.put("executeTime", "");
        reportMap.put("executeResult", "");

        ReportBase.report("localTaskApi", reportMap);
    }
}
