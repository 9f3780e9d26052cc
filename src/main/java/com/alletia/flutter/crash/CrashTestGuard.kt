package com.alletia.flutter.crash

import com.alletia.common.log.TLog
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.config.PBConfigMgr

/**
 * Guard for the crash-test entry: allowed only for dev users or for an openid
 * listed in the comma separated `crash_test_whitelist` config.
 */
object CrashTestGuard {

    fun allow(): Boolean {
        val user = UserMgr.getInstance()
        if (user.isDev) return true
        val openid = user.openid
        if (openid.isNotEmpty()) {
            val whitelistRaw = PBConfigMgr.getInstance().getString("crash_test_whitelist", "")
            if (!whitelistRaw.isBlank()) {
                val whitelist = whitelistRaw.split(',').map { it.trim() }
                // Entries are trimmed but not dropped, so "a, b" matches "b"; an empty entry never
                // matches because an empty openid skips this block.
                if (openid in whitelist) return true
            }
        }
        // Reached only for non-dev users, so debug=false always holds here.
        TLog.w("CrashTestGuard", "crash test blocked: debug=false env=${user.env} openidEmpty=${openid.isEmpty()}")
        return false
    }
}
