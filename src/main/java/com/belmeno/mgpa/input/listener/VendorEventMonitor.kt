/*
 * Builds a KeyEvent from a vendor key code and string value and passes it to InputEventMonitor,
 * but only while the inherited mIsActive flag is set.
 */
package com.belmeno.mgpa.input.listener

import android.view.KeyEvent

import com.belmeno.mgpa.input.EventMonitorType
import com.belmeno.mgpa.input.InputEventMonitor

/**
 * [VendorEventMonitor] 负责监听和分发来自厂商特定接口的事件。
 */
class VendorEventMonitor : BaseEventMonitor() {

    companion object {
        private const val KEY_DOWN_VALUE = "0"
        private const val KEY_UP_VALUE = "1"
    }

    fun dispatchVenderKeyValue(keyCode: Int,value: String) {
        if (!mIsActive) return

        // Only "0" means down; "1" and any other string become ACTION_UP.
        val action = if (value == KEY_DOWN_VALUE) {
            KeyEvent.ACTION_DOWN
        } else {
            KeyEvent.ACTION_UP
        }

        // Down and event time share one timestamp, repeat count is 0, and processKeyEvent's result
        // is ignored.
        val currentTime = System.currentTimeMillis()
        val keyEvent = KeyEvent(currentTime, currentTime, action, keyCode, 0)
        InputEventMonitor.processKeyEvent(keyCode, keyEvent)
    }


    /**
     * 获取此监视器的类型。
     * @return [EventMonitorType.VENDOR_BRIDGE]。
     */
    override fun getMonitorType(): EventMonitorType {
        return EventMonitorType.VENDOR_BRIDGE
    }
}
