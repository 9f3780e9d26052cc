/*
 * Task that sends TransceiverManager's randomUrl, Base64-encoded, to the base host's probe_redis
 * endpoint and stores any non-empty reply as localDns4. When IPv6 is enabled and a local IPv6
 * address is already known, it first refreshes localIp6 from the v6 host's getip endpoint.
 * checkParamValid only requires randomUrl to be set, because the query is built from it. A
 * non-empty reply ends in DONE, an empty or null reply ends in REDO, and any exception ends in
 * FAILED.
 */
package com.belmeno.tgpatask.transceivertool.command.autotask;

import android.util.Base64;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;

public class AutoDnsTask extends TNetCommandTask {
    /**
     * msg is copied into a new map, so msg must not be null; result is seeded with taskScene so
     * every report carries the scene.
     */
    public AutoDnsTask(String name, long taskID, String type, HashMap<String, String> msg, String taskScene) {
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskID;
        this.type = type;
        this.data = new HashMap<String, String>();
        data.putAll(msg);
        result = new HashMap<String, String>();
        result.put("taskScene", taskScene);
    }

    @Override
    public boolean checkParamValid() {
        if (TransceiverManager.getInstance().randomUrl == null) {
            return false;
        }
        return true;
    }

    @Override
    public void executeTask() {
        LogUtil.i(tag,"[AutoDnsTask.executeTask] Begin! ");
        String query_url = "";
        try {
            HttpUtil httpUtil = new HttpUtil();
            httpUtil.setmConnectTimeout(3000);
            httpUtil.setmReadTimeout(3000);
            // The v6 request runs only when netprottype contains "6" and localIp6 is already
            // longer than three characters; a null netprottype would throw here, and the catch
            // below turns that into FAILED.
            if (TransceiverManager.getInstance().netprottype.contains("6") && TransceiverManager.getInstance().localIp6 != null && TransceiverManager.getInstance().localIp6.length() > 3) {
                LogUtil.i(tag, "begin get v6ip http request:");
                query_url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getV6Host(), "enq/getip");
                String ret2 = httpUtil.get(query_url);
                LogUtil.i(tag, "getip response:" + ret2);
                // Only a reply containing a colon is taken as an IPv6 address; any other reply
                // leaves the old localIp6 in place.
                if (ret2 != null && ret2.contains(":")) {
                    String ipv6 = ret2;
                    TransceiverManager.getInstance().localIp6 = ipv6;
                }
            }

            String url = TransceiverManager.getInstance().randomUrl;
            // NO_WRAP keeps the encoded domain on one line, so no line break ends up inside the
            // query string.
            query_url = String.format("https://%s/%s?domain=%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/probe_redis", Base64.encodeToString(url.getBytes(), Base64.NO_WRAP));
            LogUtil.i(tag, "autodns url :" + query_url);
            // Blocks the calling thread for two seconds before the query; an interrupt during the
            // wait lands in the catch as FAILED.
            Thread.sleep(2000);
            String ret = httpUtil.get(query_url);
            // A null or empty body sets REDO with ERROR_HTTP_RESP_NULL and leaves localDns4 as it
            // was.
            if (ret != null && ret.length() > 0) {
                LogUtil.i(tag, "dns response:" + ret);
                TransceiverManager.getInstance().localDns4 = ret;
                status = TaskStatus.DONE.getKey();
                errorCode = ErrorCode.SUCCESS.getKey();
            } else {
                LogUtil.e(tag, "Fail: autodns result is null");
                status = TaskStatus.REDO.getKey();
                errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
            }
        } catch (Exception e) {
            LogUtil.e(tag, "Fail:" + e.toString());
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
        } finally {
            // Runs on every path, so after a failure it logs the earlier localDns4 value.
            LogUtil.i(tag, "Success:" + TransceiverManager.getInstance().localDns4);
        }
    }
}
