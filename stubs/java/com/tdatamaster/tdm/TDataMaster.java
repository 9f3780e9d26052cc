package com.tdatamaster.tdm;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the TDataMaster analytics SDK (vendor, native library "TDataMaster"): it sends
 * nothing; each reported event and lifecycle call is written to logcat under the tag "TDataMaster",
 * at the log level set. Only the members the SDK calls.
 */
public class TDataMaster {
    private static final String TAG = "TDataMaster";
    private static final TDataMaster INSTANCE = new TDataMaster();
    private Context context;
    private int logLevel = 2;
    private boolean deviceInfo;

    public static TDataMaster getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        this.context = context.getApplicationContext();
        Log.i(TAG, "initialize " + this.context.getPackageName());
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    public void enableDeviceInfo(boolean enable) {
        deviceInfo = enable;
    }

    public void reportEvent(int srcId, String eventName, Map<?, ?> params) {
        Log.println(logLevel <= 0 ? Log.DEBUG : Log.INFO, TAG, "event src:" + srcId + " name:" + eventName + " params:" + params
                + (deviceInfo ? " device:" + android.os.Build.MODEL : ""));
    }

    public void onStart() {
        Log.d(TAG, "onStart");
    }

    public void onRestart() {
        Log.d(TAG, "onRestart");
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public void onStop() {
        Log.d(TAG, "onStop");
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }
}
