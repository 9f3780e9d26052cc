/*
 * Builds the JSON body of a task request. It combines identifiers and network type taken from
 * TransceiverManager at construction, the device manufacturer, model and OS version, and the
 * caller's scene. generatePostParam only serializes these stored fields, so values that change in
 * TransceiverManager later need a new instance.
 */
package com.belmeno.tgpatask.transceivertool.json;

import android.os.Build;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskReq {

    private String scene;
    private String openid;
    private String xid;
    private String version;
    private String appid;
    private String gameid;
    private String netprottype;
    private String netaccesstype;
    private String accesstoken;
    private String manufacturer;
    private String model;
    private String osversion;
    private String osType;

    public TaskReq(String scene) {
        this.openid = TransceiverManager.getInstance().openid;
        this.xid = TransceiverManager.getInstance().xid;
        this.version = TransceiverManager.getInstance().version;
        this.appid = TransceiverManager.getInstance().appid;
        // gameid and accesstoken are fixed values, not read from any manager.
        this.gameid = "0";
        this.scene = scene;
        this.netprottype = TransceiverManager.getInstance().netprottype;
        this.netaccesstype = TransceiverManager.getInstance().netaccesstype;
        this.accesstoken = "";
        this.manufacturer = Build.MANUFACTURER;
        // The model comes from ReportBase rather than Build, unlike manufacturer.
        this.model = ReportBase.getInstance().getModel();
        this.osversion = Build.VERSION.RELEASE;
        this.osType = "android";
    }

    /**
     * Writes osType under the lowercase key ostype, next to the other fields in the same flat
     * object. Returns null after logging if a JSONException occurs.
     */
    public String generatePostParam() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("version", this.version);
            obj.put("openid", this.openid);
            obj.put("xid", this.xid);
            obj.put("appid", this.appid);
            obj.put("netprottype", this.netprottype);
            obj.put("netaccesstype", this.netaccesstype);
            obj.put("accesstoken", this.accesstoken);
            obj.put("gameid", this.gameid);
            obj.put("scene", this.scene);
            obj.put("manufacturer", this.manufacturer);
            obj.put("model", this.model);
            obj.put("osversion", this.osversion);
            obj.put("ostype", this.osType);
            return obj.toString();
        } catch (JSONException ex) {
            LogUtil.e(ConfigConsts.LOG_TAG, ex.toString());
            return null;
        }
    }
}
