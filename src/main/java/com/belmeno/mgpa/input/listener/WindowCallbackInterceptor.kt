package com.belmeno.mgpa.input.listener

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

import com.belmeno.mgpa.gradish.ConfigDispatcher
import com.belmeno.mgpa.input.InputEventMonitor

import java.lang.ref.WeakReference

/**
 * [WindowCallbackInterceptor] is an implementation of [Window.Callback] that wraps the original
 * callback of a [Window]. This class is used to intercept key events in [dispatchKeyEvent]
 * and potentially consume them before passing them to the original callback.
 *
 */
class WindowCallbackInterceptor(window: Window) : Window.Callback {
    /**
     * The window is held weakly so that this interceptor does not keep it alive.
     */
    private val mWindowRef: WeakReference<Window>
    private var mOriginalCallback: Window.Callback?

    // Flag to indicate if key event interception is currently active
    private var mKeyEventInterceptionEnabled: Boolean = false

    /**
     * Volatile because cleanup may run off the main thread while the init post is still pending.
     */
    @Volatile
    private var mIsActive: Boolean

    /**
     * Initializes a [WindowCallbackInterceptor] for the given [window].
     * It replaces the original callback of the window with this interceptor.
     * Ensures that the window callback replacement happens on the UI thread.
     * @param window The [Window] to intercept callbacks for.
     */
    init {
        mWindowRef = WeakReference(window)
        // The callback is captured before replacement. Every overridden method forwards to it and
        // falls back to false or null when it is gone.
        mOriginalCallback = window.callback
        mIsActive = true

        // Set the window callback on the UI thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            window.callback = this
        } else {
            Handler(Looper.getMainLooper()).post { window.callback = this }
        }
    }

    /**
     * Cleans up the interceptor by restoring the original window callback.
     * This should be called when the interceptor is no longer needed to avoid memory leaks
     * and restore the window to its previous state.
     * Ensures that the window callback restoration happens on the UI thread.
     */
    fun cleanup() {
        if (!mIsActive) {
            return // Already cleaned up
        }
        // The flag is set before any work, so a second call returns early and posts no second
        // restore.
        mIsActive = false

        val window = mWindowRef.get()
        if (window != null) {
            // Restore the original callback on the UI thread
            Handler(Looper.getMainLooper()).post {
                // Restore only when this is still the installed callback. If another wrapper
                // replaced it since, writing mOriginalCallback would drop that wrapper.
                if (window.callback === this) { // Ensure we are still the callback we replaced
                    window.callback = mOriginalCallback
                    mOriginalCallback = null // Clear reference to original callback
                }
            }
            // This is cleared right away, while the posted block keeps its own strong reference to
            // the window.
            mWindowRef.clear() // Clear weak reference
        }
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean {
        return mOriginalCallback?.dispatchGenericMotionEvent(event) ?: false
    }


    /**
     * This method is called when a key event occurs. We intercept it here
     * to pass it to our [InputEventMonitor].
     * If the event is processed by [InputEventMonitor], it is consumed and not passed to the original callback.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Interception is off until a WindowEventMonitor registers. While off, every key goes
        // straight to the original callback.
        if (mKeyEventInterceptionEnabled) {
            val keyCode = event.keyCode
            var consumed = false

            // Check if it's one of the custom key codes we handle directly
            if (keyCode == 507 || keyCode == 508) {
                consumed = InputEventMonitor.processKeyEvent(keyCode, event)
            }

            // If the specific key wasn't consumed, try the remapped ones
            if (!consumed) {
                // Primary is checked before secondary, so a code configured as both maps to 507.
                val finalKeyCode: Int? = when (keyCode) {
                    ConfigDispatcher.getPrimaryRemapKeyCode() -> 507
                    ConfigDispatcher.getSecondaryRemapKeyCode() -> 508
                    else -> null // Not a key we remap
                }

                if (finalKeyCode != null) {
                    // The rebuilt event keeps only times, action, code and repeat count. Meta
                    // state, device and flags are not copied.
                    val finalEvent = KeyEvent(
                        event.downTime,
                        event.eventTime,
                        event.action,
                        finalKeyCode,
                        event.repeatCount
                    )
                    consumed = InputEventMonitor.processKeyEvent(finalKeyCode, finalEvent)
                }
            }

            // A consumed key is never seen by the original callback. Anything not consumed is
            // passed on unchanged, with its original code.
            if (consumed) {
                return true // Event is consumed, do not pass to original callback
            }
        }

        // If not consumed by our monitor or not a target key, pass to the original callback
        return mOriginalCallback?.dispatchKeyEvent(event) ?: false
    }

    override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean {
        return mOriginalCallback?.dispatchKeyShortcutEvent(event) ?: false
    }



    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean {
        return mOriginalCallback?.dispatchPopulateAccessibilityEvent(event) ?: false
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        return mOriginalCallback?.dispatchTouchEvent(event) ?: false
    }

    override fun dispatchTrackballEvent(event: MotionEvent?): Boolean {
        return mOriginalCallback?.dispatchTrackballEvent(event) ?: false
    }

    override fun onActionModeFinished(mode: ActionMode?) {
        mOriginalCallback?.onActionModeFinished(mode)
    }

    override fun onActionModeStarted(mode: ActionMode?) {
        mOriginalCallback?.onActionModeStarted(mode)
    }

    override fun onAttachedToWindow() {
        mOriginalCallback?.onAttachedToWindow()
    }

    override fun onContentChanged() {
        mOriginalCallback?.onContentChanged()
    }

    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean {
        return mOriginalCallback?.onCreatePanelMenu(featureId, menu) ?: false
    }

    override fun onCreatePanelView(featureId: Int): View? {
        return mOriginalCallback?.onCreatePanelView(featureId)
    }

    override fun onDetachedFromWindow() {
        mOriginalCallback?.onDetachedFromWindow()
    }

    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean {
        return mOriginalCallback?.onMenuItemSelected(featureId, item) ?: false
    }

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        return mOriginalCallback?.onMenuOpened(featureId, menu) ?: false
    }

    override fun onPanelClosed(featureId: Int, menu: Menu) {
        mOriginalCallback?.onPanelClosed(featureId, menu)
    }

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean {
        return mOriginalCallback?.onPreparePanel(featureId, view, menu) ?: false
    }

    override fun onSearchRequested(): Boolean {
        return mOriginalCallback?.onSearchRequested() ?: false
    }


    override fun onWindowAttributesChanged(params: WindowManager.LayoutParams?) {
        mOriginalCallback?.onWindowAttributesChanged(params)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        mOriginalCallback?.onWindowFocusChanged(hasFocus)
    }

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? {
        return mOriginalCallback?.onWindowStartingActionMode(callback)
    }

    fun setKeyEventInterceptionEnabled(mKeyEventInterceptionEnabled: Boolean) {
        this.mKeyEventInterceptionEnabled = mKeyEventInterceptionEnabled
    }


    override fun onSearchRequested(searchEvent: SearchEvent?): Boolean {
        // The SearchEvent overload exists only from API 23, so on older versions it reports not
        // handled instead of calling it.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mOriginalCallback?.onSearchRequested(searchEvent) ?: false
        } else {
            false
        }
    }


    override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {
        // The typed action-mode overload needs API 23. Below that, null is returned and no mode is
        // started.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mOriginalCallback?.onWindowStartingActionMode(callback, type)
        } else {
            null
        }
    }



}
