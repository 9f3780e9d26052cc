/*
 * Keeps a foreground service timeout in milliseconds, which parseConfig updates from JSON.
 */
package com.belmeno.mgpa.gradish

import org.json.JSONObject

class FgServiceConfig {

    //超时时间，默认5小时
    var timeoutMillis: Long = 18_000_000L
        private set

    /**
     * Null input returns false and leaves the value as it was; a missing key resets it to the
     * default.
     */
    fun parseConfig(json: JSONObject?): Boolean {
        if (json == null) return false
        timeoutMillis = json.optLong("fgServiceTimeout", 18_000_000L)
        return true
    }

    companion object
}
