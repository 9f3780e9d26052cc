package com.alletia.flutter.utils

import android.content.Context
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UrlParamHelper

/**
 * The game's sign-in, kept as the route the game opened the SDK with (MMKV "sns_info"), so widgets
 * and shortcuts started later can act for the same user.
 */
object AuthUtil {
    private const val KEY = "sns_info"

    fun saveGameInfo(context: Context, userInfo: String) {
        MMKVUtil.encodeString(KEY, userInfo)
    }

    fun getSnsInfo(): String? = MMKVUtil.decodeString(KEY).ifEmpty { null }

    /** The query of [route] (or of the saved route when it has none), to hand the sign-in on to another route. */
    fun getLegalSnsParam(route: String?): String {
        val own = UrlParamHelper.parseUri(route)?.takeIf { !it.isOpaque }?.encodedQuery
        if (!own.isNullOrEmpty()) return own
        return UrlParamHelper.parseUri(getSnsInfo())?.takeIf { !it.isOpaque }?.encodedQuery.orEmpty()
    }
}
