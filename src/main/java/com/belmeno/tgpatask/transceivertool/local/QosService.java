/*
 * Keeps per-IP network QoS reservations for the device. It asks a remote enq service over HTTPS to
 * start, query and stop them, keeps each granted reservation in memory with its correlation id,
 * type and expiry, and mirrors that table to a JSON file so clearHistoryQos can later cancel
 * reservations left from an earlier run. startQosApp and stopQosApp check their input, return at
 * once and do the work on background threads. Those threads push a localTaskApi result through the
 * manager's signal pipe callback, and the start path also sends a qosInfo report. The single
 * shared instance holds the IP-to-reservation map, the IP-to-ping-monitor map, the event ids and
 * tag, and the security token with its nonce and timestamp, all read and written by these paths.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.json.QosStrategyReq;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.DateUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QosService {
    /**
     * Set together with securityToken and mdatetime only when refreshSecurityToken succeeds, and
     * null until then.
     */
    private String nonce;
    /**
     * Captured at the same moment as the nonce, formatted by DateUtil with the pattern
     * yyyy-MM-dd'T'HH:mm:ss'Z'.
     */
    private String mdatetime;
    /**
     * Starts empty and is replaced only by a successful token fetch; neither cancelQosAll nor
     * clearHistoryQos resets it.
     */
    private String securityToken = "";
    /**
     * Server uuid per IP as set by startQosApp; it holds an empty string when the server reply had
     * no usable data. cancelQosAll and clearHistoryQos replace it with a new empty map instead of
     * clearing it.
     */
    private HashMap<String, String> qosEventIdMap = new HashMap<>();
    /**
     * One tag for the whole device, overwritten by each parsed start reply and reset to empty by
     * cancelQosAll and clearHistoryQos.
     */
    private String qosEventTag = "";
    /**
     * Active reservations keyed by IP; each value holds correlationId, qosType and endTimeStamp in
     * epoch seconds. rsyncQosRecord writes only this map to disk, and isQosByDevice and isQosByIp
     * read only this map.
     */
    private HashMap<String, JSONObject> ipQoSInfoMap = new HashMap<>();
    /**
     * Ping monitors started for IPs when the server reply asks for one; cancelQosAll stops them
     * and drops them.
     */
    private HashMap<String, PingMonitor> ipPingMonitorInfoMap = new HashMap<>();

    /**
     * Holder class: the single instance is created the first time getInstance touches it, and the
     * JVM's class initialization makes sure this happens once.
     */
    private static class QosServiceInstance{
        private static final QosService INSTANCE = new QosService();
    }
    public static QosService getInstance(){
        return QosServiceInstance.INSTANCE;
    }

    public String getSecurityToken() { return securityToken; }
    public String getNonce() { return nonce; }
    public String getMdatetime() { return mdatetime; }
    /**
     * Returns null for an IP never passed to setQosEventId.
     */
    public String getQosEventId(String ip) { return qosEventIdMap.get(ip);}
    public String getQosEventTag() { return qosEventTag;}
    public void setQosEventId(String ip, String qos_uuid) { qosEventIdMap.put(ip, qos_uuid);}
    public void setQosEventTag(String qos_tag) { this.qosEventTag = qos_tag; }

    /**
     * Overwrites the record file with the whole current ipQoSInfoMap, so after each change the
     * file mirrors memory, and an empty map writes a record array with no entries. Any exception
     * is logged and swallowed, so callers never see a write failure.
     */
    private void rsyncQosRecord(){
        // 将uuid落盘
        // JSONObject格式
        /* jsonobject
        {
            "qos": {
                "record": [
                    {ip: "ip", correlationId: "correlationId", qosType: "qosType", endTimeStamp:"endTimeStamp"},
                    ...
                ]
            }
        }
         */
        String path = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()),
                ConfigConsts.QOSLOCALFILE);

        FileUtil.createFile(path);
        if(FileUtil.checkFileExsits(path) == false){
            FileUtil.createFile(path);
        }
        try{
            LogUtil.i(ConfigConsts.LOG_TAG, "try to init qos record by file");
            JSONObject jsonObjectRec = new JSONObject();
            JSONArray jsonArrayRec = new JSONArray();
            // One record per stored IP, copying the three fields addQosInfo put into the entry.
            for (String ip: ipQoSInfoMap.keySet()) {
                JSONObject rec = new JSONObject();
                rec.put("ip", ip);
                rec.put("correlationId", ipQoSInfoMap.get(ip).getString("correlationId"));
                rec.put("qosType", ipQoSInfoMap.get(ip).getString("qosType"));
                rec.put("endTimeStamp", ipQoSInfoMap.get(ip).getString("endTimeStamp"));
                jsonArrayRec.put(rec);
            }
            JSONObject jsonObjectQos = new JSONObject();
            jsonObjectQos.put("record", jsonArrayRec);
            jsonObjectRec.put("qos", jsonObjectQos);
            // The file is rewritten whole on each call, never appended to.
            FileUtil.saveFile(path, jsonObjectRec.toString());
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
        }
    }

    /**
     * Records a reservation for every IP in the map, all with the currently configured qosType and
     * one expiry derived from qos_duration, then saves the table. It returns null without touching
     * state when the map is null or empty or the duration is outside 1..3600 seconds. Otherwise it
     * returns the IPs that were stored, which is every IP unless building its JSON entry throws.
     * An existing entry for the same IP is replaced.
     */
    public ArrayList<String> addQosInfo(HashMap<String,String> ip_corid_map, int qos_duration){
        // 本地初始化，记录corr和过期时间
        if(ip_corid_map == null || ip_corid_map.size() < 1 || qos_duration < 1 || qos_duration > 3600) {
            LogUtil.e(ConfigConsts.LOG_TAG, "check param failed");
            return null;
        }
        ArrayList<String> ip_ok_list = new ArrayList();
        for (String ip: ip_corid_map.keySet()) {
            // Expiry in epoch seconds, set 30 s before the granted end. With now = 1000 and
            // qos_duration = 600 it is 1570, so isQosByIp turns false at 1570 although the grant
            // runs to 1600. A duration of 10 gives now - 20, which is already expired.
            long endTimeStamp = System.currentTimeMillis()/1000 + qos_duration - 30;  // 提前30s到期

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("correlationId", ip_corid_map.get(ip));
                jsonObject.put("qosType", TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType());
                jsonObject.put("endTimeStamp", endTimeStamp);
                ipQoSInfoMap.put(ip, jsonObject);
                ip_ok_list.add(ip);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Saved once after the loop, so the file reflects the whole batch.
        rsyncQosRecord();
        return ip_ok_list;
    }

    /**
     * Single-id wrapper that builds a one-element list for the list version.
     */
    private String cancelQosByCorrelationId(String correId, String qosType) {
        ArrayList<String> coreIdList = new ArrayList<String>();
        coreIdList.add(correId);
        return cancelQosByCorrelationId(coreIdList, qosType);
    }

    /**
     * Posts the ids with their qosType to enq/stopQos on the configured host and returns the
     * server's code as text, e.g. "0". It returns "-2" both when the post yields null and when
     * building the request, parsing the reply or reading its code throws. Callers only log this
     * value or ignore it.
     */
    private String cancelQosByCorrelationId(ArrayList<String> correIdList, String qosType){
        // 退订cancel qos
        // 兜底取消，如果取消失败，直接返回状态-2
        String url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/stopQos");
        HttpUtil httpUtil = new HttpUtil();
        // Connect and read limits of 10 seconds each; the post blocks the calling thread for up to
        // these limits.
        httpUtil.setmConnectTimeout(10000);
        httpUtil.setmReadTimeout(10000);
        JSONObject corIdJsonObject = new JSONObject();
        try{
            JSONArray corIdJsonArray = new JSONArray();
            for(String corid:correIdList){
                corIdJsonArray.put(corid);
            }
            // Request body shape: {"instanceId":[ids...],"qosType":type}.
            corIdJsonObject.put("instanceId", corIdJsonArray);
            corIdJsonObject.put("qosType", qosType);
            String reqStr = corIdJsonObject.toString();
            String resStr =  httpUtil.post(url, reqStr);

            if(resStr == null){
                return "-2"; // 兜底取消保护失败,return -2
            }else{
                JSONObject jsonObject = new JSONObject(resStr);
                int return_code = jsonObject.getInt("code");
                return String.valueOf(return_code);
            }

        } catch (Exception e) {
            String message = String.format("correlationId=[%s]拆除异常, message=[%s]", correIdList.toString(), e.toString());
            LogUtil.e(ConfigConsts.LOG_TAG, message);
            return "-2";
        }
    }

    /**
     * Asks enq/queryQos whether one reservation is still live. It returns true only when the
     * reply's code is 0 and data maps this correlation id to the string "success". A null reply,
     * any other code or status, or any parse error gives false. Callers use it to decide whether a
     * cancel request is needed.
     */
    private boolean queryQosByCorrelationId(String correId, String qosType) {
        ArrayList<String> coreIdList = new ArrayList<String>();
        coreIdList.add(correId);
        String url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/queryQos");
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.setmConnectTimeout(10000);
        httpUtil.setmReadTimeout(10000);
        JSONObject corIdJsonObject = new JSONObject();
        try{
            JSONArray corIdJsonArray = new JSONArray();
            for(String corid:coreIdList){
                corIdJsonArray.put(corid);
            }
            corIdJsonObject.put("instanceId", corIdJsonArray);
            corIdJsonObject.put("qosType", qosType);
            String reqStr = corIdJsonObject.toString();
            String resStr =  httpUtil.post(url, reqStr);

            if(resStr == null){
                return false; // 查询失败,return failed
            }else{
                JSONObject jsonObject = new JSONObject(resStr);
                int return_code = jsonObject.getInt("code");
                if (return_code == 0) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    // The data object is keyed by correlation id, so a reply without this id
                    // throws, is logged, and ends in false.
                    String status = data.getString(correId);
                    if(status.equals("success")) {
                        return true;
                    }
                }
            }

        } catch (Exception e) {
            String message = String.format("correlationId=[%s]拆除异常, message=[%s]", coreIdList.toString(), e.toString());
            LogUtil.e(ConfigConsts.LOG_TAG, message);
        }
        return false;
    }

    /**
     * True as soon as any stored reservation has not reached its endTimeStamp, which is turned
     * from seconds into milliseconds for the comparison. Expired entries are skipped but not
     * removed. An entry whose endTimeStamp cannot be read ends the scan with false, even if a
     * later entry is live. An empty map gives false.
     */
    public boolean isQosByDevice() {
        for (String ip: ipQoSInfoMap.keySet()) {
            try {
                long endTimeStamp = ipQoSInfoMap.get(ip).getLong("endTimeStamp") * 1000;
                if (System.currentTimeMillis() < endTimeStamp) {
                    return true;
                } else {
                    continue;
                }
            } catch (Exception e) {
                LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
                return false;
            }
        }
        return false;
    }

    /**
     * Same expiry test for one IP, giving false when the IP has no entry or its endTimeStamp can't
     * be read. With endTimeStamp 1570 the entry counts as live while the clock is below 1,570,000
     * ms.
     */
    public boolean isQosByIp(String ip) {
        if(ipQoSInfoMap.containsKey(ip) == false){
            return false;
        }
        long endTimeStamp;
        try{
            endTimeStamp = ipQoSInfoMap.get(ip).getLong("endTimeStamp") * 1000;
        } catch (Exception e){
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            return false;
        }

        if (System.currentTimeMillis() < endTimeStamp) {
            return true;
        }else{
            return false;
        }
    }


    /**
     * Tears down all local QoS state. It clears the event id and tag, asks the server to stop
     * every recorded reservation with one request per IP, stops every ping monitor, then empties
     * both maps and rewrites the file. A failed request does not stop the loop, and each IP's
     * result code is gathered into one JSON object used only for the log.
     */
    public void cancelQosAll(){
        // 初始化删除所有本地状态
        qosEventTag = "";
        qosEventIdMap = new HashMap<>();
        // With nothing recorded and no monitors, no request is made, but the file is still
        // rewritten so it holds an empty record list.
        if(ipQoSInfoMap.size() <=0 && ipPingMonitorInfoMap.size() <=0) {
            rsyncQosRecord();
            return;
        }

        // 从core删除uuid，返回成功状态
        JSONObject cancelQosResult = new JSONObject();

        for (Map.Entry<String, JSONObject> entry: ipQoSInfoMap.entrySet()) {
            JSONObject value = entry.getValue();
            try {
                // Cancels without querying first, unlike clearQosByIp; the result is the server
                // code or "-2".
                String result = cancelQosByCorrelationId(value.getString("correlationId"), value.getString("qosType"));
                cancelQosResult.put(entry.getKey(), result);
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    // "-3" marks an entry whose correlationId or qosType could not be read, so no
                    // cancel request was sent for it.
                    cancelQosResult.put(entry.getKey(), "-3");
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
                }
            }
        }

        for (String ip: ipPingMonitorInfoMap.keySet()) {
            PingMonitor monitor = ipPingMonitorInfoMap.get(ip);
            if (monitor != null) {
                monitor.stopMonitor();
            }
        }
        LogUtil.i(ConfigConsts.LOG_TAG, "cancelQoSResult:" + cancelQosResult.toString());
        // Entries are dropped whatever the cancel results were, and the rewritten file no longer
        // lists them, so clearHistoryQos will not retry them.
        ipQoSInfoMap.clear();
        ipPingMonitorInfoMap.clear();
        rsyncQosRecord();
    }

    /**
     * Fetches a token with a GET to the URL from the QoS config, using 3-second limits, and
     * reports how long the call took and its outcome as a qosApiMonitor event. If the reply parses
     * as JSON and has a result field, that value becomes securityToken, a fresh nonce and
     * timestamp are made, and it returns true. A null reply, a reply without result, or a parse
     * failure returns false and leaves the earlier token, nonce and timestamp as they were.
     */
    public boolean refreshSecurityToken(){
        HashMap<String,String > eventMap = new HashMap<>();
        eventMap.put("function", "qos189gettoken");
        eventMap.put("method", "GET");

        long startTime = System.currentTimeMillis();

        String tokenUrl = TransceiverManager.getInstance().getControlConfig().getQosConfig().getSecurityTokenUrl();

        HttpUtil httpUtil = new HttpUtil();
        httpUtil.setmConnectTimeout(3000);
        httpUtil.setmReadTimeout(3000);
        String resp = httpUtil.get(tokenUrl);

        // Milliseconds spent in the blocking GET alone.
        long costTime = System.currentTimeMillis() - startTime;
        eventMap.put("costTime", String.valueOf(costTime));

        if (resp == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "response is null");
            eventMap.put("respMsg", "");
            eventMap.put("respCode", "");
            ReportBase.report("qosApiMonitor", eventMap);
            return false;
        } else {
            // 响应中含有token，不写入日志
            LogUtil.i(ConfigConsts.LOG_TAG, "response is not null");
            // Code 200 is recorded for every non-null reply; the body is checked only after the
            // report is sent.
            eventMap.put("respCode", "200");
            // The response holds the token, so it is kept out of both the report and the log.
            eventMap.put("respMsg", "");
            ReportBase.report("qosApiMonitor", eventMap);

            try {
                JSONObject jsonObject = new JSONObject(resp);
                if (jsonObject.has("result") == true) {
                    securityToken = jsonObject.getString("result");
                    // Random UUID with its dashes removed and upper-cased, giving 32 hex
                    // characters.
                    nonce = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                    mdatetime = DateUtil.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss'Z'");

                    return true;
                }
            } catch (Exception e) {
                LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
                return false;
            }
        }
        return false;

    }

    /**
     * Cancels reservations that the file records from an earlier run, then resets the file to {}
     * and clears the event id and tag. It reads only the file and never reads or changes
     * ipQoSInfoMap. It returns at once when no file exists.
     */
    public void clearHistoryQos(){
        String path = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()),
                ConfigConsts.QOSLOCALFILE);

        if(FileUtil.checkFileExsits(path) == false){
            return;
        }
        LogUtil.i(ConfigConsts.LOG_TAG, "try to init qos record by file");
        try{
            String jsonStrRec = FileUtil.getStringFromFile(path);
            JSONObject jsonObject = new JSONObject(jsonStrRec);
            // A file holding {}, as the finally block writes, has no qos key, so this throws, is
            // logged, and the finally block writes {} again.
            JSONArray jsonArray = jsonObject.getJSONObject("qos").getJSONArray("record");
            // 取消记录中尚未过期的qos

            long now = System.currentTimeMillis()/1000;
            // Entries already past their endTimeStamp, or with an empty id or type, need no cancel
            // and are skipped. The rest are cancelled without a prior query, and the server code
            // is logged with the IP.
            for(int i=0; i < jsonArray.length(); ++i){
                // Read outside the inner try, so an entry without endTimeStamp sends the whole
                // loop to the outer catch and the entries after it are not cancelled.
                long endTimeStamp = jsonArray.getJSONObject(i).getLong("endTimeStamp");
                try {
                    String correId = jsonArray.getJSONObject(i).getString("correlationId");
                    String qosType = jsonArray.getJSONObject(i).getString("qosType");
                    if(endTimeStamp <= now || correId.equals("") || qosType.equals("")){
                        continue;
                    }
                    LogUtil.i(ConfigConsts.LOG_TAG, String.format("[qos delete]%s %s %s", "ip:"+jsonArray.getJSONObject(i).getString("ip"), correId, cancelQosByCorrelationId(correId, qosType)));
                }catch (Exception e){
                    LogUtil.e(ConfigConsts.LOG_TAG, "ip:"+jsonArray.getJSONObject(i).getString("ip") + ",error:" + e.toString());
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
        }finally {
            try {
                // Runs whether or not parsing succeeded, so each record is handled by at most one
                // call, and a cancel that failed is not kept for another try.
                FileUtil.saveFile(path, "{}");
                qosEventIdMap = new HashMap<>();
                qosEventTag = "";
            }catch (Exception e){
                e.printStackTrace();
                LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            }
        }
    }

    /**
     * Removes one IP's reservation. If the server still reports it as live it is cancelled first,
     * then the entry is removed and the file rewritten. Removal happens even when the query or
     * cancel fails or the stored JSON cannot be read. The IP's event id and any ping monitor for
     * it are left as they are.
     */
    public void clearQosByIp(String ip){
        if(ipQoSInfoMap.containsKey(ip) == false) return;
        try {
            if (queryQosByCorrelationId(ipQoSInfoMap.get(ip).getString("correlationId"),
                    ipQoSInfoMap.get(ip).getString("qosType"))){
                cancelQosByCorrelationId(ipQoSInfoMap.get(ip).getString("correlationId"),
                    ipQoSInfoMap.get(ip).getString("qosType"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("clear ip history error:%s", e.toString()));
        }

        ipQoSInfoMap.remove(ip);
        rsyncQosRecord();
    }

    /**
     * Checks the request and configuration on the calling thread. It returns an error code at once
     * if the ip is missing or shorter than 4 characters, QoS is switched off, the QoS config is
     * absent, or its qosType is empty. Otherwise it starts a background thread and returns SUCCESS
     * right away; the real outcome reaches the caller later, only through signalPipeCallback and
     * the qosInfo report.
     */
    public int startQosApp(LocalTaskParam localTaskParam){
        if(localTaskParam.param.get("ip") == null || localTaskParam.param.get("ip").length() < 4) {
            LogUtil.e(ConfigConsts.LOG_TAG, "startQosApp invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        String ip = localTaskParam.param.get("ip");
        // Sent to the server as a one-element list; stays "" when the task has no duration.
        String duration = "";
        if (localTaskParam.param.containsKey("duration")) {
            duration = (String)localTaskParam.param.get("duration");
        }

        if(TransceiverManager.getInstance().getControlConfig().getQosAvailable() == false){
            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp qosService功能无法开启，qos云控未开启");
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }

        if (TransceiverManager.getInstance().getControlConfig().getQosConfig() == null){
            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp qosService功能无法开启，qos配置获取失败");
            return ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
        }

        if (TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType().equals(""))  {
            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp qosService功能无法开启，qosType为空");
            return ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
        }

        final String finalDuration = duration;
        // The thread checks the network type and gets credentials, drops any older reservation for
        // this IP, may ping the IP for probe data, posts to enq/startQos, stores the granted
        // reservations and may start a ping monitor. Every path, early returns included, ends in
        // the finally block that sends the result.
        Thread run = new Thread(new Runnable() {
            @Override
            public void run() {
                String resultCode = ErrorCode.SUCCESS.getKeyStr();
                String msg = "";
                ArrayList<String> network = new ArrayList<>();
                HashMap<String, String> reportMap = new HashMap<>();

                JSONObject jsonobjectData= new JSONObject();
                JSONObject jsonobject = new JSONObject();

                try {
                    // The default payload gives the device's current QoS state with empty start
                    // time, duration, tag and uuid; later steps overwrite fields only when the
                    // start works.
                    jsonobjectData.put("qosState", QosService.getInstance().isQosByDevice() ? true : false);
                    jsonobjectData.put("qosStartUnixTimestamp", 0);
                    jsonobjectData.put("qosDuration", "");
                    jsonobjectData.put("qosTag", "");
                    jsonobjectData.put("qosUuid", "");
                    // Refreshed first so netaccesstype matches the current link. Any value other
                    // than "4G" or "5G" ends the task with ERROR_NETENV_UNSUPPORT, and a null
                    // value throws into the outer catch.
                    TransceiverManager.getInstance().refreshNetworkInfo();
                    if (TransceiverManager.getInstance().netaccesstype.equals("4G")) {
                        // pass
                    } else if (TransceiverManager.getInstance().netaccesstype.equals("5G")) {
                        // pass
                    } else {
                        resultCode = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
                        msg = "startQosApp qosService功能无法开启，当前没有使用4G或者5G网络";
                        reportMap.put("eventcode", resultCode);
                        LogUtil.i(ConfigConsts.LOG_TAG, msg);
                        return;
                    }

                    String qosType = TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType();
                    // ctcc4G needs a token and fails the task without one. cmcc4G needs none.
                    // qCloud fetches a token and goes on whether or not the fetch works. Any other
                    // type fails with ERROR_NETENV_UNSUPPORT.
                    switch (qosType) {
                        case "ctcc4G":
                            if (refreshSecurityToken()) {
                                LogUtil.i(ConfigConsts.LOG_TAG, "qosService功能开启，qosType:["+ qosType + "]" + ", 当前正在使用电信4G网络");
                            } else {
                                resultCode = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
                                msg = "startQosApp qosService功能无法开启，当前没有使用电信4G网络，获取token失败";
                                reportMap.put("eventcode", resultCode);
                                LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp qosService功能无法开启，当前没有使用电信4G网络，获取token失败");
                                return;
                            }
                            break;
                        case "cmcc4G":
                            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp qosService功能开启，qosType:["+ qosType + "]");
                            break;
                        case "qCloud":
                            QosService.getInstance().refreshSecurityToken();
                            break;
                        default:
                            resultCode = ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr();
                            msg = "startQosApp qosService功能无法开启，qosType:["+ qosType + "] is incorrect";
                            reportMap.put("eventcode", resultCode);
                            LogUtil.i(ConfigConsts.LOG_TAG, msg);
                            return;
                    }

                    // Same steps as clearQosByIp: a still-live older reservation for this IP is
                    // cancelled and its entry removed before a new one is asked for, so the table
                    // holds only the new grant for this IP.
                    if (ipQoSInfoMap.containsKey(ip)) {
                        // 清理该ip的历史qos记录
                        try {
                            if(queryQosByCorrelationId(ipQoSInfoMap.get(ip).getString("correlationId"),
                                    ipQoSInfoMap.get(ip).getString("qosType"))){
                                cancelQosByCorrelationId(ipQoSInfoMap.get(ip).getString("correlationId"),
                                        ipQoSInfoMap.get(ip).getString("qosType"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            LogUtil.e(ConfigConsts.LOG_TAG, String.format("startQosApp clear ip history error:%s", e.toString()));
                        }
                        ipQoSInfoMap.remove(ip);
                        rsyncQosRecord();
                    }

                    //根据本地参数获取探测结果
                    if (TransceiverManager.getInstance().getControlConfig().getQosConfig().isDetect()
                            && TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq() > 0
                            && TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() > 0){
                        try {
                            // Probe count is detectDuration / detectFreq with integer division.
                            // For example, 10 and 3 give 3 probes, and a frequency larger than the
                            // duration gives 0, so no ping runs. The probe result, if any, becomes
                            // the netData sent to the server.
                            int counter = TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration()
                                    / TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq();
                            // Fixed 18-byte payload sent in each probe.
                            String content = "123456789012345678";
                            if (counter > 0){
                                network.add(NativeManager.getInstance().ping(ip,
                                    content.getBytes(),
                                    counter, TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq(),
                                    TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectTimeout()));
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                            LogUtil.e(ConfigConsts.LOG_TAG, String.format("startQosApp prepare netData error:%s", e.toString()));
                        }
                    }

                    // enq到云端启动保护
                    ArrayList<String> ip_ok_list;
                    ArrayList<String> ipList = new ArrayList<>();
                    ipList.add(ip);
                    // Report fields start as empty strings so the qosInfo event has the same keys
                    // whatever the network state.
                    reportMap.put("netaccesstype","");
                    if(TransceiverManager.getInstance().netaccesstype != null){
                        reportMap.put("netaccesstype",TransceiverManager.getInstance().netaccesstype);
                    }
                    reportMap.put("ip", ipList.toString());
                    reportMap.put("netData", network.toString());
                    reportMap.put("dbm","");
                    reportMap.put("cid","");
                    ArrayList<String> duration_list = new ArrayList<>();
                    duration_list.add(finalDuration);
                    // The request carries the one IP, the probe results (possibly an empty list)
                    // and the one duration string.
                    QosStrategyReq qosStrategyReq = new QosStrategyReq(ipList,
                            network, duration_list);
                    String url = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/startQos");
                    HttpUtil httpUtil = new HttpUtil();
                    httpUtil.setmConnectTimeout(10000);
                    httpUtil.setmReadTimeout(10000);
                    String reqStr = qosStrategyReq.generatePostParam();
                    String resStr = httpUtil.post(url, reqStr);

                    // A null reply is reported as ERROR_HTTP_RESP_NULL and nothing is stored.
                    if (resStr == null) {
                        resultCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKeyStr();
                        msg = "startQosApp enq qos server response is null";
                        reportMap.put("eventcode", resultCode);
                        LogUtil.e(ConfigConsts.LOG_TAG, msg);
                    } else {
                        LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp enq qos server response is " + resStr);
                        ArrayList<String> referIpArray = new ArrayList<>();
                        HashMap<String, String> qosIpInstanceMap = new HashMap<>();
                        try {
                            JSONObject resObject = new JSONObject(resStr);
                            // 服务端未返回有效数据时，以空值继续
                            String qosUuid = "";
                            String qos_tag = "";
                            int monitor_duration = 0;
                            int qos_duration = 0;
                            int monitor_freq = 0;
                            boolean isOpenPingMonitor = false;
                            // If the code is missing or non-zero, or there is no data, the flow
                            // continues with empty uuid and tag and zero duration. addQosInfo is
                            // then skipped, and the result is reported as ERROR_HTTP_RESP_ERROR.
                            boolean serverOk = resObject.has("code") && resObject.getInt("code") == 0 && resObject.has("data");
                            if (serverOk) {
                                // A missing field inside data throws JSONException, which the
                                // outer catch reports as ERROR_HTTP_RESP_INVALID. Values read
                                // before the failure are dropped, and no uuid, tag or reservation
                                // is stored.
                                qosUuid = resObject.getJSONObject("data").getString("uuid");
                                qos_tag = resObject.getJSONObject("data").getString("tag");
                                monitor_duration = resObject.getJSONObject("data").getInt("monitorDuration");
                                qos_duration = resObject.getJSONObject("data").getInt("qosDuration");
                                monitor_freq = resObject.getJSONObject("data").getInt("monitorFreq");
                                JSONObject data = resObject.getJSONObject("data");
                                isOpenPingMonitor = data.getBoolean("isOpenPingMonitor");

                                // Values out of range fall back to defaults: durations must be
                                // 1..3600 seconds or become 3600, and monitor frequency must be
                                // 5..2000 or becomes 1000. For example, qosDuration 0 becomes 3600
                                // and monitorFreq 3 becomes 1000.
                                if(qos_duration > 3600 || qos_duration < 1) qos_duration = 3600;
                                if(monitor_duration > 3600 || monitor_duration < 1) monitor_duration = 3600;
                                if(monitor_freq > 2000 || monitor_freq < 5) monitor_freq = 1000;

                                JSONArray referIp = resObject.getJSONObject("data").getJSONArray("referIp");
                                for (int i = 0; i < referIp.length(); i++) {
                                    // Inside this loop ip is the refer address and hides the task
                                    // ip. Entries that are not IPv4 are dropped, and the list is
                                    // used only in the report.
                                    String ip = referIp.getString(i);
                                    if(NetUtil.isIPv4(ip) == true) {
                                        referIpArray.add(referIp.getString(i));
                                    }
                                }

                                // Maps each granted IP to its instance id. These ids become the
                                // correlation ids that addQosInfo stores and that cancel requests
                                // later send. An entry whose value can't be read as a string is
                                // skipped.
                                JSONObject qosInstancesJsonObj = resObject.getJSONObject("data").getJSONObject("qosIpInstanceIdMap");
                                Iterator<String> keys = qosInstancesJsonObj.keys();
                                while (keys.hasNext()){
                                    String next = keys.next();
                                    try{
                                        qosIpInstanceMap.put(next, qosInstancesJsonObj.getString(next));
                                    }catch (JSONException e){
                                        LogUtil.e(ConfigConsts.LOG_TAG, String.format("startQosApp parse qosIpInstanceMap failed:%s", e.toString()));
                                    }
                                }
                            }

                            reportMap.put("qosUuid", qosUuid);
                            // Set on every reply that parses, so an error reply stores an empty
                            // uuid for this IP and an empty tag for the device.
                            QosService.getInstance().setQosEventId(ip, qosUuid);
                            QosService.getInstance().setQosEventTag(qos_tag);
                            reportMap.put("qosIp", qosIpInstanceMap.keySet().toString());
                            reportMap.put("qosDuration", String.valueOf(qos_duration));
                            reportMap.put("qosReferIp", referIpArray.toString());
                            reportMap.put("qosTag", qos_tag);
                            try {
                                jsonobjectData.put("qosTag", qos_tag);
                                jsonobjectData.put("qosUuid", qosUuid);

                                // 返回0，继续探测保护
                                if (qosIpInstanceMap.size() > 0 && qos_duration > 0) {
                                    ip_ok_list = addQosInfo(qosIpInstanceMap, qos_duration);
                                    if(ip_ok_list != null){
                                        reportMap.put("qosRes", ip_ok_list.toString());
                                    }

                                    if (ip_ok_list == null || ip_ok_list.size() < 1) {
                                        LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp none ip has been qos");
                                    } else {
                                        // Reports the state after the new entries were added, with
                                        // the start time in epoch seconds and the clamped
                                        // duration.
                                        jsonobjectData.put("qosState", QosService.getInstance().isQosByDevice() ? true : false);
                                        jsonobjectData.put("qosStartUnixTimestamp", System.currentTimeMillis()/1000L);
                                        jsonobjectData.put("qosDuration", qos_duration);
                                        if (ip_ok_list.size() == 1 && ip_ok_list.get(0).compareToIgnoreCase((String) ip) == 0) {
                                            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp qosed ip has been monitored");
                                        }
                                    }
                                }

                                // On a separate thread, any earlier monitor for this IP is stopped
                                // and replaced by a new one using the clamped duration and
                                // frequency. Errors there are only logged and don't change the
                                // reported result.
                                if (isOpenPingMonitor) {
                                    final int finalMonitorDuration = monitor_duration;
                                    final int finalMonitorFreq = monitor_freq;
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (ipPingMonitorInfoMap.containsKey(ip) && ipPingMonitorInfoMap.get(ip) != null) {
                                                    ipPingMonitorInfoMap.get(ip).stopMonitor();
                                                    LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp ip:" + ip + ",stop old pingMonitor");
                                                }
                                                PingMonitor tmp = new PingMonitor();
                                                tmp.startMonitor(ip, finalMonitorDuration, finalMonitorFreq, "", null);
                                                ipPingMonitorInfoMap.put(ip, tmp);
                                                LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp ip:" + ip + ",create new pingMonitor");

                                            } catch (Exception e) {
                                                LogUtil.e(ConfigConsts.LOG_TAG, "startQosApp ip:" + ip + ",start local pingMonitor error: " + e.toString());
                                            }
                                        }
                                    }).start();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp " + e.toString());
                            }
                            // Success only when the reply had code 0 and data; a reply that parsed
                            // without them is reported as ERROR_HTTP_RESP_ERROR.
                            resultCode = (serverOk ? ErrorCode.SUCCESS : ErrorCode.ERROR_HTTP_RESP_ERROR).getKeyStr();
                            msg = serverOk ? "startQosApp ok" : "startQosApp enq qos server returned an error";
                            reportMap.put("eventcode", resultCode);
                            LogUtil.i(ConfigConsts.LOG_TAG, msg);
                        }catch (JSONException e){
                            resultCode = ErrorCode.ERROR_HTTP_RESP_INVALID.getKeyStr();
                            e.printStackTrace();

                            msg = String.format("startQosApp parse qos server response failed:%s", e.toString());
                            reportMap.put("eventcode", resultCode);
                            LogUtil.i(ConfigConsts.LOG_TAG, msg);
                        }
                    }

                } catch (Exception e) {
                    // Any other exception in the flow, such as a null netaccesstype, is reported
                    // as ERROR_PARAM_TASK_INVALID.
                    resultCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKeyStr();
                    msg = String.format("startQosApp start qos error:%s", e.toString());
                    reportMap.put("eventcode", msg);
                    LogUtil.i(ConfigConsts.LOG_TAG, msg);
                } finally {
                    try {
                        // Builds the localTaskApi message from the final code, message, original
                        // task and data. It is sent only when a callback is registered, while the
                        // qosInfo report is sent either way.
                        jsonobject.put("code", resultCode);
                        jsonobject.put("msg", msg);
                        jsonobject.put("param", LocalTaskParam.generateJsonStr(localTaskParam));
                        jsonobject.put("data", jsonobjectData);
                        jsonobject.put("cmd", localTaskParam.cmd);
                        JSONObject messageJson = new JSONObject();
                        messageJson.put("localTaskApi", jsonobject);
                        if (TransceiverManager.getInstance().signalPipeCallback != null){
                            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp enter TransceiverManager.getInstance().signalPipeCallback is not null");
                            TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(messageJson.toString());
                        } else {
                            LogUtil.i(ConfigConsts.LOG_TAG, "startQosApp check TransceiverManager.getInstance().signalPipeCallback is null");
                        }
                        ReportBase.report("qosInfo", reportMap);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        msg = String.format("startQosApp Exceptin:%s", e.toString());
                        LogUtil.i(ConfigConsts.LOG_TAG, msg);
                    }
                }

            }
        });
        run.start();

        int result = ErrorCode.SUCCESS.getKey();
        return result;
    }

    /**
     * Checks the ip and the QoS switch as startQosApp does. Then, on a background thread, it
     * cancels every reservation and monitor, not just the given IP, and it returns SUCCESS at
     * once.
     */
    public int stopQosApp(LocalTaskParam localTaskParam){
        if(localTaskParam.param.get("ip") == null || localTaskParam.param.get("ip").length() < 4) {
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        if(TransceiverManager.getInstance().getControlConfig().getQosAvailable() == false){
            LogUtil.i(ConfigConsts.LOG_TAG, "qosService功能无法开启，qos云控未开启");
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }

        Thread run = new Thread(new Runnable() {
            @Override
            public void run() {
                cancelQosAll();

                try {
                    if (TransceiverManager.getInstance().signalPipeCallback != null){
                        JSONObject jsonobject = new JSONObject();
                        JSONObject jsonobjectData = new JSONObject();
                        // Read after cancelQosAll has emptied the map, so the state is false. The
                        // message always carries code "0" whatever the cancel results were, and it
                        // is built only when a callback is registered.
                        jsonobjectData.put("qosState", QosService.getInstance().isQosByDevice() ? true : false);
                        jsonobjectData.put("qosStartUnixTimestamp", 0);
                        jsonobjectData.put("qosDuration", 0);
                        jsonobjectData.put("qosTag", "");
                        jsonobjectData.put("qosUuid", "");
                        jsonobject.put("code", "0");
                        jsonobject.put("msg", "ok");
                        jsonobject.put("param", LocalTaskParam.generateJsonStr(localTaskParam));
                        jsonobject.put("data", jsonobjectData);
                        jsonobject.put("cmd", localTaskParam.cmd);

                        JSONObject messageJson = new JSONObject();
                        messageJson.put("localTaskApi", jsonobject);
                        TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(messageJson.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.i(ConfigConsts.LOG_TAG, e.toString());
                }
            }
        });
        run.start();

        int result = ErrorCode.SUCCESS.getKey();
        return result;
    }
}
