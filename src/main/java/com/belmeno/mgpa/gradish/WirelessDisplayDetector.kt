/*
 * Tracks whether a wireless presentation display appears to be active and how many Wi-Fi networks
 * are connected. initialize takes a first reading of both, registers routeCallback for live-video
 * routes, and adds a foreground listener. The callback sets or clears the shared
 * isWirelessDisplaying flag as routes come and go. The listener recomputes both values whenever
 * the app returns to the foreground. Display activity is judged from presentation-flagged route
 * displays or from a system property holding a uid that differs from this process's uid.
 */
package com.belmeno.mgpa.gradish

import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaRouter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Process
import android.view.Display
import com.belmeno.mgpa.function.BiLinkHelper
import com.belmeno.mgpa.toolkit.util.AppUtil
import com.belmeno.mgpa.toolkit.util.DeviceUtil
import com.belmeno.mgpa.toolkit.util.ForegroundCallbacks
import com.belmeno.mgpa.toolkit.util.LogUtil
import java.util.Locale

object WirelessDisplayDetector {
    /**
     * Stays null until initialize runs; hasWirelessRoute returns false while it is null.
     */
    private var mediaRouter: MediaRouter? = null
    /**
     * Set by route additions and vendor checks, and cleared by route removals or a vendor check
     * that comes back false.
     */
    private var isWirelessDisplaying = false
    private var lastBackgroundTime: Long = 0
    /**
     * Stays -1 until a computation runs; the special-cased manufacturer branch of
     * computeDualWifiState also writes it directly.
     */
    private var dualWifiState = -1
    private var processUid = ""
    private var foreground = true

    // 媒体投屏路由信息
    private val routeCallback: MediaRouter.Callback = object : MediaRouter.Callback() {
        override fun onRouteAdded(router: MediaRouter,info: MediaRouter.RouteInfo) {
            LogUtil.debug("[MediaRouter] onRouteAdded: $info")
            isWirelessDisplaying = true
        }

        override fun onRouteChanged(router: MediaRouter,info: MediaRouter.RouteInfo) {
            LogUtil.debug("[MediaRouter] onRouteChanged: $info")
        }

        override fun onRouteGrouped(router: MediaRouter,info: MediaRouter.RouteInfo,group: MediaRouter.RouteGroup,index: Int) {
            LogUtil.debug("[MediaRouter] onRouteGrouped: $info")
        }

        override fun onRouteRemoved(router: MediaRouter,info: MediaRouter.RouteInfo) {
            LogUtil.debug("[MediaRouter] onRouteRemoved: $info")
            isWirelessDisplaying = false
        }

        override fun onRouteSelected(router: MediaRouter,type: Int,info: MediaRouter.RouteInfo) {
            LogUtil.debug("[MediaRouter] onRouteSelected: $type")
        }

        override fun onRouteUngrouped(router: MediaRouter,info: MediaRouter.RouteInfo,group: MediaRouter.RouteGroup) {
            LogUtil.debug("[MediaRouter] onRouteUngrouped: $info")
        }

        override fun onRouteUnselected(router: MediaRouter,type: Int,info: MediaRouter.RouteInfo) {
            LogUtil.debug("[MediaRouter] onRouteUnselected: $type")
        }

        override fun onRouteVolumeChanged(router: MediaRouter,info: MediaRouter.RouteInfo) {
            LogUtil.debug("[MediaRouter] onRouteVolumeChanged: $info")
        }
    }

    //================================   网络相关   ================================
    private val VIVO_P2P_UID_PROPERTY = "net.wifi.vivop2p.uid"
    /**
     * checkWirelessByVendor picks one of these by manufacturer, but isWirelessDisplayingByVendor
     * replaces it whenever BiLinkHelper reports a non-empty property name.
     */
    private val OPLUS_P2P_UID_PROPERTY = "net.wifi.oplusp2p.uid"
    private val WIFI_P2P_UID_PROPERTY = "net.wifi.wifip2p.uid"

    /**
     * WifiManager.getStaConcurrencyForMultiInternetMode exists from API 33, so older devices get 0
     * without a WifiManager call.
     */
    private fun getStaConcurrency(): Int {
        if (Build.VERSION.SDK_INT < 33) {
            return 0
        }
        val wifiManager =
            AppUtil.getAppContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.staConcurrencyForMultiInternetMode
    }

