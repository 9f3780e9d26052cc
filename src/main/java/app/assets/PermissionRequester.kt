package app.assets

import android.app.Activity
import androidx.core.app.ActivityCompat
import java.util.HashMap

/**
 * Routes permission results back to the callback registered for each request code; the hosting
 * Activity must forward onRequestPermissionsResult here.
 */
object PermissionRequester {
    // 存储每个请求码对应的回调
    private val callbacks: MutableMap<Int, PermissionCallback> = HashMap()

    /**
     * 处理权限请求结果
     *
     * @param requestCode 权限请求码，与 requestPermissions 中传入的一致
     * @param permissions 申请的权限列表
     * @param grantResults 权限授予结果
     */
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // An unknown request code is ignored; the entry is removed whether or not a callback was
        // found.
        val callback: PermissionCallback? = callbacks[requestCode]
        if (callback != null) {
            // 回调权限结果给调用方
            callback.onPermissionResult(permissions, grantResults)
        }
        // 移除已使用的回调，避免内存泄漏
        callbacks.remove(requestCode)
    }

    /**
     * 申请权限（调用方入口）
     *
     * @param context 调用方 Activity（需为 android.app.Activity）
     * @param requestCode 权限请求码（调用方自定义，用于区分不同权限请求）
     * @param permission 需要申请的权限列表（可单个或多个权限）
     * @param callback 权限请求结果回调
     */
    fun requestPermissions(
        context: Activity,
        requestCode: Int,
        permission: Array<String>,
        callback: PermissionCallback
    ) {
        // Registered before the request so a quick result still finds it; reusing a request code
        // replaces the earlier pending callback.
        callbacks[requestCode] = callback
        // 使用 AndroidX 的 ActivityCompat 发起权限请求
        ActivityCompat.requestPermissions(
            context,
            permission,
            requestCode
        )
    }
}
