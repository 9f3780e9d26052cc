/*
 * Builds one shared Cronet engine and hands it to a CronetCallback, preferring a Play Services
 * provider and, behind a flag, falling back to the Java implementation when Play Services are
 * unavailable. initialize starts the asynchronous provider installation only on its first call;
 * later calls answer at once with the stored engine, which is null until installation completes.
 * configureBuilder applies the same cache, QUIC and Brotli settings to whichever builder is used.
 * On Play Services engines, a per-request timing reporter and an RTT listener may be attached,
 * each behind its own flag.
 */
package com.alletia.meemo.utils.net

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.net.CronetProviderInstaller
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.ThreadPoolUtil
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.net.CoreNet.CronetType
import com.alletia.meemo.utils.report.ReportUtil
import flags.FeatureFlags
import java.io.File
import java.net.URI
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import org.chromium.net.CronetEngine
import org.chromium.net.CronetProvider
import org.chromium.net.QuicOptions
import org.chromium.net.RequestFinishedInfo
import org.chromium.net.impl.JavaCronetProvider

/**
 * desc   : 存放 cronet 相关的实现
 */
object CronetManager {
    private const val TAG = "CronetInit"

    /**
     * Set by the first initialize call that passes the enabled check and never reset, so
     * installation starts at most once per process.
     */
    private val initStarted = AtomicBoolean()

    private var cronetEngine: CronetEngine? = null

    private var protocolNames = mapOf(
        0 to "http",
        1 to "tcp",
        2 to "quic",
        3 to "cached_http",
        4 to "platform_http",
        5 to "external_http",
        6 to "transport_cache",
        7 to "transport_platform",
    )

    // Cronet metrics listener
    private class PerfListener(executor: ExecutorService) : RequestFinishedInfo.Listener(executor) {

