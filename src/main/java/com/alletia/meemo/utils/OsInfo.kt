package com.alletia.meemo.utils

import android.os.Build
import com.belmeno.mgpa.gradish.SystemPropertyReader

/**
 * The phone vendor's OS skin, read from the system properties each one sets, e.g. MIUI "V140";
 * stock Android gives "Android" and the release.
 */
object OsInfo {
    private val skins = listOf(
        "MIUI" to "ro.miui.ui.version.name",
        "HarmonyOS" to "hw_sc.build.platform.version",
        "EMUI" to "ro.build.version.emui",
        "MagicOS" to "ro.build.version.magic",
        "ColorOS" to "ro.build.version.opporom",
        "OriginOS" to "ro.vivo.os.build.display.id",
        "Funtouch" to "ro.vivo.os.version",
        "Flyme" to "ro.build.display.id.flyme",
        "OneUI" to "ro.build.version.oneui",
    )

    private fun skin(): Pair<String, String>? {
        for ((name, key) in skins) {
            val value = SystemPropertyReader.getWithDefault(key, "")
            if (!value.isNullOrEmpty()) return name to value
        }
        return null
    }

    fun osName(): String = skin()?.first ?: "Android"

    fun osVersion(): String = skin()?.second ?: Build.VERSION.RELEASE.orEmpty()

    /** "name version" of the vendor skin, "" on stock Android. */
    fun getCustomOS(): String = skin()?.let { "${it.first} ${it.second}" } ?: ""
}
