package com.alletia.meemo.utils

import android.text.format.DateUtils

/** Events reported at most once a day: the day each was last reported. */
object InstallStateUtil {
    private fun key(event: String) = "reported_day_$event"

    fun isReported(event: String): Boolean = DateUtils.isToday(MMKVUtil.decodeLong(key(event)))

    fun markReported(event: String) {
        MMKVUtil.encodeLong(key(event), System.currentTimeMillis())
    }
}
