/*
 * Runs a DNS probe task without blocking the caller. exceuteLocalTask checks that the manager has
 * an app context, then queues an AsyncTask on the cached thread pool and returns at once. The task
 * resolves a name that is unique to the task under the configured ldns domain, waits, then asks
 * the configured host over HTTPS about that name. Whatever happens, resCode, errMsg and
 * executeResult carry the outcome into a "localTaskApi" JSON for the callback and into a report
 * map sent through ReportBase.
 */
package com.belmeno.tgpatask.transceivertool.local;

import android.util.Base64;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class LocalDns implements ILocalTask{
    /**
     * The map argument is not read. The only check is that TransceiverManager has an app context,
     * which run() relies on when it calls the manager.
     */
    public int checkParam(HashMap<String, String> param) {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * The returned code is only the synchronous check. SUCCESS means the probe was queued, not
     * that it worked. The real outcome reaches the caller later through customPipe and the report.
     */
    public int exceuteLocalTask(LocalTaskParam param, String uuid, VmpCallback customPipe) {
        int ret = checkParam(param.param);
        if (ret != ErrorCode.SUCCESS.getKey()) {
            return ret;
        }
        AsyncTask task = new AsyncTask(param, uuid, customPipe);
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(task);

        return ret;
    }

    /**
     * A new instance is built per call, so uuid, rawData and resCode belong to one probe run.
     * resCode starts as SUCCESS and only the failure paths in run() change it.
     */
    private static class AsyncTask implements Runnable {
        private String uuid;
        private LocalTaskParam rawData;
        private VmpCallback customPipeCallback;
        private int resCode = ErrorCode.SUCCESS.getKey();

        AsyncTask(LocalTaskParam task, String uuid, VmpCallback customPipe) {
            rawData = task;
            this.uuid = uuid;
            this.customPipeCallback = customPipe;
        }

        public void run() {
            JSONObject gameAppObj = new JSONObject();
            JSONObject localTaskApiObj = new JSONObject();
            long invStart = System.currentTimeMillis();
            // executeResult is shared by every reporting path below, so its "result" key may be
            // missing if a failure happens before the lookup finishes.
            JSONObject executeResult = new JSONObject();
            String errMsg = "";

            try {
                // Network info is refreshed first, so the state the report reflects is the state
                // just before the lookup.
                TransceiverManager.getInstance().refreshNetworkInfo();
                // The name is "<uuid>.<ldnsDomain>", so each task looks up a unique name in the
                // probe zone, and the remote side can match the lookup to this task by the uuid label.
                String domain = String.format("%s.%s", uuid, TransceiverManager.getInstance().getBaseConfig().getLdnsDomain());

                //do ldns tcp probe task
                InetAddress.getByName(domain);
                // Waits 2000 ms between the lookup and the HTTP query, so the query does not run
                // immediately after the lookup. This wait also counts toward executeTime.
                Thread.sleep(2000);

                //query ldns tcp probe task result
                HttpUtil httpUtil = new HttpUtil();
                // With a 3000 ms connect timeout and a 3000 ms read timeout on top of the 2000 ms
                // wait, a run that fails slowly takes roughly 8 seconds before it reports.
                httpUtil.setmConnectTimeout(3000);
                httpUtil.setmReadTimeout(3000);
                String host = TransceiverManager.getInstance().getBaseConfig().getHost();
                String probeUrl = String.format(Locale.ENGLISH,"https://%s/%s?domain=%s", host, "enq/probe_redis",
                        Base64.encodeToString(domain.getBytes(), Base64.NO_WRAP));
                String response = httpUtil.get(probeUrl);
                // A null response is not an exception. It sets ERROR_HTTP_RESP_NULL and an empty
                // "result", so the normal reporting block below still runs.
                if (response != null) {
                    executeResult.put("result", response);
                    LogUtil.i(ConfigConsts.LOG_TAG, String.format("remote server response:%s", response));
                } else {
                    LogUtil.e(ConfigConsts.LOG_TAG, "remote server response:null");
                    resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    errMsg = "no response from remote svr";
                    executeResult.put("result", "");
                }
            } catch (Exception e) {
                // Any Exception takes this path, for example a failed getByName, an interrupted
                // sleep or a failing HTTP call. code and resCode both become
                // ERROR_TASK_FAIL_UNKNOWN, and errMsg holds the exception text.
                int code = resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                errMsg = e.toString();
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
                // JSON or callback failures are caught and logged here, so reporting can never
                // throw out of run().
                try {
                    gameAppObj.put("code", code);
                    gameAppObj.put("msg", errMsg);
                    gameAppObj.put("param", LocalTaskParam.generateJsonStr(rawData));
                    gameAppObj.put("data", executeResult);
                    gameAppObj.put("cmd", rawData.cmd);
                    localTaskApiObj.put("localTaskApi", gameAppObj);

                    if (customPipeCallback != null) {
                        customPipeCallback.notifySystemInfo(localTaskApiObj.toString());
                    }

                    // executeTime is counted from invStart, so it includes the network refresh,
                    // the lookup, the 2000 ms wait and the HTTP time.
                    long executeTime = System.currentTimeMillis() - invStart;
                    HashMap<String, String> reportMap = new HashMap<>();
                    reportMap.put("type", rawData.type);
                    reportMap.put("cmd", rawData.cmd);
                    reportMap.put("name", rawData.name);
                    reportMap.put("param", LocalTaskParam.generateJsonStr(rawData));
                    reportMap.put("taskUuid", uuid);
                    reportMap.put("invokeCode", "");
                    reportMap.put("executeCode" , String.valueOf(resCode));
                    reportMap.put("executeTime", String.valueOf(executeTime));
                    reportMap.put("executeResult", executeResult.toString());
                    ReportBase.report("localTaskApi", reportMap);
                } catch (Exception e1) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e1.toString()));
                    e1.printStackTrace();
                }
                // Returning here stops the normal reporting block after the try from sending a
                // second report for the same uuid.
                return;
            } catch (Throwable e) {
                // report what is known, then let the error propagate
                try {
                    // Exceptions are already caught above, so only Errors reach this handler. It
                    // reports resCode as it stood, which may still be SUCCESS, then rethrows.
                    gameAppObj.put("code", resCode);
                    gameAppObj.put("msg", errMsg);
                    gameAppObj.put("param", LocalTaskParam.generateJsonStr(rawData));
                    gameAppObj.put("data", executeResult);
                    gameAppObj.put("cmd", rawData.cmd);
                    localTaskApiObj.put("localTaskApi", gameAppObj);

                    if (customPipeCallback != null) {
                        customPipeCallback.notifySystemInfo(localTaskApiObj.toString());
                    }

                    long executeTime = System.currentTimeMillis() - invStart;
                    HashMap<String, String> reportMap = new HashMap<>();
                    reportMap.put("type", rawData.type);
                    reportMap.put("cmd", rawData.cmd);
                    reportMap.put("name", rawData.name);
                    reportMap.put("param", LocalTaskParam.generateJsonStr(rawData));
                    reportMap.put("taskUuid", uuid);
                    reportMap.put("invokeCode", "");
                    reportMap.put("executeCode" , String.valueOf(resCode));
                    reportMap.put("executeTime", String.valueOf(executeTime));
                    reportMap.put("executeResult", executeResult.toString());
                    ReportBase.report("localTaskApi", reportMap);
                } catch (Exception e1) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e1.toString()));
                    e1.printStackTrace();
                }
                // The rethrow needs no throws clause on run(), because the only throwables that
                // can reach it are unchecked Errors.
                throw e;
            }

            // Reached after a response or a null response. resCode is SUCCESS or
            // ERROR_HTTP_RESP_NULL.
            try {
                gameAppObj.put("code", resCode);
                gameAppObj.put("msg", errMsg);
                gameAppObj.put("param", LocalTaskParam.generateJsonStr(rawData));
                gameAppObj.put("data", executeResult);
                gameAppObj.put("cmd", rawData.cmd);
                localTaskApiObj.put("localTaskApi", gameAppObj);

                if (customPipeCallback != null) {
                    customPipeCallback.notifySystemInfo(localTaskApiObj.toString());
                }

                long executeTime = System.currentTimeMillis() - invStart;
                HashMap<String, String> reportMap = new HashMap<>();
                reportMap.put("type", rawData.type);
                reportMap.put("cmd", rawData.cmd);
                reportMap.put("name", rawData.name);
                reportMap.put("param", LocalTaskParam.generateJsonStr(rawData));
                reportMap.put("taskUuid", uuid);
                // invokeCode is left empty here. The executor's cloud report fills invokeCode and
                // leaves the execute fields blank, so each task produces two reports that hold
                // different halves of the result.
                reportMap.put("invokeCode", "");
                reportMap.put("executeCode" , String.valueOf(resCode));
                reportMap.put("executeTime", String.valueOf(executeTime));
                reportMap.put("executeResult", executeResult.toString());
                ReportBase.report("localTaskApi", reportMap);
            } catch (Exception e1) {
                LogUtil.e(ConfigConsts.LOG_TAG, String.format( "Exception:%s", e1.toString()));
                e1.printStackTrace();
            }
        }
    }
}
