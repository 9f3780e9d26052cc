package bb

import com.alletia.meemo.utils.MMKVUtil

/** Saves a switch of the remote config as an MMKV boolean under its own name, where FeatureFlags reads it. */
object ConfigFlags {
    fun saveFlag(key: String, config: Map<String, String>) {
        val value = config[key] ?: return
        MMKVUtil.encodeBool(key, value == "1" || value.equals("true", true))
    }
}
