/*
 * Sends each analytics event to two sinks: the QAPM backend through QAPMReport, and the
 * TDataMaster SDK. init must run first; until then reportEvent and the lifecycle forwarders only
 * log and return. reportEvent merges the caller's params with base params that are refreshed on
 * every call. Each sink then drops the event on its own, either by a remote-config ignore list or
 * by a sampling rate. Sampling-rate maps are parsed from remote-config JSON strings and cached
 * until the raw string changes.
 */
package com.alletia.meemo.utils.report

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.OsInfo
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.config.PBConfigMgr
import com.tdatamaster.tdm.TDataMaster
import org.json.JSONObject
import java.lang.ref.WeakReference
import nativelib.SoLoader

object ReportUtil {
    var inited = false
    private var contextRef: WeakReference<Context>? = null
    /**
     * Source id passed with both TDataMaster.reportEvent calls in this object.
     */
    const val srcId = 15073
    /**
     * Built on the first fillBaseParams call; the same map is then refreshed in place on each
     * reportEvent.
     */
    private var baseParams: HashMap<String, String>? = null
    private var packageName = ""

    const val EI = "ei"
    const val CUSTOM_PERF = "customPerf"
    const val PI = "pi"

    /**
     * Maps the event name to a QAPM scene: "ei" gives 22, "pi" gives 23, and anything else,
     * including null or CUSTOM_PERF, gives 21.
     */
    private fun sceneOf(name: String?) = when (name) {
        EI -> {
            22
        }

        PI -> {
            23
        }

        else -> {
           21
        }
    }

    /**
     * The ignore list is checked before sampling, so a listed event is dropped whatever its rate.
     * Entries are split on commas without trimming, so a name must match exactly, spaces included.
     */
    private fun isQapmIgnored(param: Map<String, String>): Boolean {
        if (isEventIgnored(param, PBConfigMgr.instance.getString("qapm_ignore_event", "").split(","))) {
            return true
        }
        return isSampledOut(param, getQapmSampleRates(), "qapm")
    }

    private fun isTdmIgnored(param: Map<String, String>): Boolean {
        if (isEventIgnored(param, PBConfigMgr.instance.getString("tdm_ignore_event", "").split(","))) {
            return true
        }
        return isSampledOut(param, getTdmSampleRates(), "tdm")
    }

    /**
     * Raw config string last parsed, and the map parsed from it; both are only touched inside the
     * synchronized getter.
     */
    private var lastQapmRate: String = ""
    private var qapmSampleRates = emptyMap<String, Int>()

    @Synchronized
    private fun getQapmSampleRates(): Map<String, Int> {
        val currentRate = PBConfigMgr.instance.getString("qapm_sample_rate", "")
        if (currentRate != lastQapmRate) {
            lastQapmRate = currentRate
            qapmSampleRates = parseSampleRates(currentRate)
        }
        return qapmSampleRates
    }

    private var lastTdmRate: String = ""
    private var tdmSampleRates = emptyMap<String, Int>()

    @Synchronized
    private fun getTdmSampleRates(): Map<String, Int> {
        val currentRate = PBConfigMgr.instance.getString("tdm_sample_rate", "")
        if (currentRate != lastTdmRate) {
            lastTdmRate = currentRate
            tdmSampleRates = parseSampleRates(currentRate)
        }
        return tdmSampleRates
    }

    /**
     * Matches on the map's "name" entry, not on the eventName argument of reportEvent, so an event
     * without "name" is never ignored here.
     */
    private fun isEventIgnored(param: Map<String, String>, ignoreEvent: List<String>): Boolean {
        val eventName = param["name"]
        return ignoreEvent.contains(eventName)
    }

