package flags

import com.alletia.meemo.utils.MMKVUtil

/** Feature switches saved from the remote config as MMKV booleans under their own names. */
object FeatureFlags {
    fun getBoolean(key: String, default: Boolean): Boolean = MMKVUtil.decodeBool(key, default)
}
