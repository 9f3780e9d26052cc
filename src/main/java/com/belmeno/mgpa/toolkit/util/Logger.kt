/*
 * Wraps LogUtil with a fixed module tag: debug, info and warn log only while
 * LogUtil.isDebugLogOpen() is true, while print and error always log.
 */
package com.belmeno.mgpa.toolkit.util

import android.util.Log

class Logger(moduleTag: String) {

    private val TAG = "{$moduleTag}"

    /**
     * The lambda runs only when debug logging is on, so building the message is skipped otherwise.
     */
    fun debug(msg: () -> String) {
        if (LogUtil.isDebugLogOpen()) LogUtil.d(TAG, msg())
    }

    fun info(msg: String) {
        if (LogUtil.isDebugLogOpen()) LogUtil.i(TAG, msg)
    }

    fun print(msg: String) {
        LogUtil.i(TAG, msg)
    }

    fun warn(msg: String) {
        if (LogUtil.isDebugLogOpen()) LogUtil.w(TAG, msg)
    }

    fun error(msg: String, throwable: Throwable? = null) {
        LogUtil.e(TAG, msg)
        throwable?.let { LogUtil.e(TAG, Log.getStackTraceString(it)) }
    }
}
