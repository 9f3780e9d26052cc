package com.alletia.meemo.utils

import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build

/** Device traits the SDK's requests and widget installs depend on. */
object DeviceUtils {

    /** The app's standby bucket (10 active .. 50 restricted); -1 below Android 9 or when unknown. */
    fun standbyState(context: Context): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return -1
        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return -1
        return usm.appStandbyBucket
    }
}
