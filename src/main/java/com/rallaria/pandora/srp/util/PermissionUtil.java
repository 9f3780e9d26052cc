/*
 * Wraps Android runtime permission checks and requests. checkSelfPermission asks the context about
 * the current process and uid, and hasPermission turns that answer into a boolean.
 * checkSystemPermission opens RuntimePermissionDialog with a listener. The hosting Activity must
 * then pass its permission results to dispatchPermissionResult, which forwards them to the
 * dialog's static instance if one exists. The nested classes hold the permission names, request
 * codes, a result holder and the callback type.
 */
package com.rallaria.pandora.srp.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.rallaria.pandora.srp.ui.dialog.RuntimePermissionDialog;

public class PermissionUtil {

    public static int checkSelfPermission(Context context, String permission) {
        // A null name is rejected up front with IllegalArgumentException instead of being passed
        // to the platform.
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }

        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this pid and uid.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * 通过授权界面申请权限
     *
     * @param result  授权结果回调
     */
    public static void checkSystemPermission(Context context, OnCheckPermissionListener result, String permission) {
        RuntimePermissionDialog.startActivity(context, result, permission);
    }

    /**
     * 将 Activity 的权限申请结果转发给当前的授权界面
     */
    public static void dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // The static field is null when no dialog is active, and in that case the result is
        // dropped.
        RuntimePermissionDialog permissionDialog = RuntimePermissionDialog.mPermissionDialog;
        if (null != permissionDialog) {
            permissionDialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }


    public static class Permission {
        public static final String PERMISSION_RECORD_AUDIO = "android.permission.RECORD_AUDIO";
        public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    }

    public static class PermissionsRequestCode {
        /**
         * 授权码 RECORD_AUDIO + WRITE_EXTERNAL_STORAGE
         */
        public static final int REQUEST_CODE_PERMISSION_STORAGE_AUDIO = 0;

        /**
         * 申请一个存储权限
         */
        public static final int REQUEST_CODE_PERMISSION_STORAGE = 512;

        /**
         * 申请录音权限
         */
        public static final int REQUEST_CODE_PERMISSION_RECORD_AUDIO = 1024;
    }


    /**
     * Pairs a permission name with whether it was granted.
     */
    public static class PermissionResult {
        public String permission;
        public boolean hasPermission;

        public PermissionResult(String permission, boolean hasPermission) {
            this.permission = permission;
            this.hasPermission = hasPermission;
        }
    }

    /**
     * Called by the dialog with the requested permission and whether it ended up granted.
     */
    public interface OnCheckPermissionListener {
        void onResult(String permission, boolean hasPermission);
    }
}
