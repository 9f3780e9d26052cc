/*
 * Converts key events from an Activity into the custom key codes 507 and 508 and hands them to
 * InputEventMonitor, doing nothing while the inherited mIsActive flag is false. Keys that already
 * carry 507 or 508 pass through unchanged. Keys matching a configured remap code are rebuilt with
 * the new code. Any other key returns false, leaving it to the caller.
 */
package com.belmeno.mgpa.input.listener

import android.view.KeyEvent

import com.belmeno.mgpa.gradish.ConfigDispatcher
import com.belmeno.mgpa.input.EventMonitorType
import com.belmeno.mgpa.input.InputEventMonitor

/**
 * [ActivityEventMonitor] 负责监听和分发来自 Activity 的事件，例如按键事件。
 * 它继承自 [BaseEventMonitor]。
 */
class ActivityEventMonitor : BaseEventMonitor() {
    /**
     * 当按键事件分发时调用。
     * 它会根据配置将按键代码转换（如果需要），然后交由 [InputEventMonitor] 处理。
     * @param keyCode 原始的按键代码。
     * @param event 原始的 [KeyEvent] 事件。
     * @return 如果事件被消费，则返回 true，否则返回 false。
     */
    fun dispatchKeyEvent(keyCode: Int, event: KeyEvent): Boolean {
        if (!mIsActive) {
            return false
        }

        // 507 / 508 为自定义按键代码，直接交由 InputEventMonitor 处理
        if (keyCode == 507 || keyCode == 508) {
            return InputEventMonitor.processKeyEvent(keyCode, event)
        }

        // Primary is checked first, so if both config values name the same key, that key maps to
        // 507 and never to 508.
        val finalKeyCode = when (keyCode) {
            ConfigDispatcher.getPrimaryRemapKeyCode() -> {
                507
            }

            ConfigDispatcher.getSecondaryRemapKeyCode() -> {
                508
            }

            else -> null
        }

        if (finalKeyCode != null) {
            // Only timing, action and repeat count carry over to the rebuilt event.
            val finalEvent = KeyEvent(
                event.downTime,
                event.eventTime,
                event.action,
                finalKeyCode,
                event.repeatCount
            )
            return InputEventMonitor.processKeyEvent(finalKeyCode, finalEvent)
        }

        return false
    }

    /**
     * 获取此监视器的类型。
     * @return [EventMonitorType.ACTIVITY]。
     */
    override fun getMonitorType(): EventMonitorType {
        return EventMonitorType.ACTIVITY
    }
}
