package app.assets

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager

/** The "draw over other apps" permission that the picture-in-picture window needs. */
class OverlayPermission private constructor() {

    fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

    /** Opens the system screen where the user allows the overlay for this app. */
    fun requestOverlay(context: Context, requestCode: Int) {
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
        if (context is Activity) {
            context.startActivityForResult(intent, requestCode)
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    companion object {
        @JvmField
        val helper = OverlayPermission()

        /** The window type of an overlay, or -1 while the permission is missing. */
        @Suppress("DEPRECATION")
        fun overlayWindowType(context: Context): Int = when {
            !helper.canDrawOverlays(context) -> -1
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else -> WindowManager.LayoutParams.TYPE_PHONE
        }
    }
}
