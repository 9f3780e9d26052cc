/*
 * Builds a map of device readings chosen by name: each recognised item in itemList pulls its value
 * from the base-station, Wi-Fi or location helper and stores it under the same key.
 */
package com.belmeno.tgpatask.transceivertool.util;

import com.belmeno.tgpatask.TransceiverManager;

import java.util.HashMap;

public class SensitiveInfoMaganer {
    public static HashMap<String, String> getGdprInfo(String[] itemList) {
        HashMap<String, String> ret = new HashMap<String, String>();
        for (String item : itemList) {
            // Unknown names are skipped and repeated names overwrite the same key, so the result
            // holds at most four entries.
            switch (item) {
                case "dbm":
                    ret.put("dbm", (String) BaseStationManager.getInstance().getBaseStation().get("dbm"));
                    break;
                case "wifi":
                    ret.put("wifi", WifiUtil.getWifiInfo(TransceiverManager.getInstance().getAppContext()).get("strength"));
                    break;
                case "stationInfo":
                    ret.put("stationInfo", (String) BaseStationManager.getInstance().getBaseStation().get("cid"));
                    break;
                case "location":
                    // gps信息
                    ret.put("location", LocationUtil.getLocation(TransceiverManager.getInstance().getAppContext()).toString());
                    break;
            }
        }
        return ret;
    }
}
