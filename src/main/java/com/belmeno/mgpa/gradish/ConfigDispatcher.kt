package com.belmeno.mgpa.gradish

import com.belmeno.mgpa.input.EventMonitorType
import com.belmeno.mgpa.input.KeyCodes
import android.view.KeyEvent
import org.json.JSONObject

/**
 * The shoulder-key settings of the cloud config: which monitor takes the key events and which key
 * codes become L1 (507) and R1 (508).
 */
object ConfigDispatcher {
    @Volatile
    private var eventMonitorType = EventMonitorType.ACTIVITY.code

    @Volatile
    private var primaryRemapKeyCode = KeyEvent.KEYCODE_BUTTON_L1

    @Volatile
    private var secondaryRemapKeyCode = KeyEvent.KEYCODE_BUTTON_R1

    fun getEventMonitorType(): Int = eventMonitorType

    fun getPrimaryRemapKeyCode(): Int = primaryRemapKeyCode

    fun getSecondaryRemapKeyCode(): Int = secondaryRemapKeyCode

    /**
     * Keys absent from the config keep their values; a null config changes nothing.
     */
    fun applySwitchConfig(config: JSONObject?) {
        if (config == null) return
        eventMonitorType = config.optInt("inputEventType", eventMonitorType)
        primaryRemapKeyCode = config.optInt("inputPrimaryKeyCode", primaryRemapKeyCode)
        secondaryRemapKeyCode = config.optInt("inputSecondaryKeyCode", secondaryRemapKeyCode)
    }

    /**
     * True for the shoulder key codes that the vendor bridge may send.
     */
    fun isInputEventKey(keyCode: Int): Boolean =
        keyCode == KeyCodes.KEY_PHONE_L1 || keyCode == KeyCodes.KEY_PHONE_R1

    override fun toString(): String =
        "ConfigDispatcher(type=$eventMonitorType, primary=$primaryRemapKeyCode, secondary=$secondaryRemapKeyCode)"
}
