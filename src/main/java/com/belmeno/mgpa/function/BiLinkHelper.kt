/*
 * Gathers bilink and TurboRx settings, feature switches and device checks behind one object,
 * mostly by forwarding to config holders and detectors. The main logic is isSupportedWifiP2p. It
 * first honours the wifi_p2p_enable flag from the bilink config. It then dispatches on the
 * lowercased manufacturer to vendor checks that compare system properties or a package version
 * with thresholds from the same config, using defaults when a key is absent.
 */
package com.belmeno.mgpa.function

import com.belmeno.mgpa.gradish.BilinkConfigHolder
import com.belmeno.mgpa.gradish.ConfigManager2
import com.belmeno.mgpa.gradish.TurborxConfigStore
import com.belmeno.mgpa.gradish.WirelessDisplayDetector
import com.belmeno.mgpa.toolkit.util.AppUtil
import com.belmeno.mgpa.toolkit.util.DeviceUtil
import com.belmeno.mgpa.toolkit.util.LogUtil
import com.belmeno.mgpa.toolkit.util.Reflect
import com.belmeno.mgpa.gradish.SystemPropertyReader
import org.json.JSONObject

object BiLinkHelper {
    const val KEY_WIFIP2P_UID_PROP = "wifip2p_uid_prop"

    @kotlin.jvm.JvmStatic
    fun getConfig(): JSONObject {
        val cfg = BilinkConfigHolder.getBilinkConfig()
        // A null config becomes an empty object, so the opt lookups in this object return their
        // defaults instead of failing.
        return cfg ?: JSONObject()
    }

    @kotlin.jvm.JvmStatic
    fun getTurboRxConfig(): JSONObject {
        return TurborxConfigStore.getConfig() ?: JSONObject()
    }

    @kotlin.jvm.JvmStatic
    fun isFuncOpen(): Boolean {
        return ConfigManager2.getInstance().config.funcOpen
    }

    @kotlin.jvm.JvmStatic
    fun isTurboRxEnable(): Boolean {
        return ConfigManager2.getInstance().config.turboRxEnable
    }

    fun getSystemProperty(key: String, def: String): String { return SystemPropertyReader.getWithDefault(key, def) }

    fun getDualWifiState(): Int {
        return WirelessDisplayDetector.refreshDualWifiState()
    }

    fun getWifip2pUsingProp(): String {
        return try {
            // Yields an empty string when the key is absent or reading the config throws.
            getConfig().optString(KEY_WIFIP2P_UID_PROP, "")
        } catch (_: java.lang.Exception) {
            ""
        }
    }

    private fun isSupportedWifiP2pOnOPPO(startVersion: Int): Boolean {
        // only the receiving side (1) is checked against the API code
        if (startVersion != 1) {
            return true
        }
        // With no cloud value the threshold is 35, so a device API code of 34 gives false and 35
        // gives true.
        val recvApiCode = getConfig().optInt("oplus_recv_api_code", 35)
        val deviceApiCode: String = SystemPropertyReader.getWithDefault("ro.build.version.oplus.api", "0")!!
        // The property must parse as a plain integer, since a non-numeric value throws out of
        // isSupportedWifiP2p.
        val apiCodeValue = deviceApiCode.toInt()
        LogUtil.print("oppo receive device apiCode: " + apiCodeValue)
        return apiCodeValue >= recvApiCode
    }

    private fun isSupportedWifiP2pOnXiaomi(startVersion: Int): Boolean {
        // Thresholds default to OS 2, MIUI 12 and security center 40001046 when the keys are
        // absent.
        val osVersionInCloud = getConfig().optInt("mi_os_version", 2)
        val uiVersionInCloud = getConfig().optInt("mi_ui_version", 12)
        val secVersionInCloud = getConfig().optLong("mi_sec_version", 40001046L)
        val secVersion = DeviceUtil.getAPPVersionCode(AppUtil.getAppContext(),"com.miui.securitycenter")
        var osVersion: Int = SystemPropertyReader.getWithDefault("ro.mi.os.version.code", "0")!!.toInt()
        // The MIUI code is read only when no OS code is set. Otherwise it stays 0, and only the OS
        // and security-center checks can pass.
        val uiVersion = if (osVersion == 0) {
            SystemPropertyReader.getWithDefault("ro.miui.ui.version.code", "0")!!.toInt()
        } else { 0 }
        LogUtil.print("mi os: $osVersion, miui: $uiVersion, mi sec: $secVersion")
        // Any one threshold suffices. For example, OS 0 and MIUI 12 pass under the default MIUI
        // threshold of 12, whatever the security-center version.
        return osVersion >= osVersionInCloud || uiVersion >= uiVersionInCloud || secVersion >= secVersionInCloud
    }

    fun isSupportedWifiP2p(startVersion: Int): Boolean {
        val deviceManufacture: String = DeviceUtil.getProductManufacture()!!
        val manu: String = deviceManufacture.lowercase()
        val enabled = getConfig().optBoolean("wifi_p2p_enable", true)
        if (!enabled) {
            return false
        }
        // Manufacturers not listed count as supported once the enable flag is on.
        return when (manu) {
            "realme", "oppo", "oneplus" -> isSupportedWifiP2pOnOPPO(startVersion)
            "xiaomi" -> isSupportedWifiP2pOnXiaomi(startVersion)
            else -> true
        }
    }

    fun isWirelessDisplaying(): Int {
        // Encodes the detector result as 1 while displaying and 0 otherwise.
        return if (WirelessDisplayDetector.isWirelessDisplaying()) 1 else 0
    }

    fun markEvent(key: String, value: String) {
        // Looks up the reporting class by name at run time and calls its markEvent with the key
        // and value.
        Reflect.onClass("com.belmeno.mgpa.bilink.BiLinkReportHelper").call("markEvent", key, value)
    }
}
