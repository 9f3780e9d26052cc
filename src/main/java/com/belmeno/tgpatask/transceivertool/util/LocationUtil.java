package com.belmeno.tgpatask.transceivertool.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

public class LocationUtil {
    /**
     * The last known network location as "latitude,longitude", or "" when location is switched off
     * in the control config, the permission is missing or no fix is known.
     */
    public static Object getLocation(Context context) {
        if (context == null || !TransceiverManager.getInstance().getControlConfig().getLocationAvailable()) {
            LogUtil.e(ConfigConsts.LOG_TAG, "location func has been closed");
            return "";
        }
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = manager == null ? null : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location == null) {
            return "";
        }
        return location.getLatitude() + "," + location.getLongitude();
    }
}
