package com.tencent.kk_image.region

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** One decode request from Dart, run on the decode thread; replies go back on the main thread. */
internal abstract class BaseDecodeTask(val call: MethodCall, val result: MethodChannel.Result) : Runnable {
    abstract fun decodeRegionByAddress()

    override fun run() {
        try {
            decodeRegionByAddress()
        } catch (t: Throwable) {
            android.util.Log.e("KKImagePlugin", "decode task failed", t)
            runOnMainThread { result.success("") }
        }
    }

    protected fun runOnMainThread(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
