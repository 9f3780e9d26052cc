/*
 * Public facade over InputEventMonitor. The init overloads resolve a monitor type and an activity,
 * then registerKeyListener attaches a listener that the monitor calls for enabled keys. init must
 * come first, since the monitor refuses listeners until it is initialized. If the native library
 * fails to load, only an error is logged.
 */
package com.belmeno.mgpa.input

import android.app.Activity
import android.util.Log
import android.view.KeyEvent
import com.belmeno.mgpa.function.SharedConfig
import com.belmeno.mgpa.gradish.ConfigDispatcher
import com.belmeno.mgpa.toolkit.util.AppUtil
import com.belmeno.mgpa.toolkit.util.EngineUtil

object InputEventManager {
    private const val TAG = "InputEventManager"

    init {
        try {
            // Runs once, on first access to the object, before any of its methods.
            System.loadLibrary("tgpa")
        } catch (e: UnsatisfiedLinkError) {
            Log.e(TAG, "Load tgpa library failed")
        }
    }

    fun dispatchActivityKeyEvent(keyEvent: KeyEvent): Boolean {
        return InputEventMonitor.dispatchActivityKeyEvent(keyEvent.keyCode, keyEvent)
    }

    fun dispatchVendorKeyValueEvent(keyCode: Int, value: String) {
        InputEventMonitor.dispatchVenderKeyValue(keyCode, value)
    }

    fun getActiveMonitorType(): EventMonitorType {
        return InputEventMonitor.getActiveMonitorType()
    }

    fun getActiveMonitorTypeInt(): Int {
        return InputEventMonitor.getActiveMonitorType().code
    }

    fun init(type: EventMonitorType? = null, _activity: Activity? = null) {
        // An explicit activity wins; otherwise the engine's main activity is used, and if both are
        // null, initialize logs an error and returns.
        val mainActivity = _activity ?: EngineUtil.getGameMainActivity()
        val context = mainActivity?.applicationContext ?: AppUtil.getAppContext()
        // A null type is passed through, so initialize falls back to the type ConfigDispatcher
        // supplies.
        return InputEventMonitor.initialize(context, mainActivity, type?.code)
    }

    fun init(type: EventMonitorType) {
        init(type, EngineUtil.getGameMainActivity())
    }

    fun init(type: Int) {
        // Unknown ints become NONE, which initialize then logs as an unknown type.
        init(EventMonitorType.fromCode(type))
    }

    fun init() {
        init(ConfigDispatcher.getEventMonitorType())
    }

    fun isKeyEnabled(keyCode: Int): Boolean {
        return InputEventMonitor.isKeyEnabled(keyCode)
    }

    fun isMonitoringActive(): Boolean {
        return InputEventMonitor.getActiveState()
    }

    fun isSupported(): Boolean {
        return SharedConfig.INSTANCE.isInputKeyOpen()
    }

    fun registerKeyListener(listener: InputEventListener) {
        return registerKeyListener(CallbackType.JAVA, listener)
    }

    fun setKeyEventEnabled(keyCode: Int, enabled: Boolean) {
        InputEventMonitor.setKeyEventEnabled(keyCode, enabled)
    }

    fun unregisterKeyListener() {
        InputEventMonitor.unregisterKeyListener()
    }

    external fun dispatchKeyEventToGame(keyCode: Int, action: Int, eventTime: Long): Boolean

    fun registerKeyListener(type: CallbackType, listener: InputEventListener) =
        InputEventMonitor.registerKeyListener(type, listener)

    // Forwards key events to the native game side.
    fun registerKeyListener() {
        val listener = object : InputEventListener {
            override fun dispatchKeyEvent(keyCode: Int, event: KeyEvent): Boolean {
                return dispatchKeyEventToGame(keyCode, event.action, event.eventTime)
            }
        }
        // Registered as CPP, replacing any active listener; the key code, action and eventTime go
        // to the native function.
        InputEventMonitor.registerKeyListener(CallbackType.CPP, listener)
    }
}