    // rate is the percentage of events that are kept; "*" applies to events without their own rate
    private fun isSampledOut(param: Map<String, String>, sampleRates: Map<String, Int>, tag: String): Boolean {
        // The event is kept (false) when there are no rates, no "name", or neither its own entry
        // nor "*".
        if (sampleRates.isEmpty()) {
            return false
        }
        val eventName = param["name"] ?: return false
        val rate = sampleRates[eventName] ?: sampleRates["*"] ?: return false
        val ignored: Boolean
        if (rate >= 100) {
            ignored = false
        } else if (rate <= 0) {
            ignored = true
        } else {
            // The random value is an integer from 0 to 99, so with rate 30 the draws 0–29 keep the
            // event and 30–99 drop it, which keeps about 30%.
            ignored = (Math.random() * 100).toInt() >= rate
        }
        return ignored
    }

    /**
     * For example, {"a":30,"*":"50","b":true} gives a=30, *=50 and b=100: numbers are truncated to
     * Int, and unparsable strings or other types fall back to 100, which keeps every event.
     * Invalid JSON is logged and yields an empty map, which turns sampling off.
     */
    private fun parseSampleRates(jsonStr: String): Map<String, Int> {
        if (jsonStr.isEmpty()) {
            return emptyMap()
        }
        return try {
            val json = JSONObject(jsonStr)
            val map = HashMap<String, Int>(json.length())
            for (key in json.keys()) {
                val value = json.opt(key)
                val rate = when (value) {
                    is Number -> value.toInt()
                    is String -> value.toIntOrNull() ?: 100
                    else -> 100
                }
                map[key] = rate
            }
            map
        } catch (e: Throwable) {
            TLog.e("TDMReportUtil", "parseSampleRate err raw=$jsonStr, $e")
            emptyMap()
        }
    }

    /**
     * sdk_version, pkg_id and channel (the device model) are fixed at the first call; user fields
     * and time are overwritten on every call. pkg_id reads packageName, which init sets, and
     * reportEvent only gets here after init.
     */
    private fun fillBaseParams() {
        if (baseParams == null) {
            baseParams = HashMap<String, String>().apply {
                this["sdk_version"] = UserMgr.instance.appVersion
                this["pkg_id"] = packageName
                this["channel"] = Build.MODEL ?: ""
            }
        }
        baseParams!!["openid"] = UserMgr.instance.openid
        baseParams!!["role_id"] = UserMgr.instance.uid
        baseParams!!["env"] = UserMgr.instance.env.toString()
        baseParams!!["region"] = UserMgr.instance.region
        baseParams!!["lang"] = UserMgr.instance.lang
        baseParams!!["time"] = System.currentTimeMillis().toString()

        val customOS = OsInfo.getCustomOS()
        // long_str carries a JSON object with the customOS and os values.
        val longGsonStr = Gson().toJson(
            mapOf(
                "customOS" to customOS,
                "os" to OsInfo.osName(),
            )
        )
        baseParams!!["long_str"] = longGsonStr
    }

    /**
     * Repeat calls return early. Only a weak reference to the context is kept, so this object does
     * not keep it alive. The SDK log level is 0 in debug and 2 otherwise.
     */
    fun init(context: Context, debug: Boolean) {
        TLog.i("TDMReportUtil", "init tdm, inited:$inited")
        if (inited) {
            return
        }
        contextRef = WeakReference(context)
        try {
            SoLoader.loadLibrary(context, "TDataMaster")
            TDataMaster.getInstance().initialize(context)
            TDataMaster.getInstance().setLogLevel(if (debug) 0 else 2)
            TDataMaster.getInstance().enableDeviceInfo(true)
        } catch (e: Throwable) {
            TLog.e("TDMReportUtil", "ex:$e")
        }
        // Set even when loading or SDK setup threw, so later calls still reach TDataMaster and
        // rely on their own catch blocks.
        inited = true
        packageName = context.packageName
    }

