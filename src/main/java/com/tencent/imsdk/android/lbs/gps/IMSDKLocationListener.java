package com.tencent.imsdk.android.lbs.gps;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.tencent.imsdk.android.tools.log.IMLogger;

/**
 * Takes the first fix of a request into the location service, stops the updates and reports
 * success.
 */
public class IMSDKLocationListener implements LocationListener {
    private final GPSLocationService mService;
    private final LocationManager mLocationManager;

    public IMSDKLocationListener(GPSLocationService service, LocationManager locationManager) {
        mService = service;
        mLocationManager = locationManager;
    }

    @Override
    public void onLocationChanged(Location location) {
        IMLogger.d("onLocationChanged: " + location.getProvider());
        mLocationManager.removeUpdates(this);
        mService.setLatitude(location.getLatitude());
        mService.setLongitude(location.getLongitude());
        mService.setHorizontalAccuracyMeters(location.getAccuracy());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mService.setVerticalAccuracyMeters(location.getVerticalAccuracyMeters());
        }
        mService.setLocationProvider(location.getProvider());
        mService.setGpsStatus(mService.STATUS_SUCCESS);
        mService.onSuccess(1);
    }

    // Abstract before API 30.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
