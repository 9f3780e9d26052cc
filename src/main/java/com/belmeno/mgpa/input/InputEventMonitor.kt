/*
 * Holds the single key-event monitor and the listener it feeds. initialize creates one of three
 * monitor kinds by code and succeeds only once. registerKeyListener stores the listener, sets the
 * active flag and registers the monitor, and unregisterKeyListener undoes that. While inactive,
 * the dispatch methods return false or do nothing, and processKeyEvent drops keys whose enable
 * flag is off before it calls the listener. The fields are volatile, so other threads see state
 * written by the synchronized lifecycle methods.
 */
package com.belmeno.mgpa.input

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import com.belmeno.mgpa.function.SharedConfig
import com.belmeno.mgpa.gradish.ConfigDispatcher
import com.belmeno.mgpa.input.listener.ActivityEventMonitor
import com.belmeno.mgpa.input.listener.VendorEventMonitor
import com.belmeno.mgpa.input.listener.WindowCallbackInterceptor
import com.belmeno.mgpa.input.listener.WindowEventMonitor
import com.belmeno.mgpa.toolkit.util.Logger
import java.util.concurrent.atomic.AtomicBoolean

internal object InputEventMonitor {
    @Volatile
    private var mIsInitialized = false

    @Volatile
    private var mIsActive = false

    @Volatile
    private var mKeyEventListener: InputEventListener? = null

    // Monitor instances
    @Volatile
    private var mWindowCallbackMonitor: WindowEventMonitor? = null

    @Volatile
    private var mActivityMonitor: ActivityEventMonitor? = null

    @Volatile
    private var mVendorBridgeMonitor: VendorEventMonitor? = null

    // Key state management
    private val mL1Enabled = AtomicBoolean(true)
    private val mR1Enabled = AtomicBoolean(true)

    // Logger
    private val _logger = Logger("EventMonitor")

    fun dispatchActivityKeyEvent(keyCode: Int, event: KeyEvent): Boolean {
        if (!mIsActive) {
            return false
        }
        // Returns false when inactive or when no activity monitor was created, so callers keep
        // their default handling.
        return mActivityMonitor?.dispatchKeyEvent(keyCode, event) ?: false
    }

    fun dispatchVenderKeyValue(keyCode: Int, keyValue: String) {
        if (!mIsActive) {
            return
        }
        mVendorBridgeMonitor?.dispatchVenderKeyValue(keyCode, keyValue)
    }

    fun getActiveMonitorType(): EventMonitorType = when {
        !mIsInitialized -> EventMonitorType.NONE
        mWindowCallbackMonitor != null -> EventMonitorType.WINDOW_CALLBACK
        mActivityMonitor != null -> EventMonitorType.ACTIVITY
        mVendorBridgeMonitor != null -> EventMonitorType.VENDOR_BRIDGE
        else -> EventMonitorType.NONE
    }

    internal fun getActiveState(): Boolean {
        return mIsActive
    }

    @Synchronized
    fun initialize(context: Context?, activity: Activity?, type: Int? = null) {
        _logger.print("init start, type=${type}, ${ConfigDispatcher}")


        // Each guard returns before mIsInitialized is set, so a failed call can be retried later
        // with valid arguments.
        if (context == null) {
            _logger.error("init failed, context is null")
            return
        }

        if (activity == null) {
            _logger.error("init failed, activity is null")
            return
        }

        if (!SharedConfig.INSTANCE.isInputKeyOpen()) {
            _logger.error("init failed, input key func is disabled")
            return
        }

        if (mIsInitialized) {
            _logger.warn("Already initialized")
            return
        }

        // An explicit type overrides the configured one; for example, type=2 creates an
        // ActivityEventMonitor whatever ConfigDispatcher returns.
        val shoulderKeyType = type ?: ConfigDispatcher.getEventMonitorType()

        when (shoulderKeyType) {
            EventMonitorType.WINDOW_CALLBACK.code ->
                mWindowCallbackMonitor =
                    WindowEventMonitor(WindowCallbackInterceptor(activity.window))

            EventMonitorType.ACTIVITY.code ->
                mActivityMonitor = ActivityEventMonitor()

            EventMonitorType.VENDOR_BRIDGE.code ->
                mVendorBridgeMonitor = VendorEventMonitor()

            else -> {
                _logger.error("Unknown shoulder key type: $shoulderKeyType")
                return
            }
        }

        // Set only after a monitor exists, so a rejected type never marks the monitor initialized.
        mIsInitialized = true
        _logger.info("init success, type=${shoulderKeyType}")
    }

    fun isInitialized(): Boolean = mIsInitialized

    fun isKeyEnabled(keyCode: Int): Boolean {
        return when (keyCode) {
            507 -> mL1Enabled.get()
            508 -> mR1Enabled.get()
            else -> false
        }
    }

    fun processKeyEvent(keyCode: Int, event: KeyEvent): Boolean {
        if (!mIsActive || mKeyEventListener == null) {
            return false
        }

        // For example, after setKeyEventEnabled(507, false), events for 507 return false without
        // reaching the listener.
        if (!isKeyEnabled(keyCode)) {
            return false
        }

        return try {
            mKeyEventListener?.dispatchKeyEvent(keyCode, event) ?: false
        } catch (e: Exception) {
            _logger.error("Process key error: $keyCode", e)
            false
        }
    }

    @Synchronized
    fun registerKeyListener(type: CallbackType, listener: InputEventListener) {
        if (!mIsInitialized) {
            _logger.error("Register failed: not initialized")
            return
        }

        // A second registration first tears down the old one, so the monitors are unregistered and
        // then registered again.
        if (mIsActive && mKeyEventListener != null) {
            _logger.warn("Listener exists, unregistering old")
            unregisterKeyListener()
        }

        mKeyEventListener = listener
        mIsActive = true

        mActivityMonitor?.register()
        mWindowCallbackMonitor?.register()
        mVendorBridgeMonitor?.register()

        _logger.info("Listener registered, type=${type.name}")
    }

    fun setKeyEventEnabled(keyCode: Int, enabled: Boolean) {
        if (!mIsInitialized) {
            _logger.error("Set key failed: not initialized")
            return
        }

        when (keyCode) {
            507 -> mL1Enabled.set(enabled)
            508 -> mR1Enabled.set(enabled)
        }
    }

    @Synchronized
    fun unregisterKeyListener() {
        if (!mIsInitialized) {
            _logger.error("Unregister failed: not initialized")
            return
        }

        // Cleared first, so dispatch calls stop before the monitors unregister and the listener is
        // dropped.
        mIsActive = false

        mActivityMonitor?.unregister()
        mWindowCallbackMonitor?.unregister()
        mVendorBridgeMonitor?.unregister()

        mKeyEventListener = null
        _logger.info("Key listener unregistered successfully")
    }
}
