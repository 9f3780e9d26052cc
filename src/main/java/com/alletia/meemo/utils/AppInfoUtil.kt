package com.alletia.meemo.utils

/** Facts about the host app's package. */
object AppInfoUtil {
    /** Version name of the host package (as installed), "" before AppEnvInfo.init. */
    fun getVersionName(): String = AppEnvInfo.getVersionName()
}
