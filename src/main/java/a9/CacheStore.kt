package a9

import com.alletia.meemo.utils.MMKVUtil
import com.tencent.mmkv.MMKV

/** Kept server answers of the widgets, by key, in MMKV. */
object CacheStore {
    fun getCache(key: String): String = MMKVUtil.decodeString(key)

    fun getString(key: String, default: String): String = MMKVUtil.decodeString(key, default)

    fun putString(key: String, value: String) {
        MMKVUtil.encodeString(key, value)
    }

    /** Drops every key the test matches. */
    fun removeKeysIf(test: (String) -> Boolean) {
        val kv = MMKV.defaultMMKV()
        kv.allKeys().filter(test).forEach { kv.removeValueForKey(it) }
    }
}