    /**
     * True on the first route whose presentation display carries Display.FLAG_PRESENTATION; routes
     * without such a display are skipped.
     */
    private fun hasWirelessRoute(): Boolean {
        if (mediaRouter != null) {
            val routeCount = mediaRouter!!.routeCount
            for (i in 0 until routeCount) {
                val routeInfo = mediaRouter!!.getRouteAt(i)
                if (routeInfo.presentationDisplay != null) {
                    val isPresentation = (routeInfo.presentationDisplay!!.flags and Display.FLAG_PRESENTATION) != 0
                    if (isPresentation) {
                        LogUtil.debug("[MediaRouter] displayInfo: ${routeInfo.presentationDisplay}")
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Checks displays directly instead of routes, so it works even when no MediaRouter was
     * obtained.
     */
    private fun hasWirelessDisplay(): Boolean {
        val context = AppUtil.getAppContext() ?: return false
        val mDisplayManager =
            context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager?
        if (mDisplayManager == null) {
            return false
        }
        val displays = mDisplayManager.displays
        for (i in displays.indices) {
            val display = displays[i]
            val id = display.displayId
            // The built-in screen is skipped, so only secondary displays can count.
            if (id == Display.DEFAULT_DISPLAY) {
                continue
            }

            val flags = display.flags
            val isPresentation = (flags and Display.FLAG_PRESENTATION) != 0
            if (isPresentation) {
                LogUtil.debug("[MediaRouter] displayInfo: $display")
                return true
            }
        }
        return false
    }

    /**
     * Stores the fresh value in dualWifiState as well as returning it.
     */
    fun refreshDualWifiState(): Int {
        dualWifiState = computeDualWifiState()
        return dualWifiState
    }

    fun initialize() {
        val context: Context = AppUtil.getAppContext()
        processUid = Process.myUid().toString() + ""

        // 通过厂商属性判断是否操作状态
        isWirelessDisplaying = checkWirelessByVendor()
        dualWifiState = computeDualWifiState()

        mediaRouter =
            context.getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter?
        mediaRouter?.addCallback(
            MediaRouter.ROUTE_TYPE_LIVE_VIDEO,
            routeCallback
        )
        registerForegroundListener(context)
        // These log lines call isWirelessDisplaying and refreshDualWifiState, so logging also
        // updates the cached state.
        LogUtil.warn("[MediaRouter] init: count: ${mediaRouter?.routeCount} , isWirelessDisplaying: ${isWirelessDisplaying()}, isWirelessDisplaying2: ${hasWirelessDisplay()}" )
        LogUtil.warn("[MediaRouter] init: getDualWifiState: ${refreshDualWifiState()} , getDualWifiEnabledStateNormal: ${getStaConcurrency()}")
    }

    /**
     * True is sticky: once set, it is returned without rechecking until a route removal or another
     * vendor check clears the flag. False always triggers a new vendor check whose result is
     * cached.
     */
    fun isWirelessDisplaying(): Boolean {
        if(isWirelessDisplaying){
            return true
        }
        // 通过厂商属性判断是否操作状态
        isWirelessDisplaying = checkWirelessByVendor()
        return isWirelessDisplaying
    }

    /**
     * Lowercasing with Locale.ROOT keeps the manufacturer match independent of the device
     * language. Every branch tries hasWirelessRoute first; only the property name differs. Any
     * exception gives false.
     */
    fun checkWirelessByVendor(): Boolean {
        try {
            val manufacture = DeviceUtil.getProductManufacture().lowercase(Locale.ROOT)
            return when (manufacture) {
                "vivo" -> hasWirelessRoute() || isWirelessDisplayingByVendor(VIVO_P2P_UID_PROPERTY)
                "oneplus", "realme",  "oppo" -> hasWirelessRoute() || isWirelessDisplayingByVendor(OPLUS_P2P_UID_PROPERTY)
                else -> hasWirelessRoute() || isWirelessDisplayingByVendor(WIFI_P2P_UID_PROPERTY)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    fun registerForegroundListener(context: Context) {
        ForegroundCallbacks.get(context).addListener(object : ForegroundCallbacks.Listener {
            // Both values are recomputed on each return to the foreground, since routes and
            // networks may have changed meanwhile.
            override fun onBecameForeground() {
                foreground = true
                // 通过厂商属性判断是否操作状态
                isWirelessDisplaying = checkWirelessByVendor()
                dualWifiState = computeDualWifiState()
                LogUtil.warn("[MediaRouter] fg: ${mediaRouter?.routeCount} , isWirelessDisplaying: ${isWirelessDisplaying()}, isWirelessDisplaying2: ${hasWirelessDisplay()}" )
                LogUtil.warn("[MediaRouter] fg: getDualWifiState: ${refreshDualWifiState()} , getDualWifiEnabledStateNormal: ${getStaConcurrency()}")
            }

            override fun onBecameBackground() {
                // Recorded together with the foreground flag when the app moves to the background.
                lastBackgroundTime = System.currentTimeMillis()
                foreground = false
            }
        })
    }

    /**
     * 获取双WiFi状态
     *
     * vivo 设备根据 WiFi 网络数量与双WiFi开关状态得出状态值（0 表示未连接 WiFi，-1 表示未知），
     * 其他设备返回已连接的 WiFi 网络数量；出现异常时返回 -1
     */
    private fun computeDualWifiState(): Int {
        // On the special-cased manufacturer, the network count and the reflected enabled state map
        // as follows: 1 network with state 0 gives 1, 2 networks with state 1 gives 2, 1 network
        // with state 1 gives 3, and state 2 or 3 gives 4. An unlisted state gives -1.
        try {
            val manufacture = DeviceUtil.getProductManufacture().lowercase(Locale.ROOT)
            val context: Context = AppUtil.getAppContext()
            if (manufacture == "vivo") {
                val wifiNumber = countNetworksByTransport(1)
                LogUtil.debug("[MediaRouter] vivo wifiNumber: $wifiNumber")
                // Returns 0 without writing the field; refreshDualWifiState still stores it.
                if (wifiNumber == 0) {
                    return 0
                }
                val state = getDualWifiEnabledState(context)
                when (state) {
                    0 -> if (wifiNumber == 1) {
                        dualWifiState = 1
                    }

                    1 -> {
                        if (wifiNumber == 2) {
                            dualWifiState = 2
                        }
                        if (wifiNumber == 1) {
                            dualWifiState = 3
                        }
                    }

                    2, 3 -> dualWifiState = 4
                    else -> dualWifiState = -1
                }

                // Combinations not matched above (for example state 0 with 2 networks) leave the
                // field unchanged, so its earlier value is returned.
                return dualWifiState
            } else {
                // Other devices count only plain TRANSPORT_WIFI networks.
                val wifiNumber = countNetworksByTransport(0)
                LogUtil.debug("[MediaRouter] normal wifiNumber: $wifiNumber")
                return wifiNumber
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reflection failures thrown from countNetworksByTransport in mode 1 also end up here as
        // -1.
        return -1
    }

    //================================   通用   ================================

    //判等逻辑
    private fun isWirelessDisplayingByVendor(uidProperty: String): Boolean {
        // A non-empty name from BiLinkHelper takes precedence over the manufacturer's property.
        var uidProperty = uidProperty
        val wifip2pUsingProp = BiLinkHelper.getWifip2pUsingProp()
        if (wifip2pUsingProp.isNotEmpty()) {
            uidProperty = wifip2pUsingProp
        }
        val processUid = Process.myUid().toString() + ""
        val wifiUid: String = SystemPropertyReader.getWithDefault(uidProperty, "")
        LogUtil.debug(
            "[MediaRouter] isWirelessDisplayingByVendor: " + wifiUid +" , " + processUid +" , " + uidProperty + ", "+ wifip2pUsingProp
        )
        // Example: with this process uid 10123, a property value of 1000 gives true, while 10123
        // or an empty value gives false.
        return processUid.isNotEmpty() && wifiUid.isNotEmpty() && processUid != wifiUid
    }

    //vivo多wifi是否开启判等逻辑
    private fun getDualWifiEnabledState(context: Context): Int {
        try {
            val wifiManager =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val method = wifiManager.javaClass.getMethod("getDualWifiEnabledState")
            val state = method.invoke(wifiManager)
            return state as Int
        } catch (ignored: Exception) {
            return 0
        }
    }


    // 统计设备当前连接的 WiFi 网络数量，mode 为 1 时同时统计 TRANSPORT_EXTWIFI 类型的网络
    fun countNetworksByTransport(mode: Int): Int {
        // Without an app context the count is 0.
        val context = AppUtil.getAppContext() ?: return 0
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var count = 0
        val networks = connectivityManager.allNetworks
        for (network in networks) {
            // 获取特定网络的 NetworkCapabilities
            val capabilities = connectivityManager.getNetworkCapabilities(
                network
            )
            // In mode 1, a network whose capabilities are null is skipped. A non-Wi-Fi network is
            // tested for TRANSPORT_EXTWIFI by reflection, and any reflection failure propagates to
            // the caller rather than being caught here.
            if (mode == 1) {
                if (capabilities == null) {
                    continue
                }
                if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    val m = capabilities.javaClass
                        .getMethod("hasTransport", Int::class.javaPrimitiveType)
                    // TRANSPORT_EXTWIFI is read as a static field, hence getInt(null).
                    val fTransportExtWifi =
                        capabilities.javaClass.getDeclaredField("TRANSPORT_EXTWIFI")
                    val result = m.invoke(
                        capabilities,
                        fTransportExtWifi.getInt(null)
                    )
                    if (!(result as Boolean)) {
                        continue
                    }
                }
            } else {
                // Every other mode counts a network only if its capabilities exist and include
                // TRANSPORT_WIFI.
                if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    continue
                }
            }
            count++
        }
        return count
    }

}
