/*
 * Builds the JSON body for the custom-pipe request. The constructor snapshots device and user
 * fields from Build, ReportBase, DeviceInfoUtil and the TransceiverManager singleton.
 * generatePostParam then merges the caller's map with those fields into one flat JSON string.
 * Fixed fields are written after the custom entries, so a custom key such as "model" or "version"
 * is overwritten, while a custom "ostype" overrides the one written first.
 */
package com.belmeno.tgpatask.transceivertool.json;

import android.os.Build;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.DeviceInfoUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** 自定义管道
    命令：enq/custompipe
*/
public class CustomPipeReq {
    private String ostype;
    private String osversion;
    private String model;
    private String mobiletype;
    private String isroot;
    private String openid;
    private String xid;
    private String appid;
    private String version;
    private String brand;

    private HashMap<String, String> customData;

    /**
     * Values are captured once here, so later device or manager changes are not reflected. The
     * exceptions are the two network type fields, which generatePostParam reads at call time.
     */
    public CustomPipeReq(HashMap<String, String> data)
    {
        brand = Build.BRAND;
        model = ReportBase.getInstance().getModel();
        osversion = Build.VERSION.RELEASE;
        ostype = "android";
        mobiletype = String.valueOf(DeviceInfoUtil.isRunningOnEmulator());
        isroot = String.valueOf(DeviceInfoUtil.isRooted());
        appid = TransceiverManager.getInstance().getAppContext().getPackageName();
        this.customData = data;
        this.openid = TransceiverManager.getInstance().openid;
        this.xid = TransceiverManager.getInstance().xid;
        this.version = TransceiverManager.getInstance().getVersion();

    }

    public String generatePostParam()
    {
        JSONObject param = new JSONObject();
        try {
            param.put("ostype", ostype);
            JSONObject customJson = new JSONObject(customData);
            Iterator keys = customJson.keys();
            while(keys.hasNext())
            {
                Object key = keys.next();
                // Null values are skipped here. The loop below writes every entry again, and
                // JSONObject.put with a null value removes the key, so null entries end up absent
                // either way.
                if(!customJson.isNull((String)key))
                {
                    param.put((String)key, customJson.getString((String) key));
                }
            }
            for(String key: customData.keySet())
            {
                param.put(key, customData.get(key));
            }
            param.put("version", version);
            param.put("osversion", osversion);
            param.put("manufacturer", brand);
            param.put("model", model);
            param.put("mobiletype", mobiletype);
            param.put("isroot", isroot);
            param.put("openid", openid);
            param.put("xid", xid);
            param.put("appid", appid);
            param.put("netprottype", TransceiverManager.getInstance().netprottype);
            param.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
        } catch (JSONException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            // Returns null instead of a partially built body when any put fails.
            return null;
        }
        return param.toString();
    }
}
