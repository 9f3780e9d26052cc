package app.bridge.api

/** A bridge message between Dart and the host: a map of named values ("action", "content" …). */
class BridgeMessage(var data: Map<String?, Any>? = null) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun of(data: Map<String?, Any?>): BridgeMessage = BridgeMessage(data.filterValues { it != null } as Map<String?, Any>)
    }
}
