package app.assets

import java.util.concurrent.atomic.AtomicInteger

/** Hands out the request codes of runtime permission requests, a new one each request. */
class PermissionList private constructor() {
    private val next = AtomicInteger(0x500)

    fun requestCode(): Int = next.incrementAndGet()

    companion object {
        val instance = PermissionList()
    }
}
