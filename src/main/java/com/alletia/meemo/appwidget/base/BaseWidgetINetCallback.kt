package com.alletia.meemo.appwidget.base

import android.content.Context
import com.alletia.meemo.appwidget.BaseWidgetService
import com.alletia.meemo.appwidget.WidgetType
import com.alletia.meemo.utils.net.INetCallback
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Answer of a widget data request: a new answer is kept (cache, its md5, and the local file when one
 * is named); an answer with the md5 already kept leaves the cache as it is. Only the newest request
 * of the service hands the result on; the latch is released in every case.
 */
abstract class BaseWidgetINetCallback<T : BaseWidgetReply>(
    private val context: Context,
    private val syncLatch: CountDownLatch,
    private val reqFrom: String,
    private val callback: BaseWidgetService.Callback?,
    private val widgetType: WidgetType,
    private val index: Int,
    private val rspMd5: String,
    private val needDispatch: AtomicBoolean,
    private val reqId: AtomicInteger
) : INetCallback<T> {
    private val myReqId = reqId.get()

    fun getContext(): Context = context

    open fun getLocalFilePath(): String = ""

    abstract fun saveResponse(index: Int, rsp: String)

    abstract fun saveMd5(index: Int, reply: BaseWidgetReply?)

    abstract fun readCachedResponse(widgetType: WidgetType, index: Int): String

    override fun onResponse(code: Int, msg: String, reply: T?) {
        try {
            if (code == 0 && reply != null) {
                val unchanged = reply.md5.isNotEmpty() && reply.md5 == rspMd5 && readCachedResponse(widgetType, index).isNotEmpty()
                if (!unchanged) {
                    val rsp = Gson().toJson(reply)
                    saveResponse(index, rsp)
                    getLocalFilePath().takeIf { it.isNotEmpty() }?.let { File(it).apply { parentFile?.mkdirs() }.writeText(rsp) }
                }
                saveMd5(index, reply)
            }
            if (needDispatch.get() && myReqId == reqId.get()) callback?.onResult(index, code == 0, reqFrom)
        } finally {
            syncLatch.countDown()
        }
    }
}
