/*
 * Builds a throwaway WebView so the WebView engine loads early, logging how long construction
 * took; no instance is kept. initWebViewIfSupported skips this on devices whose brand is exactly
 * "nubia".
 */
package com.alletia.meemo.utils

import android.content.Context
import android.os.Build
import android.util.Log
import android.webkit.WebView
import com.alletia.common.log.TLog

object WebViewWarmer {
    /**
     * Construction errors, including a call made off the main thread, are caught and only logged.
     */
    private fun createWebView(context: Context) {
        try {
            val st = System.currentTimeMillis()
            val webView = WebView(context)
            TLog.d("MeemoUtil", "onCreate webView=$webView takes:${System.currentTimeMillis() - st}")
        } catch (e: Throwable) {
            Log.e("MeemoUtil", "onCreate createWebView e=$e")
        }
    }

    fun initWebViewIfSupported(context: Context) {
        // Exact, case-sensitive comparison with Build.BRAND.
        if (Build.BRAND == "nubia") {
            TLog.w("MeemoUtil", "nubia sys bug, disable init")
            return
        }
        createWebView(context)
    }
}
