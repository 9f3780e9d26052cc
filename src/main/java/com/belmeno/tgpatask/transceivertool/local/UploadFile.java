package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.command.transferfile.TransferFileTask;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.CustomPipeReq;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Local task LOG: the game asks to upload a log file. The upload grant (url, authCode, destName)
 * comes from the server's file-token interface; the file is then zipped and uploaded the way a
 * cloud "log" task does it, under the same cloud switch, and the result goes to the callback and
 * the "localTaskApi" report.
 */
public class UploadFile implements ILocalTask {
    protected String tokenLocation = ConfigConsts.UPLOADFILE_LOCATION;

    @Override
    public int checkParam(HashMap<String, String> param) {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        if (param.get("logPath") == null || param.get("logPath").length() < 1) {
            LogUtil.e(ConfigConsts.LOG_TAG, "no logPath");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int exceuteLocalTask(final LocalTaskParam param, final String uuid, final VmpCallback callback) {
        int ret = checkParam(param.param);
        if (ret != ErrorCode.SUCCESS.getKey()) {
            return ret;
        }
        final String url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), tokenLocation);
        if (!ThreadPoolManager.getInstance().executeTaskByCachedExecutor(new Runnable() {
            @Override
            public void run() {
                upload(url, param, uuid, callback);
            }
        })) {
            return ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

    private void upload(String url, LocalTaskParam param, String uuid, VmpCallback callback) {
        long start = System.currentTimeMillis();
        int code;
        String msg = "";
        JSONObject resultJson = new JSONObject();
        try {
            TransceiverManager.getInstance().refreshNetworkInfo();
            String response = new HttpUtil().post(url, new CustomPipeReq(param.param).generatePostParam());
            JSONObject responseJson = response == null ? null : new JSONObject(response);
            if (responseJson == null) {
                code = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                msg = "no response from remote svr";
            } else if (responseJson.optInt("code", -1) != 0) {
                code = ErrorCode.ERROR_HTTP_RESP_ERROR.getKey();
                msg = response;
            } else {
                // The grant holds the fields of a cloud "log" task message.
                HashMap<String, String> msgMap = new HashMap<>(param.param);
                msgMap.put("type", "log");
                JSONObject grant = responseJson.getJSONObject("data");
                Iterator<String> keys = grant.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    msgMap.put(key, grant.getString(key));
                }
                TransferFileTask task = new TransferFileTask(param.name, 0, "log", msgMap, uuid);
                if (task.checkPramaResult()) {
                    task.executeTask();
                }
                code = task.errorCode;
                resultJson = new JSONObject(task.result);
            }
        } catch (Exception e) {
            code = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            msg = e.toString();
        }
        try {
            JSONObject infoJson = new JSONObject();
            infoJson.put("code", code);
            infoJson.put("msg", msg);
            infoJson.put("param", LocalTaskParam.generateJsonStr(param));
            infoJson.put("data", resultJson);
            infoJson.put("cmd", param.cmd);
            if (callback != null) {
                callback.notifySystemInfo(new JSONObject().put("localTaskApi", infoJson).toString());
            }
            HashMap<String, String> reportMap = new HashMap<>();
            reportMap.put("type", param.type);
            reportMap.put("cmd", param.cmd);
            reportMap.put("name", param.name);
            reportMap.put("param", LocalTaskParam.generateJsonStr(param));
            reportMap.put("taskUuid", uuid);
            reportMap.put("invokeCode", "");
            reportMap.put("executeCode", String.valueOf(code));
            reportMap.put("executeTime", String.valueOf(System.currentTimeMillis() - start));
            reportMap.put("executeResult", resultJson.toString());
            ReportBase.report("localTaskApi", reportMap);
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
        }
    }
}
