/*
 * Holds a JSON configuration loaded from a hidden file in the SDK cache directory and answers
 * typed lookups by dotted path. loadLocalFile replaces the held object under the write lock.
 * getString, getInt, hasKey and the derived properties read that object under the read lock. Until
 * a load succeeds, every lookup sees an empty object and returns its default. isConfigValid
 * combines the file's presence and age with whether the loaded config has a version key.
 */
package com.belmeno.mgpa.gradish

import com.belmeno.mgpa.toolkit.util.FileUtil
import com.belmeno.mgpa.toolkit.util.LogUtil
import com.belmeno.mgpa.toolkit.util.SdkUtil
import com.belmeno.mgpa.toolkit.util.StringUtil
import java.io.File
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock
import org.json.JSONObject

object LocalConfigManager {
    private val TAG : String = SdkConstants.NAME + "_LocalConfig"
    private val fileName:String=".tgpaconfig"

    // 获取缓存目录 配置文件
    private val configFilePath:String get() = SdkUtil.getCacheDir() + File.separator + fileName

    // 读写锁
    private val lock = ReentrantReadWriteLock()
    /**
     * Replaced as a whole by each successful load and never edited in place in this object.
     */
    private  var configJson: JSONObject = JSONObject()

    //是否开启日志
    val isLogEnabled: Boolean
        get() = getInt("app.logLevel", 0) != 0

    /**
     * Null when app.domain is missing or holds a non-string value.
     */
    val domain: String?
        get() = getString("app.domain", null)

    /**
     * Returns the instance held right now; a later load swaps in a new object rather than changing
     * this one.
     */
    val config: JSONObject
        get() = lock.read {configJson}

    /**
     * A missing file, empty or invalid content, and any exception all return false and keep the
     * previously loaded config.
     */
    fun loadLocalFile(): Boolean {
        lock.writeLock().withLock {
            try {
                val path = configFilePath
                if(File(path).exists()){
                    val content = FileUtil.readFile(path)
                    if (!StringUtil.isEmptyChar(content) && StringUtil.isJSONValid(content)) {
                        // 解析 json
                        this.configJson = JSONObject(content)
                        LogUtil.i(TAG, "Load v2 local config successfully!")
                        return true;
                    }
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "Failed to initialize V2 config manager")
            }

            return false
        }
    }

    fun isConfigValid(): Boolean {
        val path = configFilePath
        val version = getString("version", "0")
        val fileTime = FileUtil.getFileLastModifiedTime(path)
        val currentTime = System.currentTimeMillis()
        val diff = currentTime - fileTime
        LogUtil.d(TAG, "version: $version, fileTime: $fileTime, currentTime: $currentTime , diff: $diff , path: $path")
        // The version key is looked up in memory, so this passes only after loadLocalFile has
        // loaded a file containing it. The age limit is 72 hours (259,200,000 ms): a file modified
        // 80 hours ago gives a diff of 288,000,000 and fails.
        return if (!FileUtil.checkFileExsits(path)) {
            false
        } else !(!hasKey("version") || diff > 72L * 3600 * 1000)
    }

    /**
     * Only String values count: with {"app":{"domain":5}}, getString("app.domain", d) returns d.
     */
    fun getString(key: String, s: String?): String? {
        return lock.read {
            try {
                val value = findValue(configJson, key)
                return if (value is String) value else s
            } catch (e: Exception) {
                LogUtil.error("Failed to get string value for key: $key", e)
                return s
            }
        }
    }

    fun getInt(key: String, i: Int): Int {
        return lock.read {
            try {
                val value = findValue(configJson, key)
                // Numbers are truncated, so 2.9 gives 2; the string "3" gives 3, while "x" or any
                // other type gives the default.
                when (value) {
                    is Number -> value.toInt()
                    is String -> value.toIntOrNull() ?: i
                    else -> i
                }
            } catch (e: Exception) {
                LogUtil.w(TAG, "Failed to get int value for key: $key")
                return i
            }
        }

    }

    /**
     * True for any value found at the path, nested objects included.
     */
    fun hasKey(key: String): Boolean {
        return lock.read {
            findValue(configJson, key) != null
        }

    }

    /**
     * 支持以 "." 分隔的路径形式，例如 "app.logLevel"
     */
    private fun findValue(json: JSONObject, key: String): Any? {
        // Walks one object level per segment. For example, "app.logLevel" reads app and then
        // logLevel inside it; a missing segment or a non-object partway yields null.
        val parts = key.split(".")
        var current: Any? = json
        for (part in parts) {
            if (current is JSONObject && (current as JSONObject).has(part)) {
                current = (current as JSONObject).get(part)
            } else {
                return null
            }
        }
        return current
    }
}
