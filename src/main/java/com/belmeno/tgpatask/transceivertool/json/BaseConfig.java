/*
 * Holds base settings parsed from a JSON string: protocol host, optional IPv6 host, LDNS switch
 * and domain, a cross-process package name, storage domain, app id and a host whitelist. parseJson
 * overwrites only the fields whose keys are present, so defaults and earlier values survive for
 * absent keys. A "model" key is pushed straight into the ReportBase singleton rather than stored
 * here. The getters for the IPv6 host and the LDNS domain fall back to host when their own value
 * is empty, and checkDetectValidByWhiteList decides whether a given host passes the whitelist.
 */
package com.belmeno.tgpatask.transceivertool.json;

import android.text.TextUtils;
import android.util.Log;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseConfig
{
    private String host;                    //协议服务器地址
    private boolean ldns;
    private String v6Host;					//ipv6服务器地址
    private String tdmPackage = "com.tdatamaster.tdm.TDataMaster";                  //包名，供跨进程通信使用
    private ArrayList<String> whiteList = new ArrayList<>();     //白名单列表，探测/上报IP时要校验
    private String ldnsDomain = "mustfilled";                                       //LDNS专用的域名 或 IP + 端口号
    /**
     * Copied when the instance is built, so a later reassignment of ConfigConsts.QCLOUD_URL does
     * not reach an existing instance.
     */
    private String cosDefaultDomain = ConfigConsts.QCLOUD_URL;                      //使用COS时的域名url,如：myqcloud.com
    private String qcloudAppid = "YOUR_QCLOUD_APPID";

    public void parseJson(String jsonString)
    {
        try
        {
            JSONObject item = new JSONObject(jsonString);
            if(item.has("host"))
            {
                host = item.getString("host").replace("https://", "").replace("http://", "");
            }
            if(item.has("ldns"))
            {
                ldns = item.getBoolean("ldns");
            }
            if(item.has("v6Host"))
            {
                v6Host = item.getString("v6Host").replace("https://", "").replace("http://", "");
            }
            if(item.has("tdmPackage"))
            {
                tdmPackage = item.getString("tdmPackage");
            }
            if (item.has("qcloudAppid"))
            {
                qcloudAppid = item.getString("qcloudAppid");
            }

            if (item.has("cosDefaultDomain"))
            {
                cosDefaultDomain = item.getString("cosDefaultDomain");
            }

            if (item.has("ldnsDomain"))
            {
                ldnsDomain = item.getString("ldnsDomain");
            }
            if(item.has("whitelist"))
            {
                // Cleared only when the key is present, so the new array replaces the old list; a
                // parse without "whitelist" keeps the previous entries.
                whiteList.clear();
                JSONArray whiteListArray = item.getJSONArray("whitelist");
                for(int i = 0; i < whiteListArray.length(); i++)
                {
                    whiteList.add(whiteListArray.getString(i));
                }
            }
            if(item.has("model"))           //解析Model字段
            {
                String model = item.getString("model");
                ReportBase.getInstance().setModel(model);
            }

        } catch (JSONException e) {
            // A failure part-way leaves in place the fields set before the bad key, so the object
            // can hold a mix of new and old values.
            Log.e(ConfigConsts.LOG_TAG, "[BaseConfig.parseJson]\n" + e.toString());
            LogUtil.e(ConfigConsts.LOG_TAG, "[BaseConfig.parseJson]\n" + e.toString());
        }
    }

    public void setHost(String host)
    {
        this.host = host.replace("https://", "").replace("http://", "");
    }

    public String getHost() {
        return host;
    }

    public boolean getLdnsSwitch() {
        return ldns;
    }

    public String getV6Host()
    {
        if(TextUtils.isEmpty(v6Host))
        {
            return host;
        }else{
            return v6Host;
        }
    }

    /**
     * 返回的ldns专用域名，  如果是空字符串，则用host作为标准的ldns域名
     * @return 域名
     */
    public String getLdnsDomain()
    {
        // The default "mustfilled" is non-empty, so host is returned only when the JSON set
        // ldnsDomain to an empty string.
        if(TextUtils.isEmpty(ldnsDomain))
        {
            return host;
        }
        else {
            return ldnsDomain;
        }
    }

    public String getTdmPackage() {
        return tdmPackage;
    }

    public String getCosDefaultDomain()
    {
        return cosDefaultDomain;
    }

    public String getQcloudAppid()
    {
        return qcloudAppid;
    }

    public boolean checkDetectValidByWhiteList(String host)
    {
        if(host == null)
            return false;
        // An empty list lets every non-null host pass.
        if(whiteList.size() == 0)       //如果白名单列表没有定义，则默认返回true
            return true;
        for(String item : whiteList)
        {
            if(item == null)
            {
                continue;
            }
            if(item.startsWith("*."))   //通配符二级域名情况
            {
                // "*.x.com" becomes the suffix ".x.com", so "a.x.com" and "b.a.x.com" match but
                // "x.com" does not. This check is case-sensitive, unlike the exact match below.
                if(host.endsWith(item.replace("*", "")))
                {
                    return true;
                }
            }else if(item.compareToIgnoreCase(host) == 0)
            {
                return true;
            }
        }
        return false;
    }
}
