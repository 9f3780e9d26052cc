package channel

/** Sends an event with its data to the Dart side. */
interface ChannelSender {
    fun send(method: String, data: Map<String, Any>)
}