    /**
     * Like the other lifecycle forwarders below, this does nothing before init and logs any SDK
     * exception instead of throwing it.
     */
    fun onDestroy() {
        try {
            if (!inited) {
                TLog.i("TDMReportUtil", "not init, onDestroy return")
                return
            }
            TDataMaster.getInstance().onDestroy()
        } catch (e: Throwable) {
            TLog.e("TDMReportUtil", "ex:$e")
        }
    }

    fun onPause() {
        try {
            if (!inited) {
                TLog.i("TDMReportUtil", "not init, onPause return")
                return
            }
            TDataMaster.getInstance().onPause()
        } catch (e: Throwable) {
            TLog.e("TDMReportUtil", "ex:$e")
        }
    }

    fun onRestart() {
        try {
            if (!inited) {
                TLog.i("TDMReportUtil", "not init, onRestart return")
                return
            }
            TDataMaster.getInstance().onRestart()
        } catch (e: Throwable) {
            TLog.e("TDMReportUtil", "ex:$e")
        }
    }

    fun onResume() {
        try {
            if (!inited) {
                TLog.i("TDMReportUtil", "not init, onResume return")
                return
            }
            TDataMaster.getInstance().onResume()
        } catch (e: Throwable) {
            TLog.e("TDMReportUtil", "ex:$e")
        }
    }

    fun onStart() {
        try {
            if (!inited) {
                TLog.i("TDMReportUtil", "not init, onStart return")
                return
            }
            TDataMaster.getInstance().onStart()
        } catch (e: Throwable) {
            TLog.e("TDMReportUtil", "ex:$e")
        }
    }

    fun onStop() {
        try {
            if (!inited) {
                TLog.i("TDMReportUtil", "not init, onStop return")
                return
            }
            TDataMaster.getInstance().onStop()
        } catch (e: Throwable) {
            TLog.e("TDMReportUtil", "ex:$e")
        }
    }

    fun reportEvent(eventName: String?, param: Map<String, String>?, useSrcId: Boolean = true, callback: QAPMReport.ReportCallback? = null) {
        if (!inited) {
            TLog.i("TDMReportUtil", "not init, reportEvent return")
            return
        }
        try {
            fillBaseParams()
            val params = HashMap<String, String>()
            param?.let { params.putAll(it) }
            // Base params go in after the caller's, so they replace caller entries with the same
            // key, such as "openid" or "time".
            params.putAll(baseParams!!)

            if (!isQapmIgnored(params)) {
                // QAPMReport may rename "from" to "s_from" in the map it gets, so it gets a copy
                // and the TDM report below keeps "from".
                QAPMReport.report(sceneOf(eventName), HashMap(params), HashMap<String, String>(), callback)
            }
            // The TDM sampling draw is separate from the QAPM one, so one sink may keep an event
            // that the other drops.
            if (!isTdmIgnored(params)) {
                val openid: String? = params["openid"]
                TDataMaster.getInstance().reportEvent(srcId, eventName, params)
            }
            TLog.i("TDMReportUtil", "$eventName, param: $params")
        } catch (e: Throwable) {
            TLog.e("TDMReportUtil", "reportEvent err", e)
        }
    }

    /**
     * Skips the init check, base params, ignore lists and sampling, and sends param exactly as
     * given; any exception is logged.
     */
    fun tdmReportEventImpl(eventName: String?, param: Map<String, String>?) {
        try {
            TDataMaster.getInstance().reportEvent(srcId, eventName, param)
            TLog.i("TDMReportUtil", "$eventName, param: $param")
        } catch (e: Throwable) {
            TLog.e("TDMReportUtil", "reportEvent err", e)
        }
    }

    /**
     * Keeps at most the first 256 characters, so a 1000-character trace is cut to 256 and a
     * 200-character one is returned whole.
     */
    fun toReportExceptionStr(e: Throwable): String {
        val stackTrace = e.stackTraceToString()
        return if (stackTrace.length > 256) {
            stackTrace.substring(0, 256)
        } else {
            stackTrace
        }
    }
}
