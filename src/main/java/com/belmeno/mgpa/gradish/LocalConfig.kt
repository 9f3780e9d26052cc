/*
 * Loads a properties-style config file from the SDK cache directory, seeding it from a bundled
 * asset the first time, and answers typed lookups from it. load must run first, because until then
 * every getter sees an empty Properties and returns its default. A read-write lock lets lookups
 * run at the same time while load holds the write lock. All file and key names come from
 * SdkConstants.UPPER_NAME in the init block.
 */
package com.belmeno.mgpa.gradish

import com.belmeno.mgpa.toolkit.util.AppUtil
import com.belmeno.mgpa.toolkit.util.CloserUtil
import com.belmeno.mgpa.toolkit.util.LogUtil
import com.belmeno.mgpa.toolkit.util.SdkUtil
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Properties
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock

internal object LocalConfig {
    private val logTag = "${SdkConstants.NAME}_V1LocalConfig"
    /**
     * Only load takes the write lock; getString and getBoolean take the read lock.
     */
    private val lock = ReentrantReadWriteLock()

    /**
     * Shared across loads: properties.load adds or overwrites keys but never removes keys from an
     * earlier load.
     */
    private val properties: Properties = Properties()
    private val configFile: String
    private val configFileName: String

    private val assetPath: String
    private val debugKey: String
    private val cloudUrlKey: String

    init {
        val upper = SdkConstants.UPPER_NAME
        configFile = "${upper}Config.ini"
        configFileName = configFile
        assetPath = upper + File.separator + configFileName
        debugKey = "${upper}_DEBUG"
        cloudUrlKey = "${upper}_CLOUD_URL"
    }

    // Copies the bundled config from the assets unless a non-empty file is already there.
    private fun copyAssetConfig(configFile: File) {
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null

        try {
            // A missing asset throws IOException here, which is caught below and only logged, so
            // no file is written.
            inputStream = AppUtil.getAppContext().assets.open(assetPath)
            if (configFile.exists() && configFile.length() != 0L) {
                return
            }

            configFile.parentFile?.mkdirs()

            outputStream = FileOutputStream(configFile)
            val buffer = ByteArray(1024)
            var bytesRead: Int

            while ((inputStream.read(buffer).also { bytesRead = it }) > 0) {
                outputStream.write(buffer, 0, bytesRead)
            }

            outputStream.flush()
            LogUtil.i(logTag, "V1 config copied from assets to: ${configFile.absolutePath}")
        } catch (e: IOException) {
            LogUtil.w(logTag, "Failed to copy V1 config from assets: $assetPath")
        } finally {
            // Both streams are closed here on every path, including the early return.
            CloserUtil.close(outputStream)
            CloserUtil.close(inputStream)
        }
    }

    private fun getCachePath(): String {
        return "${SdkUtil.getCacheDir()}${File.separator}$configFileName"
    }

    fun getCloudUrl(): String? = getString(cloudUrlKey, null)

    fun load(): Boolean {
        return lock.writeLock().withLock {
            try {
                val configFile = File(getCachePath())

                if (!configFile.exists()) {
                    copyAssetConfig(configFile)
                }

                // Checked again because copyAssetConfig swallows its errors; with no file there is
                // nothing to parse, so load reports false.
                if (!configFile.exists()) {
                    return@withLock false
                }

                // Read as UTF-8 through a Reader, so non-Latin-1 values survive, unlike
                // Properties.load(InputStream), which assumes ISO-8859-1.
                BufferedReader(InputStreamReader(FileInputStream(configFile), Charsets.UTF_8), 8192).use { reader ->
                    properties.load(reader)
                    LogUtil.i(logTag, "Load v1 local config successfully!")
                    true
                }
            } catch (e: Exception) {
                // Any failure, such as a malformed unicode escape in the file, is logged and
                // turned into false instead of being thrown.
                LogUtil.e(logTag, "Failed to initialize V1 config manager: ${e.message}")
                false
            }
        }
    }

    fun getString(key: String, defaultValue: String?): String? {
        return lock.read {
            properties.getProperty(key, defaultValue)
        }
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return lock.read {
            // Accepts "1"/"0" and case-insensitive true/false; other text such as "yes", or a
            // missing key, gives defaultValue.
            properties.getProperty(key)?.let {
                when {
                    it == "1" || it.equals("true", true) -> true
                    it == "0" || it.equals("false", true) -> false
                    else -> defaultValue
                }
            } ?: defaultValue
        }
    }

    fun isDebugEnabled(): Boolean = getBoolean(debugKey, false)
}