        // Runs on the given executor after each request. It reports only when cronet_perf_report
        // is on and skips requests without metrics and report/send uploads. Any exception,
        // including a URI parse failure, is caught and printed.
        override fun onRequestFinished(info: RequestFinishedInfo) {
            try {
                if (FeatureFlags.getBoolean("cronet_perf_report", false)) {
                    val metrics = info.metrics
                    val url = info.url
                    if (metrics == null) {
                        TLog.e(TAG, "metrics is null")
                        return
                    }
                    if (url.contains("report/send")) {
                        TLog.e(TAG, "qapm report, skip report net performance")
                        return
                    }

                    val reused = metrics.socketReused
                    val proto = info.responseInfo?.negotiatedProtocol
                    // Only requests that opened a new socket are reported; reused sockets are just
                    // logged.
                    if (!reused) {
                        // Each phase is end minus start in epoch milliseconds, with a missing
                        // timestamp counted as 0.
                        val con = (metrics.connectEnd?.time ?: 0) - (metrics.connectStart?.time ?: 0)

                        // A connect phase under 10 ms counts as 0-RTT: start 1000 and end 1006
                        // give 6, so "size" becomes "1". Missing connect timings also give 0 and
                        // count as 0-RTT.
                        val isZeroRtt = con < 10
                        val ttfb = metrics.ttfbMs
                        val total = metrics.totalTimeMs
                        val dns = (metrics.dnsEnd?.time ?: 0) - (metrics.dnsStart?.time ?: 0)
                        val conTime = con.toString()
                        val send = metrics.sentByteCount
                        val recv = metrics.receivedByteCount
                        val ssl =
                            (metrics.sslEnd?.time ?: 0) - (metrics.sslStart?.time ?: 0)
                        val datas = mapOf(
                            "ttfb" to ttfb,
                            "total" to total,
                            "dns" to dns,
                            "con" to conTime,
                            "send" to send,
                            "recv" to recv,
                            "ssl" to ssl,
                        )
                        val json = Gson().toJson(datas)
                        val apiName = URI(url).path
                        // "extra" carries the negotiated protocol (the text "null" without
                        // response info), "code" the HTTP status or 0, "size" the 0-RTT flag, "id"
                        // the URL path without query, and "desc" the JSON timings.
                        ReportUtil.reportEvent(
                            "customPerf",
                            mapOf(
                                "name" to "rtt",
                                "extra" to proto.toString(),
                                "code" to (info.responseInfo?.httpStatusCode ?: 0).toString(),
                                "size" to if (isZeroRtt) "1" else "0",
                                "id" to apiName,
                                "desc" to json
                            )
                        )

                        TLog.d(
                            TAG,
                            "api:$apiName proto:${info.responseInfo?.negotiatedProtocol} 0-rtt:$isZeroRtt ${metrics.sendingStart}  conTime:$con"
                        )
                    } else {
                        TLog.d(
                            TAG,
                            "api:$url proto:${info.responseInfo?.negotiatedProtocol} socket reuse"
                        )
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }


    /**
     * The listener is attached only when compress_body is on, and it checks cronet_perf_report
     * again on every request.
     */
    private fun attachFinishedListener(cronetEngine: CronetEngine) {
        if (!FeatureFlags.getBoolean("compress_body", false)) {
            TLog.d(TAG, "cronet 0-rtt st are disabled env:${CoreNet.env.name}")
            return
        }
        val executor = ThreadPoolUtil.getExecutor()
        cronetEngine.addRequestFinishedListener(PerfListener(executor))
    }

    // measure rtt
    private fun attachRttListener(cronetEngine: CronetEngine) {
        // Gated by the remote config key enable_cronet_rtt, off by default.
        if (!PBConfigMgr.instance.getBoolean("enable_cronet_rtt", false)) {
            return
        }
        val executor = ThreadPoolUtil.getExecutor()
        cronetEngine.addRttListener(RttListener(executor))
    }


    /**
     * Get the protocol name for a transaction code, or the code itself if it is unknown.
     */
    private fun protocolName(code: Int): String {
        // Unknown codes fall back to their decimal text: 2 gives "quic", 9 gives "9".
        return protocolNames[code] ?: code.toString()
    }


    /**
     * Returns the same builder it was given. Brotli is set before the try, so it survives a later
     * failure. A throw partway keeps the earlier settings, and the builder is still returned.
     */
    fun configureBuilder(context: Context, engineBuilder: CronetEngine.Builder): CronetEngine.Builder {
        // Persist cached data for HTTP(S) requests in the cronet directory, up to 1M
        val cronetPath = File(context.getExternalFilesDir(null), "cronet")
        // Cronet requires the storage path to be an existing directory, so it is created first.
        cronetPath.mkdirs()
        val builder = engineBuilder
            .enableBrotli(true)
        try {
            builder.enableQuic(true)
                .enableNetworkQualityEstimator(true)
                .setStoragePath(cronetPath.absolutePath)
                .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, 1 * 1024 * 1024L)
                .addQuicHint(CoreNet.env.getHost(0).substringAfter("//", ""), 443, 443)
                .addQuicHint(CoreNet.env.getHost(2).substringAfter("//", ""), 443, 443)
                .addQuicHint(CoreNet.env.getHost(1).substringAfter("//", ""), 443, 443)
            // TLS 0-RTT is on unless the remote config quic_option is false.
            if (PBConfigMgr.instance.getBoolean("quic_option", true)) {
                builder.setQuicOptions(QuicOptions.builder().enableTlsZeroRtt(true))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
        }
        return builder
    }
    /**
     * Results go to callback.onResult as engine with PS on success, engine with FALLBACK after the
     * Java fallback, or all nulls when Cronet is disabled or no engine was built.
     */
    @SuppressLint("RestrictedApi", "CheckInternalApi")
    fun initialize(context: Context?, callback: CronetCallback) {
        try {
            if (!CoreNet.isEnabled()) {
                TLog.e(TAG, "cronet is disabled env:${CoreNet.env.name}")
                callback.onResult(null, null, null)
                return
            }
            TLog.d(TAG, "cronet is enabled env:${CoreNet.env.name}")
            // Only the first caller starts installation; any later caller immediately gets the
            // stored engine, null while that installation is still running.
            if (initStarted.getAndSet(true)) {
                callback.onResult(
                    cronetEngine,
                    CronetType.PS,
                    null,
                )
                return
            }
            // A null context throws here after initStarted is already set; the outer catch logs it
            // and the callback is not called.
            CronetProviderInstaller.installProvider(context!!)
                .continueWith { task ->
                    // rethrows if the provider installation failed
                    task.result
                    // The first enabled provider not named Fallback-Cronet-Provider is used, and
                    // its listeners are attached before the engine is returned.
                    for (provider in CronetProvider.getAllProviders(
                        context
                    )) {
                        if (!provider.isEnabled) continue
                        if (provider.name == "Fallback-Cronet-Provider") continue
                        // We are here - Cronet must be available
                        var builder =
                            provider.createBuilder() // create a builder for the CronetEngine
                        builder = configureBuilder(context, builder)
                        cronetEngine = builder.build()
                        attachFinishedListener(cronetEngine!!)
                        attachRttListener(cronetEngine!!)
                        return@continueWith cronetEngine!!
                    }
                    // Reached only when no provider qualifies; the exception fails the task, so
                    // the completion listener takes its failure path.
                    throw IllegalStateException("No enabled Cronet providers found!")
                }
                .continueWith { obj: Task<CronetEngine?> -> obj.result }
                .addOnCompleteListener { task: Task<CronetEngine?> ->
                    Log.w(
                        TAG,
                        "task suc:" + task.isSuccessful + " " + task.exception
                    )
                    if (task.isSuccessful) {
                        cronetEngine = task.result
                        callback.onResult(
                            cronetEngine,
                            CronetType.PS,
                            null,
                        )
                        return@addOnCompleteListener
                    }
                    // The fallback builder gets the same settings but no listeners. If building it
                    // throws, FALLBACK is still reported with whatever cronetEngine already held.
                    if (task.exception is GooglePlayServicesNotAvailableException &&
                        FeatureFlags.getBoolean("fallback_cronet", false)
                    ) {
                        try {
                            // Google Play Services are unavailable, fall back to the Java implementation.
                            val javaCronetProvider = JavaCronetProvider(context)
                            val javaCronetBuilder = javaCronetProvider.createBuilder()
                            cronetEngine = configureBuilder(context, javaCronetBuilder).build()
                            TLog.e(
                                TAG,
                                "use fallback implementation, final engine:$cronetEngine"
                            )
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                        callback.onResult(
                            cronetEngine,
                            CronetType.FALLBACK,
                            null,
                        )
                        return@addOnCompleteListener
                    }
                    Log.e(
                        TAG,
                        "Async HTTP engine initialization finished unsuccessfully but sync init wasn't finished yet! Prefer to perform the fast sync init early on to have a HTTP client available at all times."
                    )
                    // Any other failure, including no enabled provider, reports all nulls and
                    // leaves the engine field unchanged.
                    callback.onResult(null, null, null)
                }
        } catch (e: Throwable) {
            // Catches only synchronous failures; failures inside the tasks reach the completion
            // listener instead.
            Log.e(TAG, "", e)
        }
    }

}
