/*
 * Caches three fold-screen flags read through reflection from a shared configuration singleton,
 * and exposes them through getters. Callers must run load first, and until then every flag reads
 * false.
 */
package com.belmeno.mgpa.foldscreen.cloud

import com.belmeno.mgpa.toolkit.util.LogUtil
import com.belmeno.mgpa.toolkit.util.Reflect
import org.json.JSONObject

object FoldScreenCloudData {
    // 功能总开关
    private var featureOpen: Boolean = false

    // 是否是被折叠屏设备，true：强制认为是折叠屏设备；false：强制认为是非折叠屏设备
    private var foldDeviceInCloud = false

    // 是否使用原生的WindowInfoTracker
    private var useWindowInfoTracker: Boolean = false

    fun getUseWindowInfoTracker() = useWindowInfoTracker

    fun load() {
        try {
            val sharedConfig = Reflect.onClass("com.belmeno.mgpa.function.SharedConfig").field("INSTANCE")
            // The result type of get is inferred from the Boolean field being assigned.
            featureOpen = sharedConfig.call("isFoldScreenOpen").get()
            val cfg = sharedConfig.call("getFoldScreenConfig").get<JSONObject>()
            // A null config object or an absent key leaves the flag false.
            foldDeviceInCloud = cfg?.optBoolean("isFoldScreenDevice", false) ?: false
            useWindowInfoTracker = cfg?.optBoolean("useWindowInfoTracker", false) ?: false
            LogUtil.print("FoldScreenCloudData: $this")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getFoldDeviceInCloud() = foldDeviceInCloud

    fun getFeatureOpen() = featureOpen

    override fun toString(): String {
        return "FeatureOpen=$featureOpen, FoldDeviceInCloud=$foldDeviceInCloud, useWindowInfoTracker=$useWindowInfoTracker"
    }
}
