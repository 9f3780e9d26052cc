/*
 * Runs one location request against the Android LocationManager and reports the outcome to a
 * static LocatorListener. Init stores the activity and creates the singleton; it must run before
 * startLocating, which locks on that activity. startLocating resets gpsStatus, bumps requestSeq
 * and stores the listener, then GPSLocation registers one IMSDKLocationListener for each enabled
 * provider on the UI thread and posts a timeout that removes the updates and reports failure code
 * 6 unless gpsStatus became STATUS_SUCCESS. The coordinate fields are written only through the
 * public setters and read back through the getters.
 */
package com.tencent.imsdk.android.lbs.gps;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;

import com.tencent.imsdk.android.tools.log.IMLogger;

public class GPSLocationService {

    /**
     * Supplies the LocationManager and the UI thread, and is also the lock that orders listener
     * replacement against onSuccess and onFail delivery.
     */
    private static Activity sActivity;
    private static volatile GPSLocationService sInstance = null;

    /**
     * Static, so a second startLocating replaces the listener and any pending callbacks of the
     * earlier request, but not its timeout, go to the new one.
     */
    private static LocatorListener mlocatorListener;

    /**
     * Values for gpsStatus; only STATUS_SUCCESS stops the timeout from reporting failure.
     */
    final int STATUS_SUCCESS = 0;
    final int STATUS_FAIL = 1;
    final int STATUS_EXCEPTION = 2;

    /**
     * Set to STATUS_FAIL when a request starts; the timeout of the latest request reports failure
     * unless something has set it to 0 through setGpsStatus first.
     */
    int gpsStatus;

    // Incremented per request so an earlier request's timeout does not report for a later one.
    private volatile int requestSeq;

    // 纬度
    private double latitude;
    // 经度
    private double longitude;
    // 水平精度
    private double horizontalAccuracyMeters;
    // 垂直精度
    private double verticalAccuracyMeters;
    // 定位提供者
    private String locationProvider;

    /**
     * Fallbacks for accuracy or timeout values below 1; accuracy is in metres and timeout in
     * milliseconds.
     */
    static int mDefaultAccuracy = 100;
    static int mDefaultTimeout = 4000;

    public interface LocatorListener {

        public void onSuccess(int resultCode);

        public void onFail(int resultCode, int thirdCode, String systemErrorMsg);
    }

    public GPSLocationService() {
    }

    /**
     * Each call replaces sActivity even when the instance already exists; the volatile field plus
     * the class lock ensure only one instance is created.
     */
    public static void Init(Activity activity) {
        IMLogger.d(" GPSLocationService Init is start ");
        sActivity = activity;

        if (sInstance == null) {
            synchronized (GPSLocationService.class) {
                if (sInstance == null) {
                    sInstance = new GPSLocationService();
                }
            }
        } else {
            IMLogger.d("Init GPSLocationService sInstance is not null");
        }
    }

    /**
     * Returns null until Init has run.
     */
    public static GPSLocationService getInstance() {
        return sInstance;
    }

