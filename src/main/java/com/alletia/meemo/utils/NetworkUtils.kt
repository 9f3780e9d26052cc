/*
 * Reads the device's network state through ConnectivityManager: connection, metering, VPN, captive
 * portal and the background-data restriction. getNetworkInfoMap gathers these checks into one map
 * keyed by name, adding entries only on API levels that support them. networkCallback logs each
 * capability change and keeps the latest captive-portal flag in captivePortal. It makes the extra
 * context-based checks only when contextRef still holds a live Context. Most checks catch failures
 * and fall back to false, -1 or an empty map; isDisconnected and isPortalConnected do not.
 */
package com.alletia.meemo.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import java.io.BufferedReader
import java.io.FileReader
import java.lang.ref.WeakReference

object NetworkUtils {

    /**
     * Held weakly so a stored Context can still be garbage collected; its wildcard type means each
     * use needs a cast.
     */
    private var contextRef: WeakReference<*>? = null

    /**
     * Last captive-portal flag seen by onCapabilitiesChanged; false until the first callback.
     */
    private var captivePortal = false

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            Log.d("NetworkUtils", "onAvailable network:$network.")
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            val hasUnmetered = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            //是否不是VPN，就是指是否没有连接VPN
            val notVpn = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            //是否连接网络
            val inetNet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            //是否VPN
            val vpn = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            //表示是否真的接通了网络
            val valid = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            //是否为需要用户认证的强制门户网络
            captivePortal = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
            // Null when nothing was stored or the Context was collected; the extra log line is
            // then skipped.
            val context = contextRef?.get() as Context?
            if (context != null) {
                Log.d("NetworkUtils", "xxxxxx portalConnected:${isPortalConnected(context)} vpn:${isVpnConnected(context)} restrict status:${getBackgroundRestrictStatus(context)}")
            }
            Log.d("NetworkUtils", "onCapabilitiesChanged unmetered:$hasUnmetered interNet:$inetNet notVpn:$notVpn isVpn:${vpn} \nvalid:$valid portal:$captivePortal ")
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            Log.d("NetworkUtils", "onLost $network")
        }
    }

    /**
     * Returns -1 when the active network isn't metered, since Data Saver limits apply only to
     * metered networks. Otherwise it returns the platform status, which needs API 24.
     */
    fun getBackgroundRestrictStatus(context: Context): Int {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (cm.isActiveNetworkMetered) {
            return cm.restrictBackgroundStatus
            /**
            RESTRICT_BACKGROUND_STATUS_DISABLED = 1;--用户可访问后台话数据
            RESTRICT_BACKGROUND_STATUS_ENABLED = 3; --用户不可访问后台话数据这里是在省流量模式打开的响应
            RESTRICT_BACKGROUND_STATUS_WHITELISTED = 2;--用户处于省流量模式的白名单内
             */
        }
        return -1
    }

    /**
     * "connected", "vpn" and "metered" are always present. "portal" is added from API 23, and
     * "getAppRestrictBgStatus" only from API 24 and only while metered. Any exception discards the
     * partial map and returns an empty one.
     */
    fun getNetworkInfoMap(context: Context): Map<String, Any> {
        try {
            val networkInfo = mutableMapOf<String, Any>(
                "connected" to !isDisconnected(context),
                "vpn" to isVpnConnected(context),
                "metered" to isMetered(context)
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                networkInfo["portal"] = isPortalConnected(context)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isMetered(context)) {
                networkInfo["getAppRestrictBgStatus"] = getBackgroundRestrictStatus(context)
            }
            return networkInfo
        } catch (th2: Throwable) {
            th2.printStackTrace()
        }
        return emptyMap()
    }

    /**
     * Any failure, such as a missing system service, is reported as not metered.
     */
    fun isMetered(context: Context): Boolean {
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return connectivityManager.isActiveNetworkMetered
        } catch (th: Throwable) {
            th.printStackTrace()
        }
        return false
    }

    @SuppressLint("MissingPermission")
    fun isDisconnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = connectivityManager.activeNetworkInfo
        return netInfo == null || !netInfo.isConnected
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    fun isPortalConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork
        // Get the network capabilities of the active network
        if (activeNetwork != null) {
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            // Check if the network is connected and is a captive portal
            if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
            ) {
                // The network is a captive portal
                return true
            }
        }
        return false
    }

    /**
     * Below API 23 it scans the kernel routing table for a "tun0" or "ppp0" interface. From API 23
     * it returns true if any network, not just the active one, has VPN transport. Any error gives
     * false.
     */
    fun isVpnConnected(context: Context): Boolean {
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                val reader = BufferedReader(FileReader("/proc/net/route"))
                while (true) {
                    val readLine = reader.readLine() ?: break
                    if (readLine.contains("tun0") || readLine.contains("ppp0")) {
                        reader.close()
                        return true
                    }
                }
                reader.close()
                return false
            }
            // allNetworks is a platform type here, so a null array is treated as no VPN.
            val networks = connectivityManager.allNetworks ?: return false
            for (network in networks) {
                val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return true
                }
            }
        } catch (th: Throwable) {
            th.printStackTrace()
        }
        return false
    }
}
