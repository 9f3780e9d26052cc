/*
 * Serves one Flutter method, "updateCalendarRemind", on the calendar_tools channel. It passes the
 * method's string argument to CalendarRemind.updateRemind, using the application context saved
 * when the plugin attaches. The Dart side gets true if the call returns and false if it throws.
 * Other methods get notImplemented.
 */
package com.alletia.meemo.calendar_tools

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import r8.CalendarRemind
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class CalendarToolsPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var applicationContext: Context
    private val TAG = "CalendarToolsPlugin"

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "plugins.meemo.sirius/calendar_tools")
        applicationContext = flutterPluginBinding.applicationContext
        // The context is saved before the handler is registered, so onMethodCall can't run before
        // it is set.
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "updateCalendarRemind") {
            try {
                // A null argument skips the update but still reports true.
                call.arguments<String>()?.let {
                    CalendarRemind.updateRemind(applicationContext, it)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "updateCalendarRemind e=$e")
                result.success(false)
                // Returning here keeps the Result from being answered a second time with true.
                return
            }
            result.success(true)
        } else {
            result.notImplemented()
        }
    }
}
