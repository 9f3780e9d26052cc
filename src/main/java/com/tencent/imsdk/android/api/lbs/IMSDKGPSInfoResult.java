package com.tencent.imsdk.android.api.lbs;

import com.tencent.imsdk.android.api.IMSDKResult;

/**
 * A location fix: coordinates in degrees, accuracies in meters and the provider that gave it.
 */
public class IMSDKGPSInfoResult extends IMSDKResult {
    public double latitude;
    public double longitude;
    public double horizontalAccuracyMeters;
    public double verticalAccuracyMeters;
    public String locationProvider;

    public IMSDKGPSInfoResult(int retCode) {
        super(retCode);
    }

    public IMSDKGPSInfoResult(int retCode, int thirdRetCode) {
        super(retCode, thirdRetCode);
    }
}
