/*
 * Builds an APMReq from a scene number and event parameters, adds device and user fields to the
 * caller's common map, and posts it to "/qapm/report/send" through CoreNet. report renames a
 * legacy "from" key, then hands the request to sendReport, whose network callback reports code 0
 * as success. Errors inside report are caught and logged rather than thrown.
 */
package com.alletia.meemo.utils.report

import android.os.Build
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.net.INetCallback

object QAPMReport {
    interface ReportCallback {
        fun onResult(success: Boolean, message: String?)
    }

    private val cache = mutableMapOf<String, String>()

    private fun sendReport(req: APMReq, callback: ReportCallback?) {
        CoreNet.instance.request("/qapm/report/send", req, object : INetCallback<APMReply> {
            override fun onResponse(code: Int, msg: String, reply: APMReply?) {
                TLog.d("QAPMReport", "code: $code msg: $msg")
                try {
                    // Only code 0 counts as success, and msg is passed on either way; an exception
                    // from the callback is caught so it stays inside the network callback.
                    callback?.onResult(code == 0, msg)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Fields are read fresh on each call, and a null Build.MODEL or BRAND becomes an empty string.
     */
    fun buildCommonParams(): HashMap<String, String> {
        val map = HashMap<String, String>()
        map["region"] = UserMgr.instance.region
        map["lang"] = UserMgr.instance.lang
        map["sdk_version"] = UserMgr.instance.appVersion
        map["openid"] = UserMgr.instance.openid
        map["device"] = Build.MODEL ?: ""
        map["manu"] = Build.BRAND ?: ""
        map["os"] = (Build.VERSION.SDK_INT).toString()
        return map
    }

    fun report(scene: Int, bizParam: Map<String, String>, common: HashMap<String, String>, callback: ReportCallback?) {
        try {
            val req = APMReq()
            req.scene = scene
            req.param = bizParam
            // Runs only when "s_from" is absent and "from" is present, so {from=home} becomes
            // {s_from=home}; a HashMap argument is changed in place, and any other map is copied
            // first.
            if (req.param["s_from"] == null && bizParam["from"] != null) {
                // Rename the legacy "from" key to "s_from"
                req.param = ((bizParam as? HashMap<String, String>) ?: HashMap(bizParam)).apply {
                    this["s_from"] = bizParam["from"]!!
                    this.remove("from")
                }
            }
            // Generated fields overwrite caller entries with the same key, and the caller's map
            // itself is modified.
            common.putAll(buildCommonParams())
            req.common = common
            sendReport(req, callback)
            if (UserMgr.instance.env == 0) {
                TLog.d("QAPMReport", "eventName: ${req.param["name"]}")
            }
        } catch (e: Throwable) {
            TLog.e("QAPMReport", "report error", e)
        }
    }
}
