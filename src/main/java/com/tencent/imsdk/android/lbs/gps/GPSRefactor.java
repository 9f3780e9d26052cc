/*
 * Public entry points for location permission and a one-shot location fix, all using the activity
 * held in T.mGlobalActivityUpToDate. grantGPSPrimission asks for ACCESS_FINE_LOCATION through
 * GPSPermissionChecker. haveGPSPermission decides on fine location alone. requestGPSInfo checks
 * that permission, initialises GPSLocationService with the current activity and starts locating.
 * InnerLocationListener turns the service's callbacks into IMSDKGPSInfoResult objects, copying
 * coordinates from the singleton only for result code 1.
 */
package com.tencent.imsdk.android.lbs.gps;

import android.Manifest;
import android.app.Activity;

import com.tencent.imsdk.android.api.IMSDKResult;
import com.tencent.imsdk.android.api.IMSDKResultListener;
import com.tencent.imsdk.android.api.lbs.IMSDKGPSInfoResult;
import com.tencent.imsdk.android.base.IMSDKErrCode;
import com.tencent.imsdk.android.tools.T;
import com.tencent.imsdk.android.tools.log.IMLogger;

public class GPSRefactor {

    /**
     * Fixed request code sent with every permission request made here.
     */
    private static int REQUEST_CODE_BASE = 10101000;

    public static void grantGPSPrimission(IMSDKResultListener<IMSDKResult> listener) {

        // With no listener, no request is made at all.
        if (null == listener) {
            IMLogger.e("grantGPSPrimission listener is null");
            return;
        }

        GPSPermissionChecker.requestPermissions(T.mGlobalActivityUpToDate,
                Manifest.permission.ACCESS_FINE_LOCATION,
                REQUEST_CODE_BASE, listener);
    }

    /**
     * 判断是否有获取GPS信息所需的精确定位权限
     */
    public static boolean haveGPSPermission() {
        // The coarse result is only logged; the return value depends on fine permission alone.
        boolean hasCoarsePermission = GPSPermissionChecker.checkPermission(
                T.mGlobalActivityUpToDate,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean isHaveFinePermission = GPSPermissionChecker.checkPermission(
                T.mGlobalActivityUpToDate, Manifest.permission.ACCESS_FINE_LOCATION);
        IMLogger.d(" has COARSE Permission:(" + hasCoarsePermission
                + ") has FINE Permission: (" + isHaveFinePermission + ")");
        if (!isHaveFinePermission) {
            return false;
        }

        return true;
    }

    public static void requestGPSInfo(int accuracy, int timeout,
                                      IMSDKResultListener<IMSDKGPSInfoResult> listener) {
        Activity activity = T.mGlobalActivityUpToDate;
        // The permission check runs before the listener null check: without permission a null
        // listener is only logged, and with permission a null listener stops the request before
        // locating starts.
        if(!haveGPSPermission()) {
            IMLogger.e("requestGPSInfo current no Primission");
            if(null != listener) {
                listener.onResult(new IMSDKGPSInfoResult(12, 12));
            } else {
                IMLogger.e("callback listener is null");
            }
            return;
        }
        if(null == listener) {
            IMLogger.e("listener is null");
            return;
        }
        // Called on every request so the service picks up whatever activity is current now.
        GPSLocationService.Init(activity);
        // A fresh InnerLocationListener per request replaces the service's static listener, so
        // callbacks from a prior request go here.
        GPSLocationService.getInstance().startLocating(accuracy, timeout,
                new GPSRefactor.InnerLocationListener(listener));
    }

    static class InnerLocationListener implements GPSLocationService.LocatorListener {

        IMSDKResultListener<IMSDKGPSInfoResult> mListener;

        public InnerLocationListener(IMSDKResultListener<IMSDKGPSInfoResult> listener) {
            mListener = listener;
        }

        @Override
        public void onSuccess(int iErrorCode) {
            IMLogger.d(" Get location success, resultCode:" + iErrorCode);
            // Only code 1 counts as success; any other code is passed through with zero
            // coordinates and an empty provider.
            boolean bSucc = (iErrorCode == 1) ? true : false;
            // Values are read from the singleton at callback time, so they are whatever its
            // setters stored last.
            double latitude = bSucc ? GPSLocationService.getInstance().getLatitude() : 0;
            double longitude = bSucc ? GPSLocationService.getInstance().getLongitude() : 0;

            double horizontalAccuracyMeters = bSucc ? GPSLocationService.getInstance()
                    .getHorizontalAccuracyMeters() : 0;
            double verticalAccuracyMeters = bSucc ? GPSLocationService.getInstance()
                    .getVerticalAccuracyMeters() : 0;
            String locationProvider =
                    bSucc ? GPSLocationService.getInstance().getLocationProvider() : "";

            IMSDKGPSInfoResult imsdkgpsInfoResult = new IMSDKGPSInfoResult(iErrorCode);
            imsdkgpsInfoResult.longitude = longitude;
            imsdkgpsInfoResult.latitude = latitude;
            imsdkgpsInfoResult.horizontalAccuracyMeters = horizontalAccuracyMeters;
            imsdkgpsInfoResult.verticalAccuracyMeters = verticalAccuracyMeters;
            imsdkgpsInfoResult.locationProvider = locationProvider;

            if (mListener != null) {
                mListener.onResult(imsdkgpsInfoResult);
            }
        }

        @Override
        public void onFail(int iErrorCode, int iSystemErrorCode, String systemErrorMsg) {
            IMLogger.d("Get phone location success, errorCode:" + iErrorCode + "third code iXs:"
                    + iSystemErrorCode);
            // Example: the service's timeout arrives as (6, 6, "get GPS Info timeout") and becomes
            // retCode 6, the message IMSDKErrCode maps to 6, thirdRetCode 6 and that text.
            IMSDKGPSInfoResult result = new IMSDKGPSInfoResult(iErrorCode);
            result.imsdkRetMsg = IMSDKErrCode.getMessageByCode(iErrorCode);
            result.thirdRetCode = iSystemErrorCode;
            result.thirdRetMsg = systemErrorMsg;
            if (mListener != null) {
                mListener.onResult(result);
            }
        }
    }
}
