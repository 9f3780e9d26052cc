/*
 * Resolves a domain string for the SDK. initialize reads a manifest meta-data value into
 * metaDomain under the write lock. The domain getter reads under the read lock; it prefers a
 * non-empty value passed to setDomainOverride and otherwise falls back to metaDomain.
 */
package com.belmeno.mgpa.gradish

import com.belmeno.mgpa.toolkit.util.AppUtil
import com.belmeno.mgpa.toolkit.util.LogUtil
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock

/**
 * 应用配置实例
 */
object AppConfigManager {

    private val TAG : String = SdkConstants.NAME + "_AppConfig"

    // 读写锁
    private val lock = ReentrantReadWriteLock()
    private var domainOverride: String?=null
    private var metaDomain: String?=null
    private val cache = mutableMapOf<String, Any>()
    /**
     * Any exception from the lookup is logged as a warning and turned into null, so callers only
     * ever see a value or null.
     */
    fun readMetaString(key:String):String?{
        return try {
            AppUtil.getMetaString(key)
        } catch (e: Exception) {
            LogUtil.w(TAG, "Failed to get manifest meta string: $key")
            null
        }
    }

    /**
     * Returns true even when the meta value is absent, because readMetaString already absorbs
     * lookup errors.
     */
    fun initialize():Boolean{
        lock.writeLock().withLock {
            return try {
                metaDomain = readMetaString(SdkConstants.UPPER_NAME + ".Domain")
                LogUtil.i(TAG, "App config manager initialized, meta domain: $metaDomain")
                true
            }catch (e:Exception){
                LogUtil.e(TAG, "Failed to initialize app config manager")
                false
            }
        }
    }

    /**
     * Example: an override of "" is skipped, so metaDomain is returned; with no override and no
     * initialize call yet, the result is null.
     */
    val domain: String? get() =  lock.read {
        domainOverride.takeUnless { it.isNullOrEmpty() } ?: metaDomain
    }

    // 重写配置
    fun setDomainOverride(domain: String?) {
        domainOverride = domain
    }
}
