package com.alletia.flutter.utils

import android.net.Uri

/** Building and rewriting the SDK's routes (`/page?k=v`). */
object UrlUtil {
    private val SECRET = Regex("((?:^|[?&])(?:ticket|openid)=)[^&#]*", RegexOption.IGNORE_CASE)

    /** The route with its ticket and openid values masked, for logs. */
    fun toLogString(route: String?): String = route?.replace(SECRET, "$1***") ?: "null"

    fun parseRoute(route: String): Uri = Uri.parse(route)

    /** The widget-guide route with the query of [route]; null for a blank route. */
    fun convertToWidgetGuide(route: String): Uri? {
        if (route.isBlank()) return null
        return Uri.parse(route).buildUpon().scheme(null).authority(null).path("/add_widget_guide").build()
    }

    /** [uri] with each given parameter set to its new value (added when missing). */
    fun replaceQueryParams(uri: Uri, params: Map<String, String>): Uri? {
        val builder = uri.buildUpon().clearQuery()
        for (name in uri.queryParameterNames) {
            if (name in params) continue
            uri.getQueryParameters(name).forEach { builder.appendQueryParameter(name, it) }
        }
        params.forEach { (k, v) -> builder.appendQueryParameter(k, v) }
        return builder.build()
    }
}
