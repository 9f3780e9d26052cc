/*
 * Numeric codes that choose which monitor InputEventMonitor creates; fromCode maps unknown codes
 * to NONE, which initialize rejects.
 */
package com.belmeno.mgpa.input

enum class EventMonitorType(
    val code: Int,
    val desc: String
) {
    NONE(0, "None"),
    WINDOW_CALLBACK(1, "WindowCallback"),
    ACTIVITY(2, "Activity"),
    VENDOR_BRIDGE(3, "VendorBridge");

    companion object {
        fun fromCode(code: Int): EventMonitorType {
            return values().find { it.code == code } ?: NONE
        }
    }
}
