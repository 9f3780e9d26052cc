package flutter.voice

internal const val LOG_TAG = "FlutterVoiceApi"

/** Told the result of one record-and-recognise: the engine code, the recognised and translated text, the length. */
interface RstsCallback {
    fun onResult(code: Int, srcText: String, targetText: String, duration: Int)
}
