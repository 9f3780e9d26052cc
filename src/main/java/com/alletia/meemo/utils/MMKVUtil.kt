package com.alletia.meemo.utils

import android.content.Context
import com.tencent.mmkv.MMKV

/**
 * Key-value store of the SDK over MMKV's default instance; [init] must run first (AppEnvInfo.init
 * does it at process start).
 */
object MMKVUtil {

    fun init(context: Context) {
        MMKV.initialize(context)
    }

    private fun kv(): MMKV = MMKV.defaultMMKV()

    fun getAll(): Array<String>? = kv().allKeys()

    fun hasKey(key: String): Boolean = kv().containsKey(key)

    fun decodeString(key: String, default: String = ""): String = kv().decodeString(key, default) ?: default

    fun encodeString(key: String, value: String) {
        kv().encode(key, value)
    }

    fun decodeBool(key: String, default: Boolean = false): Boolean = kv().decodeBool(key, default)

    fun encodeBool(key: String, value: Boolean) {
        kv().encode(key, value)
    }

    fun decodeInt(key: String, default: Int = 0): Int = kv().decodeInt(key, default)

    fun encodeInt(key: String, value: Int) {
        kv().encode(key, value)
    }

    fun decodeLong(key: String, default: Long = 0L): Long = kv().decodeLong(key, default)

    fun encodeLong(key: String, value: Long) {
        kv().encode(key, value)
    }
}
