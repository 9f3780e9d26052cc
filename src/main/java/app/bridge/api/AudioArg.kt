package app.bridge.api

/** One string argument or result of the audio bridge: a file path, URL or user suffix. */
class AudioArg(var value: String? = null)

/** Reply of a play request: the clip's length in milliseconds. */
class AudioPlayResult(var duration: Long? = null)

/** A yes/no reply of the bridge. */
class AudioRecordResult(var result: Boolean? = null)
