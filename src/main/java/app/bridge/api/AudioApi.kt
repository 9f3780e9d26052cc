package app.bridge.api

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/** Host API that Dart calls on the channel "app.bridge.api.AudioApi", one method a function. */
interface AudioApi {
    fun playAudio(arg: AudioArg): AudioPlayResult
    fun stopRecording(): AudioArg
    fun stopPlaying()
    fun startRecording(userId: AudioArg): AudioRecordResult
    fun release()

    companion object {
        /** Answers Dart's calls with [api] on [binaryMessenger]; null clears the handler. */
        fun setUp(binaryMessenger: BinaryMessenger, api: AudioApi?) {
            val channel = MethodChannel(binaryMessenger, "app.bridge.api.AudioApi")
            if (api == null) {
                channel.setMethodCallHandler(null)
                return
            }
            channel.setMethodCallHandler { call, result ->
                try {
                    val arg = AudioArg(call.arguments as String?)
                    when (call.method) {
                        "playAudio" -> result.success(api.playAudio(arg).duration)
                        "stopRecording" -> result.success(api.stopRecording().value)
                        "stopPlaying" -> result.success(api.stopPlaying().let { null })
                        "startRecording" -> result.success(api.startRecording(arg).result)
                        "release" -> result.success(api.release().let { null })
                        else -> result.notImplemented()
                    }
                } catch (e: Throwable) {
                    result.error(e.javaClass.simpleName, e.toString(), null)
                }
            }
        }
    }
}
