/*
 * Adds a fixed set of headers to every outgoing OkHttp request, then passes the rebuilt request
 * on. The values come from UserMgr's user state, AppEnvInfo, Build and other device helpers. Most
 * are URL-encoded through AppEnvInfo.urlEncode, while openid, uid, account_type, cpu_arc and the
 * numeric values are sent as they stand. Because header() replaces, any header of the same name
 * already on the request is overwritten.
 */
package app.network

import android.os.Build
import com.alletia.meemo.utils.DeviceUtils
import com.alletia.meemo.utils.GameReInstallLogic
import com.alletia.meemo.utils.AppEnvInfo
import com.alletia.meemo.utils.OsInfo
import com.alletia.meemo.utils.UserMgr
import okhttp3.Interceptor
import okhttp3.Response

class CommonParamsInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val builder = original.newBuilder()
        val user = UserMgr.getInstance()
        builder.header("openid", user.openid)
        builder.header("uid", user.uid)
        builder.header("ticket", AppEnvInfo.urlEncode(user.ticket))
        builder.header("lang", AppEnvInfo.urlEncode(user.lang))
        builder.header("region", AppEnvInfo.urlEncode(user.region))
        builder.header("ipregion", AppEnvInfo.urlEncode(user.ipRegion))
        builder.header("loc", AppEnvInfo.urlEncode(user.loc))
        builder.header("partition", AppEnvInfo.urlEncode(user.partition))
        builder.header("pkgName", AppEnvInfo.urlEncode(AppEnvInfo.getPackageName()))
        builder.header("gameInstallVersion", AppEnvInfo.urlEncode(GameReInstallLogic.getGameInstallFlag()))
        // Two marker headers on the incoming request choose a suffix for appversion, and
        // subpackageApiFormat is checked first; both markers stay on the forwarded request. For
        // example, appVersion "2.0" with subpackageApiFormat "true" and getCpuArch() returning
        // "arm64" gives "2.0_arm64". With only separateAarSoApi "true" and getPreferredAbi()
        // returning "arm64" it gives "2.0_arm64_sep_so".
        val apiFormatSuffix = when {
            original.header("subpackageApiFormat") == "true" -> "_${AppEnvInfo.getCpuArch()}"
            original.header("separateAarSoApi") == "true" -> "_${AppEnvInfo.getPreferredAbi()}_sep_so"
            else -> ""
        }
        builder.header("appversion", UserMgr.getInstance().appVersion + apiFormatSuffix)
        builder.header("appid", "103")
        builder.header("os", "0")
        // Epoch milliseconds at the moment this interceptor runs, not when the request was
        // created.
        builder.header("requesttime", System.currentTimeMillis().toString())
        builder.header("patch_version", AppEnvInfo.urlEncode(user.gamePatchVer))
        builder.header("account_type", user.accountType)
        builder.header("brand", AppEnvInfo.urlEncode(Build.BRAND))
        builder.header("model", AppEnvInfo.urlEncode(Build.MODEL))
        builder.header("sysLang", AppEnvInfo.urlEncode(AppEnvInfo.getLocaleName()))
        builder.header("timeZone", AppEnvInfo.urlEncode(AppEnvInfo.getTimeZoneId()))
        builder.header("tz_offset", AppEnvInfo.getTimeZoneOffsetMinutes().toString())
        builder.header("os_version", Build.VERSION.SDK_INT.toString())
        builder.header("widget", UserMgr.getInstance().widgetType.toString())
        builder.header("game_version_code", AppEnvInfo.urlEncode(AppEnvInfo.getVersionCode().toString()))
        builder.header("cpu_arc", AppEnvInfo.getCpuArch())
        // Needs the application context from AppEnvInfo, so it must be set before the first
        // request.
        builder.header("standby", DeviceUtils.standbyState(AppEnvInfo.getContext()).toString())
        builder.header("os_info", AppEnvInfo.urlEncode("${OsInfo.osName()}:${OsInfo.osVersion()}"))

        val request = builder.build()
        return chain.proceed(request)
    }
}
