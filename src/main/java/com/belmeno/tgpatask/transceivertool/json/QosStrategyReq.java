/*
 * Builds the JSON body for the QoS strategy request from device details, session identifiers and
 * measured network data. The constructor copies identifiers from TransceiverManager, device facts
 * from Build and DeviceInfoUtil, the QoS type from the current configuration, and the time and
 * nonce from QosService. generatePostParam adds values read at call time, such as signal, cell id,
 * addresses and security token. It also turns each semicolon-separated sample string into loss and
 * average RTT figures, pairing ips and netData by index.
 */
package com.belmeno.tgpatask.transceivertool.json;

import android.os.Build;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.local.QosService;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.BaseStationManager;
import com.belmeno.tgpatask.transceivertool.util.DeviceInfoUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * QosStrategy接口上报参数
 */
public class QosStrategyReq {
    private String openid;
    private String xid;
    private String version;
    private String appid;
    private String netprottype;
    private String netaccesstype;
    private String model;
    private String brand;
    private String mobiletype;
    private String isroot;
    private String osversion;
    private String ostype;
    private String qosType;
    private JSONObject qosParam;
    private ArrayList<String> ips;
    /**
     * Each entry is a semicolon-separated list of sample values for the ip at the same index;
     * empty pieces are ignored.
     */
    private ArrayList<String> netData;
    private ArrayList<String> exterData;

    public QosStrategyReq(ArrayList<String> ips, ArrayList<String> netData, ArrayList<String> exterData) {
        this.qosParam = new JSONObject();
        this.openid = TransceiverManager.getInstance().openid;
        this.xid = TransceiverManager.getInstance().xid;
        // Transceiver SDK 版本号
        this.version = "4.2.0.4";
        this.appid = TransceiverManager.getInstance().appid;
        this.netprottype = TransceiverManager.getInstance().netprottype;
        this.netaccesstype = TransceiverManager.getInstance().netaccesstype;
        this.model = ReportBase.getInstance().getModel();
        this.brand = Build.BRAND;
        this.mobiletype = String.valueOf(DeviceInfoUtil.isRunningOnEmulator());
        this.isroot = String.valueOf(DeviceInfoUtil.isRooted());
        this.osversion = Build.VERSION.RELEASE;
        this.ostype = "android";
        this.ips = ips;
        this.netData = netData;
        this.exterData = exterData;
        this.qosType = TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType();

        // A failure here is only printed, which can leave qosParam without mdatetime or nonce
        // while the object stays usable.
        try {
            this.qosParam.put("mdatetime", QosService.getInstance().getMdatetime());
            this.qosParam.put("nonce", QosService.getInstance().getNonce());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 生成POST接口通信json格式
    public String generatePostParam() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("version", this.version);
            obj.put("openid", this.openid);
            obj.put("xid", this.xid);
            obj.put("appid", this.appid);
            obj.put("netprottype", this.netprottype);
            obj.put("netaccesstype", this.netaccesstype);
            obj.put("model", this.model);
            obj.put("brand", this.brand);
            obj.put("mobiletype", this.mobiletype);
            obj.put("isroot", this.isroot);
            obj.put("osversion", this.osversion);
            obj.put("ostype", this.ostype);
            // Base-station info is fetched at post time, not in the constructor, so it reflects
            // the latest reading.
            obj.put("dbm", BaseStationManager.getInstance().getBaseStation().get("dbm"));
            obj.put("cid", BaseStationManager.getInstance().getBaseStation().get("cid"));
            obj.put("srcIp", NetUtil.getInnerIPAddress());
            obj.put("srcPublicIp", TransceiverManager.getInstance().localIp4);
            // These three keys are sent as empty strings.
            obj.put("srcIpv6", "");
            obj.put("deviceId", "");
            obj.put("phoneNum", "");
            obj.put("ctccToken", QosService.getInstance().getSecurityToken());
            obj.put("qosType", this.qosType);
            obj.put("qosParam", this.qosParam);

            JSONArray ipsArray = new JSONArray();
            for (String ip : this.ips) {
                ipsArray.put(ip);
            }
            obj.put("ip", ipsArray);

            if (this.netData != null) {
                JSONArray netDataAry = new JSONArray();
                // Stops at the shorter of netData and ips, so samples without a matching ip are
                // dropped.
                for (int i = 0; i < this.netData.size() && i < this.ips.size(); i++) {
                    JSONObject objNet = new JSONObject();
                    JSONArray rawDataAry = new JSONArray();
                    float sum = 0;
                    int count = 0;
                    String[] array = this.netData.get(i).split(";");
                    for (String data : array) {
                        if (data.length() < 1) {
                            continue;
                        }
                        sum += Float.parseFloat(data);
                        rawDataAry.put(Float.parseFloat(data));
                        count++;
                    }
                    // 计算丢包率
                    int freq = TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() / TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq();
                    // When the duration is shorter than the frequency the quotient is 0, so loss
                    // is left out instead of dividing by zero.
                    if (freq > 0) {
                        float loss = 1 - (float) count / freq;
                        objNet.put("loss", String.valueOf(loss));
                    }
                    // 计算rtt
                    if (count > 0) {
                        objNet.put("rtt", String.valueOf(sum / count));
                    }
                    objNet.put("rawData", rawDataAry);
                    objNet.put("duration", String.valueOf(TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration()));
                    objNet.put("freq", String.valueOf(TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq()));
                    objNet.put("ip", this.ips.get(i));
                    netDataAry.put(objNet);
                }
                obj.put("netData", netDataAry);
            }

            // exterData strings are copied as they are. When the list is null the key is left out,
            // as with netData.
            if (this.exterData != null) {
                JSONArray exterDataAry = new JSONArray();
                for (String exterData : this.exterData) {
                    exterDataAry.put(exterData);
                }
                obj.put("exterData", exterDataAry);
            }

            return obj.toString();
        } catch (JSONException ex) {
            LogUtil.e(ConfigConsts.LOG_TAG, ex.toString());
            return null;
        }
    }
}
