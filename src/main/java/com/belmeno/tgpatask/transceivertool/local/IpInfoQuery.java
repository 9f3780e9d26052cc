/*
 * Asks CustomPipe for the operator and location of an IP address and forwards the answer in a
 * flattened form. The input is first turned into a literal address with InetAddress; an empty
 * string is passed on as an empty "cip". The request is wrapped in a LocalTaskParam whose type,
 * cmd and name are all "queryIpOperatorAndAttribution". The callback unpacks the "result" JSON
 * string nested in localTaskApi.data, adds code 0 on success, drops the "ip" field and hands the
 * rest to the caller's callback.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class IpInfoQuery
{
    public void queryIpOperatorAndAttribution(String ip, final VmpCallback queryIpInfoCallBack) {
        try {
            String Host = "";
            // A name that does not resolve is reported at once as {"message":"parse ip
            // error","code":-1}, and no query is sent.
            if (!ip.equals("")) {
                try {
                    Host = InetAddress.getByName(ip).getHostAddress();
                } catch (Exception e) {
                    LogUtil.i(ConfigConsts.LOG_TAG, String.format("[IpInfoQuery.queryIpOperatorAndAttribution] parse ip error:%s", e.toString()));
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("message", "parse ip error");
                    jsonObject.put("code", -1);
                    queryIpInfoCallBack.notifySystemInfo(jsonObject.toString());
                    return;
                }
            }
            String uuid = CosSigUtil.getUUID();
            CustomPipe customPipe = new CustomPipe();
            JSONObject paramObj = new JSONObject();
            JSONObject param = new JSONObject();
            param.put("cmdId", "0x01");
            param.put("cip", Host);
            paramObj.put("type", "queryIpOperatorAndAttribution");
            paramObj.put("cmd", "queryIpOperatorAndAttribution");
            paramObj.put("name", "queryIpOperatorAndAttribution");
            paramObj.put("param", param);
            LocalTaskParam localTaskParam = new LocalTaskParam();
            // If parseJson rejects the built object, nothing is sent and the caller's callback is
            // never invoked.
            if (localTaskParam.parseJson(paramObj)) {
                int errorCode = customPipe.exceuteLocalTask(localTaskParam, uuid, new VmpCallback() {
                    @Override
                    public int notifySystemInfo(String s) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            JSONObject testJsonObject = jsonObject.getJSONObject("localTaskApi");
                            // "data" is read as a string and parsed twice, because it holds an
                            // object whose "result" is itself serialized JSON.
                            String data = testJsonObject.getString("data");
                            JSONObject dataObject = new JSONObject(data);
                            String result = dataObject.getString("result");
                            JSONObject newJsonObject = new JSONObject(result);
                            // Only a reply whose message is "success" gains code 0; other replies
                            // are forwarded with whatever fields they carry.
                            if (newJsonObject.getString("message").equals("success")) {
                                newJsonObject.put("code", 0);
                            }
                            if (newJsonObject.has("ip")) {
                                newJsonObject.remove("ip");
                            }
                            queryIpInfoCallBack.notifySystemInfo(newJsonObject.toString());
                        } catch (JSONException e) {
                            LogUtil.e(ConfigConsts.LOG_TAG, String.format("[IpInfoQuery.queryIpOperatorAndAttribution] callback error:%s", e.toString()));
                        }
                        return 0;
                    }
                });
                LogUtil.i(ConfigConsts.LOG_TAG, String.format("[IpInfoQuery.queryIpOperatorAndAttribution] ip:%s, errorCode:%s, params:%s", Host, errorCode, paramObj.toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("[IpInfoQuery.queryIpOperatorAndAttribution] ip:%s, error:%s", ip, e.toString()));
        }
    }
}
