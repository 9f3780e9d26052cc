package bb

/** Result of a remote-config request: code 0 and the key-value config, or a failure code and an empty map. */
interface ConfigCallback {
    fun onResult(code: Int, data: Map<String, String>)
}