    /**
     * 做定位
     *
     * @param accuracy 精度设置， 小于1的时候使用默认
     * @param timeout 超时时间设置， 小于1的时候使用默认
     */
    private void GPSLocation(int accuracy, int timeout) {

        LocationManager locationManager =
                (LocationManager) sActivity.getSystemService(Context.LOCATION_SERVICE);

        // Example: accuracy 0 and timeout -5 become 100 m and 4000 ms; reqTimeout is used both as
        // the update interval and as the timeout delay.
        int accuracyMeter = accuracy > 0 ? accuracy : mDefaultAccuracy;
        final int reqTimeout = timeout > 0 ? timeout : mDefaultTimeout;
        // Captured now so the timeout can tell whether a newer startLocating has run since.
        final int reqSeq = requestSeq;
        try {
            boolean isNetworkProviderEnable =
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean isGpsProviderEnable =
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // With no enabled provider, failure 12 is reported at once and no timeout is posted.
            if (!isNetworkProviderEnable && !isGpsProviderEnable) {
                IMLogger.d(" GPS 未开启");
                IMLogger.d(" 获取位置信息失败，GPS no permision ");
                sInstance.onFail(12, 12, "GPS no permision");
                return;
            }
            // The same listener instance is registered for both providers and is the one the
            // timeout later removes.
            final IMSDKLocationListener locationListener = new IMSDKLocationListener(sInstance,
                    locationManager);
            IMLogger.d("StartGPSLocating");
            if (isGpsProviderEnable) {
                // Registration runs on the UI thread; an exception here is only logged, so the
                // request then ends through the timeout.
                sActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            IMLogger.d(" requestLocationUpdates called");
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                    reqTimeout, accuracyMeter, locationListener);
                        } catch (Exception ex) {
                            IMLogger.d(" GPS Location Fail, for No ACCESS_FINE_LOCATION permission");
                        }

                    }
                });
            }
            if (isNetworkProviderEnable) {
                sActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            IMLogger.d(" requestLocationUpdates called");
                            locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER, reqTimeout, accuracyMeter,
                                    locationListener);
                        } catch (Exception ex) {
                            IMLogger.d(" GPS Location Fail, for No ACCESS_FINE_LOCATION permission");
                        }

                    }
                });
            }
            IMLogger.d(" after requestLocationUpdates called");
            // The Handler is built inside runOnUiThread, so it binds to the main looper and the
            // timeout also runs there.
            sActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    final Handler handler = new Handler();
                    Runnable runnable = new Runnable() {

                        @Override
                        public void run() {
                            // Updates are removed when the timer fires, whether or not a fix has
                            // arrived.
                            locationManager.removeUpdates(locationListener);
                            // Example: request A holds seq 1, then request B raises requestSeq to
                            // 2; A's timer sees 1 != 2 and stays silent, and B's timer reports
                            // code 6 unless gpsStatus was set to 0.
                            if (gpsStatus != STATUS_SUCCESS && reqSeq == requestSeq) {
                                IMLogger.d(" 获取 GPS 超时");
                                sInstance.onFail(6, 6, "get GPS Info timeout");
                            }
                            handler.removeCallbacks(this);
                        }
                    };
                    handler.postDelayed(runnable, reqTimeout);
                    IMLogger.d(" SET GPS_TIMEOUT : " + reqTimeout + "ms");
                }
            });
        } catch (Exception e) {
            IMLogger.e(e.getMessage());
            IMLogger.d("MSDKLocationServic 异常 没有开启定位权限");
            sInstance.onFail(12, 12, e.getMessage());
        }
    }


    /**
     * The listener swap and status reset happen under the sActivity lock, before GPSLocation runs,
     * so callbacks from the new request reach the new listener.
     */
    public synchronized void startLocating(int accuracy, int timeout,
            LocatorListener locatorListener) {
        IMLogger.d(" Start location");
        synchronized (sActivity) {
            IMLogger.d("set  LocatorListener");
            gpsStatus = STATUS_FAIL;
            requestSeq++;
            mlocatorListener = locatorListener;
        }
        try {
            GPSLocation(accuracy, timeout);
        } catch (Exception e) {

            IMLogger.e(e.getMessage());
            IMLogger.e(" GPSLocation Exception");
            gpsStatus = STATUS_EXCEPTION;
            sInstance.onFail(9999, 3, e.getMessage());
        }
    }

    /**
     * Forwards under the sActivity lock so a concurrent startLocating cannot swap the listener
     * mid-call; does nothing when no listener is set.
     */
    public void onSuccess(int resultCode) {
        IMLogger.d(" LocationServices onSuccess");
        synchronized (sActivity) {
            if (null != mlocatorListener) {
                mlocatorListener.onSuccess(resultCode);
            }
        }
    }

    public void onFail(int resultCode, int thirdCode, String systemErrorMsg) {
        IMLogger.e(" LocationServices onFail");
        synchronized (sActivity) {
            if (null != mlocatorListener) {
                mlocatorListener.onFail(resultCode, thirdCode, systemErrorMsg);
            }
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getHorizontalAccuracyMeters() {
        return horizontalAccuracyMeters;
    }

    public void setHorizontalAccuracyMeters(double horizontalAccuracyMeters) {
        this.horizontalAccuracyMeters = horizontalAccuracyMeters;
    }

    public double getVerticalAccuracyMeters() {
        return verticalAccuracyMeters;
    }

    public void setVerticalAccuracyMeters(double verticalAccuracyMeters) {
        this.verticalAccuracyMeters = verticalAccuracyMeters;
    }

    public String getLocationProvider() {
        return locationProvider;
    }

    public void setLocationProvider(String locationProvider) {
        this.locationProvider = locationProvider;
    }

    /**
     * Setting STATUS_SUCCESS (0) here is the only way to stop the pending timeout from reporting
     * failure.
     */
    public void setGpsStatus(int status) {
        this.gpsStatus = status;
    }
}
