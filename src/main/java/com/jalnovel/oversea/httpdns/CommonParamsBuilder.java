/*
 * Builds the common request parameters: a fixed SDK version plus the app id, user id, current
 * network type and bundle id.
 */
package com.jalnovel.oversea.httpdns;

import android.content.Context;

import com.jalnovel.oversea.httpdns.core.config.ConfigManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 添加公共参数的方法
 */

public final class CommonParamsBuilder {

    private Context context;

    public CommonParamsBuilder(Context context) {
        this.context = context;
    }

    /**
     * Each call reads the values again, so a changed network type or user id shows up in the next
     * map; every call returns a new map that the caller may change.
     */
    public Map<String, String> buildParams() {
        Map<String, String> commonParams= new HashMap<>(6);
        commonParams.put("sdk_Version","2.0.01.144");
        commonParams.put("appID", ConfigManager.getAppId());
        commonParams.put("userID", ConfigManager.getOpenId());
        commonParams.put("netType", String.valueOf(NetworkTypeUtils.getNetworkType(context)));
        commonParams.put("bundle_id", CodecUtils.getBundleId(context));
        return commonParams;
    }
}
