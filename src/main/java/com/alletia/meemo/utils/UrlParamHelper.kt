package com.alletia.meemo.utils

import android.net.Uri

/**
 * Reads parameters out of SDK routes and deep links, e.g. `/home?openid=1&scene=widget` or
 * `igamesdk://meemo/home?from=app_widget`.
 */
object UrlParamHelper {

    /** null for a null or blank string, or one that does not parse. */
    fun parseUri(url: String?): Uri? {
        if (url.isNullOrBlank()) return null
        return try {
            Uri.parse(url.trim())
        } catch (t: Throwable) {
            null
        }
    }

    fun getQueryParam(url: String, key: String, defaultValue: String): String {
        val uri = parseUri(url)
        if (uri == null || uri.isOpaque) return defaultValue
        return uri.getQueryParameter(key) ?: defaultValue
    }

    /** The query parameter's value, or "" when absent. */
    fun getParamValue(url: String, key: String): String = getQueryParam(url, key, "")

    /** Finds `key=value` in the raw text, for strings that do not parse as a URI; the value ends at `&` or `#`. */
    fun extractParam(url: String, key: String): String? {
        val match = Regex("(?:^|[?&#])${Regex.escape(key)}=([^&#]*)").find(url) ?: return null
        return Uri.decode(match.groupValues[1])
    }
}
