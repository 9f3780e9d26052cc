package com.alletia.meemo.utils.config

import bb.ConfigCallback
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.net.INetCallback
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.ConcurrentHashMap

/**
 * The remote key-value config (switches, whitelists, sample rates). [request] fetches it from the
 * community server's "config/kv" and keeps it in MMKV per env ("pb_config_key_ENV.RELEASE"); the
 * getters read it, a missing key giving the caller's default. "1" and "true" are true.
 */
class PBConfigMgr private constructor() {

    companion object {
        private const val TAG = "PBConfigMgr"

        @JvmField
        val instance = PBConfigMgr()

        val config: PBConfigMgr get() = instance

        fun getInstance(): PBConfigMgr = instance

        fun get(): PBConfigMgr = instance
    }

    private val values = ConcurrentHashMap<String, String>()
    @Volatile
    private var loaded = false

    private fun storeKey() = "pb_config_key_ENV.${CoreNet.env.name}"

    private fun values(): Map<String, String> {
        if (!loaded) {
            try {
                val saved = MMKVUtil.decodeString(storeKey())
                if (saved.isNotEmpty()) {
                    values.putAll(Gson().fromJson<Map<String, String>>(saved, object : TypeToken<Map<String, String>>() {}.type))
                }
                loaded = true
            } catch (t: Throwable) {
                TLog.w(TAG, "config not loaded yet: $t")
            }
        }
        return values
    }

    fun getString(key: String, default: String): String = values()[key] ?: default

    fun getBoolean(key: String, default: Boolean): Boolean {
        val v = values()[key] ?: return default
        return v == "1" || v.equals("true", true)
    }

    fun getBool(key: String, default: Boolean): Boolean = getBoolean(key, default)

    fun checkOn(key: String, default: Boolean): Boolean = getBoolean(key, default)

    fun getLong(key: String, default: Long): Long = values()[key]?.toLongOrNull() ?: default

    fun getDouble(key: String, default: Double): Double = values()[key]?.toDoubleOrNull() ?: default

    /**
     * Fetches the config, unless it was already fetched in this process ([existConfig]) and no
     * [forceUpdate] is asked: then the kept config is handed back at once.
     */
    fun request(req: PBConfigProtocol.ClientKVReq, callback: ConfigCallback?, forceUpdate: Boolean, existConfig: Boolean) {
        if (existConfig && !forceUpdate && values().isNotEmpty()) {
            callback?.onResult(0, HashMap(values))
            return
        }
        CoreNet.instance.request("config/kv", req, object : INetCallback<Map<String, String>> {
            override fun onResponse(code: Int, msg: String, reply: Map<String, String>?) {
                if (code != 0 || reply == null) {
                    TLog.w(TAG, "request config failed code:$code msg:$msg")
                    callback?.onResult(code, emptyMap())
                    return
                }
                values()
                values.clear()
                values.putAll(reply)
                MMKVUtil.encodeString(storeKey(), Gson().toJson(reply))
                callback?.onResult(0, HashMap(reply))
            }
        })
    }
}
