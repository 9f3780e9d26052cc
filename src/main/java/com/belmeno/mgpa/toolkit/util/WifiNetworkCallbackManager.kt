package com.belmeno.mgpa.toolkit.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * WiFi NetworkCallback manager
 * Used to monitor WiFi network status changes and notify registered observers
 * Global singleton
 */
object WifiNetworkCallbackManager {

    private const val TAG = "WifiNetworkCbMgr"

    /**
     * WiFi status change callback interface
     * Supports distinguishing WiFi available and lost
     */
    interface WifiObserver {
        /**
         * WiFi network available callback
         * @param network WiFi Network object
         */
        fun onWifiAvailable(network: Network)

        /**
         * WiFi network lost callback
         * @param network WiFi Network object that was lost
         */
        fun onWifiLost(network: Network)
    }

    // Observer list, thread-safe
    private val observers = CopyOnWriteArrayList<WifiObserver>()

    // Registration state flag
    private val isRegistered = AtomicBoolean(false)

    // Global NetworkCallback instance
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Each observer is isolated in its own try/catch, so one throwing observer cannot stop the
        // rest from being notified.
        override fun onAvailable(network: Network) {
            LogUtil.debug("$TAG onAvailable: $network, observers count: ${observers.size}")
            observers.forEach { observer ->
                try {
                    observer.onWifiAvailable(network)
                } catch (t: Throwable) {
                    LogUtil.error("$TAG observer onWifiAvailable error: ${t.message}")
                }
            }
        }

        override fun onLost(network: Network) {
            LogUtil.debug("$TAG onLost: $network, observers count: ${observers.size}")
            observers.forEach { observer ->
                try {
                    observer.onWifiLost(network)
                } catch (t: Throwable) {
                    LogUtil.error("$TAG observer onWifiLost error: ${t.message}")
                }
            }
        }
    }

    /**
     * Add WiFi status change observer
     * Also triggers auto-registration (if not yet registered and context is provided)
     * and notifies the observer right away if WiFi is already the active network
     *
     * @param observer observer
     * @param context  Context (for auto-registration)
     */
    @JvmStatic
    fun addObserver(observer: WifiObserver, context: Context? = null) {
        // Duplicate adds are ignored, so an observer is called at most once per event.
        if (!observers.contains(observer)) {
            observers.add(observer)
            LogUtil.debug("$TAG addObserver, total: ${observers.size}")
        }

        // Register on first use when a context is provided
        if (!isRegistered.get() && context != null) {
            register(context)
        }

        // Runs on every add with a context, even a duplicate add, so the same observer can get
        // onWifiAvailable again for the current network.
        if (context != null) {
            notifyCurrentWifiState(observer, context)
        }
    }

    /**
     * Remove WiFi status change observer
     *
     * @param observer observer
     */
    @JvmStatic
    fun removeObserver(observer: WifiObserver) {
        observers.remove(observer)
        LogUtil.debug("$TAG removeObserver, total: ${observers.size}")
    }

    /**
     * Get current observer count
     */
    @JvmStatic
    fun getObserverCount(): Int = observers.size

    /**
     * Get current registration state
     */
    @JvmStatic
    fun isRegistered(): Boolean = isRegistered.get()

    /**
     * Register NetworkCallback
     *
     * @param context Context
     */
    @JvmStatic
    fun register(context: Context) {
        // compareAndSet makes sure only one concurrent caller performs the registration; the
        // others return immediately.
        if (!isRegistered.compareAndSet(false, true)) {
            LogUtil.debug("$TAG already registered, skip")
            return
        }

        try {
            val networkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()

            // The application context is used so that the global callback does not hold a
            // reference to a short-lived context. If the service is null, nothing is registered
            // but the flag stays true.
            val connectivityManager = context.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            connectivityManager?.registerNetworkCallback(networkRequest, networkCallback)
            LogUtil.debug("$TAG registered global WiFi NetworkCallback")
        } catch (t: Throwable) {
            // The flag is rolled back so that a later call can try registering again.
            isRegistered.set(false)
            LogUtil.error("$TAG register failed: ${t.message}")
        }
    }

    /**
     * Notify current WiFi state after adding observer
     * If the active network is WiFi, immediately notify the observer
     * Avoids missing an already-connected WiFi network
     *
     * @param observer observer
     * @param context  Context
     */
    private fun notifyCurrentWifiState(observer: WifiObserver, context: Context) {
        // activeNetwork needs API 23 (M); on older versions new observers only hear about later
        // changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        try {
            val connectivityManager =
                context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return
            val activeNetwork = connectivityManager.activeNetwork ?: return
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                LogUtil.debug("$TAG WiFi already connected, notify new observer immediately")
                // This call is not routed through the per-observer guard in the callback; an
                // exception from it is caught and logged by the surrounding catch.
                observer.onWifiAvailable(activeNetwork)
            }
        } catch (t: Throwable) {
            LogUtil.error("$TAG notifyCurrentWifiState error: ${t.message}")
        }
    }

    /**
     * Unregister NetworkCallback
     *
     * @param context Context
     */
    @JvmStatic
    fun unregister(context: Context) {
        // The flag is cleared before unregistering and is not restored on failure, so a later
        // register will try again.
        if (!isRegistered.compareAndSet(true, false)) {
            return
        }

        try {
            val connectivityManager = context.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            connectivityManager?.unregisterNetworkCallback(networkCallback)
            LogUtil.debug("$TAG unregistered global WiFi NetworkCallback")
        } catch (t: Throwable) {
            LogUtil.error("$TAG unregister failed: ${t.message}")
        }
    }
}
