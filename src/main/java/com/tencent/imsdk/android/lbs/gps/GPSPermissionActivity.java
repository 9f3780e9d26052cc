/*
 * Activity that asks the system for the single runtime permission named in its launch intent and
 * reports the answer to a static listener. onCreate hands off to handlerIntent, which reads the
 * "permission" extra and an optional "requestCode" extra and calls
 * ActivityCompat.requestPermissions. The system's answer arrives in onRequestPermissionsResult,
 * which maps it to an IMSDKResult. Result codes used: 11 for a missing or empty permission, 3 for
 * an exception while reading the intent, 2 for an empty answer, 1 for granted, and 2 with third
 * code 12 for denied.
 */
package com.tencent.imsdk.android.lbs.gps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.tencent.imsdk.android.api.IMSDKResult;
import com.tencent.imsdk.android.api.IMSDKResultListener;
import com.tencent.imsdk.android.tools.log.IMLogger;

public class GPSPermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private String mPermission;
    /**
     * Used when the intent carries no requestCode; the result handler does not compare the code it
     * gets back.
     */
    private int DefaultRequestCode = 1000000;
    private int mRequestCode = DefaultRequestCode;

    /** 请求权限回调 */
    static IMSDKResultListener<IMSDKResult> mPermissoinListener;

    private void handlerIntent() {
        Intent intent = getIntent();
        try {
            // A missing extra yields code 11 without a third code.
            if (intent == null || !intent.hasExtra("permission")) {
                IMLogger.d("intent is mull or permission is empty");

                // The activity is finished before the listener runs, so the callback sees it
                // already finishing.
                setResult(RESULT_CANCELED);
                finish();

                if (null != mPermissoinListener) {
                    mPermissoinListener.onResult(new IMSDKResult(
                            11, "intent is mull or permission is empty"));
                }
                return;
            }


            mPermission = intent.getStringExtra("permission");
            IMLogger.d("requestPermissions is：" + mPermission);

            // A null or empty permission string yields code 11 with third code -1.
            if (!TextUtils.isEmpty(mPermission)) {
                if (intent.hasExtra("requestCode")) {
                    mRequestCode = intent.getIntExtra(
                            "requestCode", DefaultRequestCode);
                }
                ActivityCompat.requestPermissions(this, new String[]{mPermission},
                        mRequestCode);
            } else {
                setResult(RESULT_CANCELED);
                finish();
                if (null != mPermissoinListener) {
                    mPermissoinListener.onResult(new IMSDKResult(
                            11, -1, "need permission param"));
                }
            }

        } catch (Exception e) {
            IMLogger.d("Exception");
            IMLogger.e(e.getMessage());

            setResult(RESULT_CANCELED);
            finish();

            if (null != mPermissoinListener) {
                mPermissoinListener.onResult(new IMSDKResult(3,
                        -1, e.getMessage()));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handlerIntent();
    }

    @SuppressLint("Override")
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        try {
            // An empty permission or result array, as the system returns when the request is
            // interrupted, is reported as code 2 with no third code.
            if (permissions == null || permissions.length == 0 || grantResults == null
                    || grantResults.length == 0) {
                IMLogger.d("permission is null");
                setResult(RESULT_CANCELED);
                finish();
                if (null != mPermissoinListener) {
                    mPermissoinListener.onResult(new IMSDKResult(2));
                }
                return;
            }

            // Bounded by both lengths so mismatched arrays are logged without overrunning either
            // one.
            for (int i = 0; i < permissions.length && i<grantResults.length; i++) {
                IMLogger.d("permissions:" + permissions[i] + " grantResults:"
                        + grantResults[i]);
            }

            // RESULT_OK is set whether or not the permission was granted; only the listener learns
            // the outcome.
            setResult(RESULT_OK);
            finish();

            // Only the first entry is checked, since handlerIntent requests exactly one
            // permission.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (null != mPermissoinListener) {
                    mPermissoinListener.onResult(new IMSDKResult(1));
                }

            } else {
                if (null != mPermissoinListener) {
                    mPermissoinListener.onResult(new IMSDKResult(2, 12));
                }
            }
        } catch (NumberFormatException e) {
            IMLogger.e("onRequestPermissionResult NumberFormatException, " + e.getMessage());
            if (null != mPermissoinListener) {
                mPermissoinListener.onResult(new IMSDKResult(9999, "request permission error",
                        3, e.getMessage()));
            }
        }
    }


}
