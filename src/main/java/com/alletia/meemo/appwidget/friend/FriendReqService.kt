/*
 * Fetches the friend widget's data from "widget/info" and keeps the last reply body and its md5 in
 * CacheStore, under keys built from the widget type and the current user's uid. When WidgetSwitch
 * enables md5, the request carries the cached md5, but only when a cached body also exists. The
 * nested callback's overrides store a new body and md5 through the same key builders the companion
 * reads from, so reads and writes meet on the same entries. clearWidgetCache removes both kinds of
 * entry.
 */
package com.alletia.meemo.appwidget.friend

import a9.CacheStore
import android.content.Context
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.BaseWidgetService
import com.alletia.meemo.appwidget.WidgetSwitch
import com.alletia.meemo.appwidget.WidgetType
import com.alletia.meemo.appwidget.base.BaseWidgetINetCallback
import com.alletia.meemo.appwidget.base.BaseWidgetReply
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.UserMgr
import i8.FileHelper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class FriendReqService : BaseWidgetService() {
    companion object {

        fun clearWidgetCache() {
            // Matching is by prefix, so entries for every uid are removed, not only the current
            // user's.
            CacheStore.removeKeysIf { key ->
                key.startsWith("key_rsp_md5_${WidgetType.TYPE_FRIEND}_")
                        || key.startsWith("key_rsp_${WidgetType.TYPE_FRIEND}_")
            }
        }

        /**
         * Keys are rebuilt on each call, so after the uid changes this reads that user's entry.
         */
        fun readCachedRsp(): String = CacheStore.getCache(buildRspKey())

        private fun buildRspKey(): String {
            return "key_rsp_${WidgetType.TYPE_FRIEND}_${UserMgr.getInstance().uid}"
        }

        private fun readCachedMd5(): String = CacheStore.getString(buildRspMd5Key(), "")

        private fun buildRspMd5Key(): String {
            return "key_rsp_md5_${WidgetType.TYPE_FRIEND}_${UserMgr.getInstance().uid}"
        }

    }

    /**
     * The md5 is always computed and logged, but it is sent only when isWidgetMd5Enable is true;
     * otherwise the request has no parameters.
     */
    private fun buildRequestParams(): Map<String, String> {
        val cachedMd5 = loadCachedMd5()
        TLog.d(
            "GameDataReqService",
            "${WidgetType.TYPE_FRIEND} request md5:$cachedMd5"
        )
        return if (WidgetSwitch.isWidgetMd5Enable) mapOf("md5" to cachedMd5) else emptyMap()
    }

    /**
     * Returns an empty string when no body is cached, even if an md5 entry is left over. That
     * keeps the request from carrying a hash with no stored reply to match it. The -1 index is
     * ignored by loadCachedResponse.
     */
    private fun loadCachedMd5(): String {
        val cachedMd5 = readCachedMd5()
        val cachedRsp = loadCachedResponse(-1)
        if (cachedRsp.isEmpty()) {
            return ""
        }
        return cachedMd5
    }

    /**
     * The callback gets the raw cached md5 from readCachedMd5, not the body-checked value used for
     * the request params. It also gets the base class's shared mNeedDispatchCallBack flag and
     * mCallbackReqId counter.
     */
    override fun sendRequest(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        index: Int,
        callback: Callback?,
        widgetType: WidgetType
    ) {
        CoreNet.get().request(
            "widget/info",
            buildRequestParams(),
            WidgetReplyCallback(
                context,
                syncLatch,
                reqFrom,
                callback,
                widgetType,
                index,
                readCachedMd5(),
                mNeedDispatchCallBack,
                mCallbackReqId
            ),
            true
        )
    }

    /**
     * The index is ignored because the friend widget keeps one reply per user.
     */
    override fun loadCachedResponse(index: Int): String = CacheStore.getCache(buildRspKey())

    override fun getWidgetType(): WidgetType {
        return WidgetType.TYPE_FRIEND
    }

    override fun isWidgetAdded(context: Context): Boolean {
        return AppWidgetHelper.isFriendWidgetAdded(context)
    }

    class WidgetReplyCallback(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        callback: Callback?,
        widgetType: WidgetType,
        index: Int,
        rspMd5: String,
        requestStatus: AtomicBoolean,
        reqId: AtomicInteger
    ) :
        BaseWidgetINetCallback<WidgetReply>(
            context,
            syncLatch,
            reqFrom,
            callback,
            widgetType,
            index,
            rspMd5,
            requestStatus,
            reqId
        ) {

        override fun getLocalFilePath(): String {
            return FileHelper.getLocalFilePath(
                getContext(),
                "friend.json"
            )
        }

        override fun saveResponse(index: Int, rsp: String) {
            CacheStore.putString(buildRspKey(), rsp)
        }

        override fun saveMd5(index: Int, reply: BaseWidgetReply?) {
            // A null reply or a null md5 stores an empty string, which overwrites the previous
            // hash.
            CacheStore.putString(buildRspMd5Key(), reply?.md5 ?: "")
        }

        override fun readCachedResponse(widgetType: WidgetType, index: Int): String {
            // Reads the same key that saveResponse writes and returns an empty string when that
            // key has no entry.
            return CacheStore.getString(buildRspKey(), "")
        }
    }

}
