package app.network

import android.os.Build
import com.alletia.meemo.utils.DeviceUtils
import com.alletia.meemo.utils.GameReInstallLogic
import com.alletia.meemo.utils.MeemoAppUtil
import com.alletia.meemo.utils.OsInfo
import com.alletia.meemo.utils.UserMgr
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Stamps every request with the same set of user, app and device parameters before it is sent, so
 * individual call sites never add them.
 */
class CommonParamsInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val builder = original.newBuilder()
        val user = UserMgr.getInstance()
        builder.a("openid", user.openid)
        builder.a("uid", user.uid)
        // Free-text user values are URL-encoded here; openid, uid, account_type and cpu_arc are
        // passed through unencoded.
        builder.a("ticket", MeemoAppUtil.urlEncode(user.ticket))
        builder.a("lang", MeemoAppUtil.urlEncode(user.lang))
        builder.a("region", MeemoAppUtil.urlEncode(user.region))
        builder.a("ipregion", MeemoAppUtil.urlEncode(user.ipRegion))
        builder.a("loc", MeemoAppUtil.urlEncode(user.loc))
        builder.a("partition", MeemoAppUtil.urlEncode(user.partition))
        builder.a("pkgName", MeemoAppUtil.urlEncode(MeemoAppUtil.packageNameValue))
        builder.a("gameInstallVersion", MeemoAppUtil.urlEncode(GameReInstallLogic.gameInstallFlag))
        // The subpackageApiFormat header wins over separateAarSoApi when both are "true"; with
        // neither, appversion is sent bare.
        val apiFormatSuffix = when {
            // Example: appVersion "1.2" with cpuArchValue "arm64" becomes "1.2_arm64".
            original.header("subpackageApiFormat") == "true" -> "_${MeemoAppUtil.cpuArchValue}"
            original.header("separateAarSoApi") == "true" -> "_${MeemoAppUtil.preferredAbi}_sep_so"
            else -> ""
        }
        builder.a("appversion", UserMgr.getInstance().appVersion + apiFormatSuffix)
        builder.a("appid", "103")
        builder.a("os", "0")
        // Read per request, so each attempt carries the time it was built, not the time the
        // interceptor was created.
        builder.a("requesttime", System.currentTimeMillis().toString())
        builder.a("patch_version", MeemoAppUtil.urlEncode(user.gamePatchVer))
        builder.a("account_type", user.accountType)
        builder.a("brand", MeemoAppUtil.urlEncode(Build.BRAND))
        builder.a("model", MeemoAppUtil.urlEncode(Build.MODEL))
        builder.a("sysLang", MeemoAppUtil.urlEncode(MeemoAppUtil.localeName))
        builder.a("timeZone", MeemoAppUtil.urlEncode(MeemoAppUtil.timeZoneId))
        builder.a("tz_offset", MeemoAppUtil.timeZoneOffsetMinutes.toString())
        builder.a("os_version", Build.VERSION.SDK_INT.toString())
        builder.a("widget", UserMgr.getInstance().widgetType.toString())
        builder.a("game_version_code", MeemoAppUtil.urlEncode(MeemoAppUtil.versionCodeValue.toString()))
        builder.a("cpu_arc", MeemoAppUtil.cpuArchValue)
        // Needs the application context from MeemoAppUtil, so it must be set before the first
        // request.
        builder.a("standby", DeviceUtils.standbyState(MeemoAppUtil.contextValue).toString())
        builder.a("os_info", MeemoAppUtil.urlEncode("${OsInfo.osName()}:${OsInfo.osVersion()}"))

        val request = builder.build()
        return chain.proceed(request)
    }
}
