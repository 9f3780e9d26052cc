/*
 * Static helpers for runtime location permissions. checkPermission answers whether a permission is
 * held, returning true without checking below API 23. requestPermissions stores the listener on
 * GPSPermissionActivity and then launches that activity, which performs the request and calls the
 * listener. getTargetApi reads the app's targetSdkVersion from the PackageManager and caches it.
 */
package com.tencent.imsdk.android.lbs.gps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.tencent.imsdk.android.api.IMSDKResult;
import com.tencent.imsdk.android.api.IMSDKResultListener;
import com.tencent.imsdk.android.tools.log.IMLogger;

public class GPSPermissionChecker {

    /**
     * Cache for getTargetApi; 0 means not yet read, so a failed lookup is retried on the next
     * call.
     */
    private static int targetSdkVersion;

    /**
     *
     * @param context context
     * @param permission 传入ACCESS_COARSE_LOCATION或ACCESS_FINE_LOCATION权限字符串，推荐使用
     * @return true 有权限 false 无权限
     */
	public static boolean checkPermission(Context context, String permission) {
        // Below API 23 permissions are granted at install, so true is returned without looking at
        // context or permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            IMLogger.d("Android version is up 6, check permission");
            if (context == null) {
                IMLogger.e("context is null, return false");
                return false;
            }
            int hasPermission = ContextCompat.checkSelfPermission(
                context,
                permission);
            IMLogger.d("Permission " + permission + " check result:" + hasPermission);
            // checkSelfPermission yields PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1); only
            // the former gives true.
            return hasPermission == PackageManager.PERMISSION_GRANTED;
        } else {
            IMLogger.d("Android version is below 6， returns true");
            return true;
        }
    }

    /**
     *
     * @param context 上下文
     * @param permission 传入ACCESS_COARSE_LOCATION或ACCESS_FINE_LOCATION权限字符串，推荐使用
     * @param requestCode 用于返回时 onRequestPermissionsResult函数中的requestCode参数
     * @param permissionListener 权限通过的回调函数
     */
    public static void requestPermissions(Context context, String permission,
                                          int requestCode, IMSDKResultListener<IMSDKResult> permissionListener) {
        try {
            Intent intent = new Intent(context, GPSPermissionActivity.class);
            intent.putExtra("permission", permission);
            intent.putExtra("requestCode", requestCode);
            // Stored before launch so the activity can find the listener when it reports; this
            // replaces any earlier listener.
            GPSPermissionActivity.mPermissoinListener = permissionListener;
            context.startActivity(intent);
        } catch (Exception e) {
            IMLogger.d("start GPSPermissionActivity is Exception please add this activity to AndroidManifest.xml");
            if (null != permissionListener) {
                permissionListener.onResult(new IMSDKResult(3,
                        "AndroidManifest.xml need config", 13, e.getMessage()));
            }
            e.printStackTrace();
        }
    }

    public static int getTargetApi(Context context) {
        // Returns the cached value once a lookup has succeeded with a non-zero version.
        if(targetSdkVersion != 0) {
            return targetSdkVersion;
        }
        final PackageInfo info;
        // A null context or a failed package lookup returns 0 and leaves the cache empty.
        if (null!=context) {
            try {
                info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                targetSdkVersion = info.applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                IMLogger.e(e.getMessage());
            }
        }
        return targetSdkVersion;
	}
}
