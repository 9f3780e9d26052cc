/*
 * A scene number plus event and common string maps, sent as one QAPM report request.
 */
package com.alletia.meemo.utils.report

import androidx.annotation.Keep

@Keep
class APMReq {
    var scene = 0
    var param: Map<String, String> = mapOf()
    var common: Map<String, String> = mapOf()
}
