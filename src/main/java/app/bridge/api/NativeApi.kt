package app.bridge.api

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/** Host API that Dart calls on the channel "app.bridge.api.NativeApi", one method a function. */
interface NativeApi {
    fun handleBroadcast(arg: BridgeMessage)
    fun clearState()
    fun handleSyncCall(arg: BridgeMessage?): BridgeMessage?
    fun onHostResume()
    fun isTablet(): AudioRecordResult

    companion object {
        /** Answers Dart's calls with [api] on [binaryMessenger]; null clears the handler. */
        @Suppress("UNCHECKED_CAST")
        fun setUp(binaryMessenger: BinaryMessenger, api: NativeApi?) {
            val channel = MethodChannel(binaryMessenger, "app.bridge.api.NativeApi")
            if (api == null) {
                channel.setMethodCallHandler(null)
                return
            }
            channel.setMethodCallHandler { call, result ->
                try {
                    val arg = (call.arguments as Map<String?, Any>?)?.let { BridgeMessage(it) }
                    when (call.method) {
                        "handleBroadcast" -> result.success(api.handleBroadcast(arg ?: BridgeMessage()).let { null })
                        "clearState" -> result.success(api.clearState().let { null })
                        "handleSyncCall" -> result.success(api.handleSyncCall(arg)?.data)
                        "onHostResume" -> result.success(api.onHostResume().let { null })
                        "isTablet" -> result.success(api.isTablet().result)
                        else -> result.notImplemented()
                    }
                } catch (e: Throwable) {
                    result.error(e.javaClass.simpleName, e.toString(), null)
                }
            }
        }
    }
}
