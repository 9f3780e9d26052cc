/*
 * Detects the device maker by comparing the host-supplied manufacturer and brand, lowercased with
 * the default locale, against fixed names. Some makers also fall back to a system property read
 * through reflection. Every check reads osTool again on each access, so the results follow
 * whatever tool is set at that moment. With no tool set, manufacturer and brand are empty, and
 * only the property and package checks can succeed.
 */
package com.belmeno.mgpa.deviceid.utils

import android.content.Context
import android.text.TextUtils
import com.belmeno.mgpa.deviceid.IDeviceIDGetter
import java.util.Locale

object OSUtil {

    /**
     * The host's brand and manufacturer source, set by DeviceIDHelper.registerTool.
     */
    @JvmStatic
    var osTool: IDeviceIDGetter.OSTool? = null

    /**
     * Gives an empty string instead of null when osTool or its brand is null, so the comparisons
     * below need no null checks.
     */
    private val brand: String
        get() = osTool?.brand.orEmpty()
    private val manufacturer: String
        get() = osTool?.manufacturer.orEmpty()

    /**
     * True only when the package manager returns info for pkgName; any exception, such as a
     * missing package, is logged and gives false.
     */
    @JvmStatic
    fun checkAppExsits(context: Context, pkgName: String): Boolean {
        try {
            val info = context.packageManager.getPackageInfo(pkgName, 0)
            if (info != null) {
                return true
            }
        } catch (e: Exception) {
            LogUtil.debug("check app exsit exception! app: " + pkgName)
        }
        return false
    }

    @JvmStatic
    fun getSysProperty(key: String, defaultValue: String): String {
        var value: String? = null
        try {
            val spClz = Class.forName("android.os.SystemProperties")
            val method = spClz.getMethod("get", String::class.java, String::class.java)
            value = method.invoke(spClz, key, defaultValue) as String?
        } catch (e: Exception) {
            LogUtil.debug("get system property invoke error: " + key)
        }
        return value ?: defaultValue
    }

    /**
     * Needs an exact match after lowercasing, so "ASUS" matches but "Asus Inc" does not;
     * manufacturer is tried before brand.
     */
    val isASUS: Boolean
        get() {
            if (manufacturer.lowercase(Locale.getDefault()) == "asus") {
                return true
            }
            if (brand.lowercase(Locale.getDefault()) == "asus") {
                return true
            }
            return false
        }

    /**
     * Only the presence of this package decides the result; manufacturer and brand are not
     * consulted.
     */
    fun isCoolpad(context: Context): Boolean {
        return try {
            context.packageManager.getPackageInfo("com.coolpad.deviceidsupport", 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * A missing property comes back as the empty default, which reads as false.
     */
    val isFreemeOS: Boolean
        get() = !TextUtils.isEmpty(getSysProperty("ro.build.freeme.label", ""))

    val isHonor: Boolean
        get() {
            if (manufacturer.lowercase(Locale.getDefault()) == "honor") {
                return true
            }
            if (brand.lowercase(Locale.getDefault()) == "honor") {
                return true
            }
            return false
        }

    /**
     * Also accepts honor, so isHuawei and isHonor can both be true for one device. When no name
     * matches, a non-empty EMUI version property still gives true.
     */
    val isHuawei: Boolean
        get() {
            if (manufacturer.lowercase(Locale.getDefault()) == "huawei"
                || manufacturer.lowercase(Locale.getDefault()) == "honor"
            ) {
                return true
            }
            if (brand.lowercase(Locale.getDefault()) == "huawei"
                || brand.lowercase(Locale.getDefault()) == "honor"
            ) {
                return true
            }
            return !TextUtils.isEmpty(getSysProperty("ro.build.version.emui", ""))
        }

    /**
     * Brand also accepts "zuk", which the manufacturer check does not.
     */
    val isLenovo: Boolean
        get() {
            if (manufacturer.lowercase(Locale.getDefault()) == "lenovo"
                || manufacturer.lowercase(Locale.getDefault()) == "motorola"
            ) {
                return true
            }
            when (brand.lowercase(Locale.getDefault())) {
                "lenovo", "motorola", "zuk" -> return true
            }
            return false
        }

    val isMeizu: Boolean
        get() {
            if (manufacturer.lowercase(Locale.getDefault()) == "meizu") {
                return true
            }
            if (brand.lowercase(Locale.getDefault()) == "meizu") {
                return true
            }
            return false
        }

    val isNubia: Boolean
        get() {
            if (manufacturer.lowercase(Locale.getDefault()) == "nubia") {
                return true
            }
            if (brand.lowercase(Locale.getDefault()) == "nubia") {
                return true
            }
            return false
        }

    /**
     * One rule covers three maker names for both fields, with the opporom property as the last
     * fallback.
     */
    val isOppo: Boolean
        get() {
            when (manufacturer.lowercase(Locale.getDefault())) {
                "oppo", "oneplus", "realme" -> return true
            }
            when (brand.lowercase(Locale.getDefault())) {
                "oppo", "oneplus", "realme" -> return true
            }
            return !TextUtils.isEmpty(getSysProperty("ro.build.version.opporom", ""))
        }

    val isSamsung: Boolean
        get() {
            if (manufacturer.lowercase(Locale.getDefault()) == "samsung") {
                return true
            }
            if (brand.lowercase(Locale.getDefault()) == "samsung") {
                return true
            }
            return false
        }

    val isVivo: Boolean
        get() {
            if (manufacturer.lowercase(Locale.getDefault()) == "vivo") {
                return true
            }
            if (brand.lowercase(Locale.getDefault()) == "vivo") {
                return true
            }
            return !TextUtils.isEmpty(getSysProperty("ro.vivo.os.version", ""))
        }

    /**
     * "redmi" counts only as a brand, not as a manufacturer; a non-empty MIUI version name is the
     * last fallback.
     */
    val isXiaomi: Boolean
        get() {
            when (manufacturer.lowercase(Locale.getDefault())) {
                "xiaomi", "blackshark" -> return true
            }
            when (brand.lowercase(Locale.getDefault())) {
                "xiaomi", "redmi", "blackshark" -> return true
            }
            return !TextUtils.isEmpty(getSysProperty("ro.miui.ui.version.name", ""))
        }

    val isZTE: Boolean
        get() {
            if (manufacturer.lowercase(Locale.getDefault()) == "zte") {
                return true
            }
            if (brand.lowercase(Locale.getDefault()) == "zte") {
                return true
            }
            return false
        }
}
