package com.alletia.meemo.utils

import android.app.usage.UsageStatsManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Build
import com.alletia.meemo.utils.config.PBConfigMgr

/** Device traits the SDK's requests and widget installs depend on. */
object DeviceUtils {

    /** The app's standby bucket (10 active .. 50 restricted); -1 below Android 9 or when unknown. */
    fun standbyState(context: Context): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return -1
        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return -1
        return usm.appStandbyBucket
    }

    /** Whether the app may place home-screen items: MIUI asks for its own permission, others need none. */
    fun hasShortcutPermission(context: Context): Boolean = !SystemUtil.isMIUI() || SystemUtil.hasShortcut2Xiaomi(context)

    /** Devices listed in remote "widget_guide_whitelist" (brands or models, comma separated) install through the guide page. */
    fun isInWhitelist(): Boolean {
        val list = PBConfigMgr.getInstance().getString("widget_guide_whitelist", "")
        return list.split(',').map { it.trim() }.any { it.isNotEmpty() && (it.equals(Build.MANUFACTURER, true) || it.equals(Build.MODEL, true)) }
    }

    /** The launcher cannot pin widgets on request, so the user is guided to add one by hand. */
    fun needPermissionGuide(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported

    /** Pinning needs a permission the user must grant first. */
    fun needPinPermission(context: Context): Boolean = !hasShortcutPermission(context)

    /** Installs go through the guide page everywhere (remote "widget_use_guide_page"). */
    fun useGuidePage(): Boolean = PBConfigMgr.getInstance().getBoolean("widget_use_guide_page", false)
}
