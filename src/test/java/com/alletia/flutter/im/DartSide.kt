package com.alletia.flutter.im

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side in tests: calls a channel and waits for the platform's reply. */
class DartReply : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var errorCode: String? = null

    override fun success(result: Any?) { value = result; done = true }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { this.errorCode = errorCode; done = true }
    override fun notImplemented() { errorCode = "notImplemented"; done = true }
}

fun FlutterEngine.callFromDart(channel: String, method: String, args: Any? = null): DartReply {
    val reply = DartReply()
    dartExecutor.handleMessageFromDart(channel, MethodCall(method, args), reply)
    val end = System.currentTimeMillis() + 5000
    while (!reply.done && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return reply
}
