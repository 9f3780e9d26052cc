/*
 * Returns a fixed map of Wi-Fi fields: strength, name and detail are empty and frequency is
 * "2400". When the control config disables Wi-Fi collection it logs that first. Both paths return
 * the same placeholder values, and the context argument is never read.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.util.HashMap;

public class WifiUtil {
    private static final String TAG = ConfigConsts.LOG_TAG;

    public static HashMap<String ,String> getWifiInfo(Context mContext) {
        HashMap<String,String> stringStringHashMap = new HashMap<>();

        stringStringHashMap.put("strength", "");
        stringStringHashMap.put("name", "");
        stringStringHashMap.put("frequency", String.valueOf(2400));
        stringStringHashMap.put("detail", "");

        if (!TransceiverManager.getInstance().getControlConfig().getWifiAvailable()) {
            LogUtil.e(TAG, "WIFI信息采集模块关闭");
            return stringStringHashMap;
        }
        return stringStringHashMap;
    }
}
