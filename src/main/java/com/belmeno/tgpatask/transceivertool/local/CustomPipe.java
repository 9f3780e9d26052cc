/*
 * Checks a local task's parameter map and then sends a custom-pipe request to the configured host
 * from a pooled thread. The success code goes back to the caller before any network work starts.
 * The Runnable builds the request body from the task parameters and posts it. In its finally block
 * it packs the result code, message, original parameters and response into a JSON payload for the
 * callback, and into a flat report map. The manager must already hold an app context and a base
 * config.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.CustomPipeReq;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.util.HashMap;

import org.json.JSONObject;

public class CustomPipe implements ILocalTask {
    @Override
    public int checkParam(HashMap<String, String> params) {
        // Returns the app-context error before looking at any parameter. A cmdId that is absent,
        // null or shorter than two characters gives the task-invalid code: "7" fails and "12"
        // passes.
        int errCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        if (params.get("cmdId") != null && params.containsKey("cmdId")) {
            if (params.get("cmdId").length() < 2) {
                LogUtil.e(ConfigConsts.LOG_TAG, "no cmdId");
                return errCode;
            }
        } else {
            LogUtil.e(ConfigConsts.LOG_TAG, "no cmdId");
            return errCode;
        }
        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int exceuteLocalTask(LocalTaskParam localTask, String uuid, VmpCallback customPipeCallback) {
        // Validation runs synchronously and only success queues work, so a non-success return
        // means the callback will never be notified.
        int ret = checkParam(localTask.param);
        if (ret != ErrorCode.SUCCESS.getKey()) {
            return ret;
        }

        String urlPath = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/custompipe");
        AsyncTask task = new AsyncTask(urlPath, localTask, uuid, customPipeCallback);
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(task);
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * The constructor sets these fields once, and only run() on the pool thread reads them.
     */
    private static class AsyncTask implements Runnable {
        String urlPath;
        LocalTaskParam rawData;
        String uuid;
        VmpCallback customPipeCallback;

        AsyncTask(String urlPath, LocalTaskParam rawData, String uuid, VmpCallback customPipeCallback) {
            this.urlPath = urlPath;
            this.rawData = rawData;
            this.uuid = uuid;
            this.customPipeCallback = customPipeCallback;
        }

        @Override
        public void run() {
            // Stays empty on success, so "msg" is an empty string whenever code is SUCCESS.
            String processStatus = "";
            JSONObject postData = new JSONObject();
            JSONObject responseData = new JSONObject();
            JSONObject processResultJson = new JSONObject();
            int code = ErrorCode.SUCCESS.getKey();
            // Taken before the network refresh, so executeTime covers request building and the
            // HTTP round trip as well as the post.
            long timestampStart = System.currentTimeMillis();
            try {
                TransceiverManager.getInstance().refreshNetworkInfo();
                CustomPipeReq customPipeReq = new CustomPipeReq(rawData.param);
                String paramStr = customPipeReq.generatePostParam();
                // A null body stops the task before any network call. The finally block still
                // reports ERROR_PARAM_REQ_INVALID with an empty data object.
                if (paramStr == null) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "generate requestData failed");
                    code = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
                    processStatus = "generate requestData failed";
                    return;
                }

                HttpUtil mHttpUtil = new HttpUtil();
                // The connect limit is 1000 ms and the read limit is 3000 ms, so a slow server
                // turns into an exception or a null response.
                mHttpUtil.setmConnectTimeout(1000);
                mHttpUtil.setmReadTimeout(3000);

                String responseStr = mHttpUtil.post(urlPath, paramStr);
                if (responseStr != null) {
                    // The raw response text is stored without parsing, as a string under "result".
                    processResultJson.put("result", responseStr);
                    LogUtil.i(ConfigConsts.LOG_TAG, String.format("response:%s", responseStr));
                } else {
                    code = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    processResultJson.put("result", "");
                    LogUtil.i(ConfigConsts.LOG_TAG, "response:null");
                    processStatus = "no response from remote svr";
                    return;
                }


            } catch (Exception e) {
                // Any exception from the refresh, the request building or the post ends up here,
                // and its text becomes the status message.
                code = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                processStatus = e.toString();
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
            } finally {
                // Every path, including early returns, notifies the callback and reports once here
                try {
                    responseData.put("code", code);
                    responseData.put("msg", processStatus);
                    responseData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    responseData.put("data", processResultJson);
                    responseData.put("cmd", rawData.cmd);
                    // The callback gets the response object nested under the "localTaskApi" key,
                    // and the report below uses the same name as its type.
                    postData.put("localTaskApi", responseData);
                    if (customPipeCallback != null) {
                        customPipeCallback.notifySystemInfo(postData.toString());
                    }

                    long timestampEnd = System.currentTimeMillis();
                    HashMap<String, String> logReport = new HashMap<>();
                    logReport.put("type", rawData.type);
                    logReport.put("cmd", rawData.cmd);
                    logReport.put("name", rawData.name);
                    logReport.put("param", LocalTaskParam.generateJsonStr(rawData));
                    logReport.put("taskUuid", uuid);
                    // The invoke code is always reported empty, and the outcome is carried only by
                    // executeCode.
                    logReport.put("invokeCode", "");
                    logReport.put("executeCode", String.valueOf(code));
                    logReport.put("executeTime", String.valueOf((timestampEnd - timestampStart)));
                    logReport.put("executeResult", processResultJson.toString());
                    ReportBase.report("localTaskApi", logReport);
                } catch (Exception e) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }
    }
}
