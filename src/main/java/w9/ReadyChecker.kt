package w9

/** Tells whether the Flutter side can run now for an SDK command (its libraries are in place). */
fun interface ReadyChecker {
    fun isReady(cmd: String): Boolean
}
