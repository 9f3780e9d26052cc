/*
 * Looks up the device's gateway, Wi‑Fi and interface addresses and classifies the active
 * connection. The four public static strings act as a process-wide cache: each getter queries only
 * while its field is empty, so a value once found is reused until something overwrites the field,
 * and initCache refreshes the Wi‑Fi and gateway entries directly. Wi‑Fi and gateway addresses come
 * from WifiManager as packed ints decoded by intToIpString, while the cellular getter scans
 * network interfaces. Connection checks ask ConnectivityManager on every call and cache nothing.
 */
package com.belmeno.mgpa.gradish;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.belmeno.mgpa.toolkit.util.AppUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public abstract class NetworkAddressUtil {

    public enum IpType {
        CELLULAR_IPV4(0),
        CELLULAR_IPV6(1),
        WIFI_IPV4(2),
        WIFI_IPV6(3);
        int code;
        IpType(int code) {
            this.code = code;
        }
    }

    /**
     * An empty string means not yet resolved, so a query that yields "" is simply retried on the
     * next getter call.
     */
    public static String gatewayIp = "";
    public static String wifiIp = "";
    public static String cellularIpv4 = "";
    public static String cellularIpv6 = "";

    public static String getGatewayIp() {
        if (TextUtils.isEmpty(gatewayIp)) {
            gatewayIp = queryGatewayIp(AppUtil.getAppContext());
        }
        return gatewayIp;
    }

    public static String getWifiIp() {
        if (TextUtils.isEmpty(wifiIp)) {
            wifiIp = queryWifiIp(AppUtil.getAppContext());
        }
        return wifiIp;
    }

    private static String queryGatewayIp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        return intToIpString(dhcpInfo.gateway);
    }

    /**
     * Any exception here yields "", which leaves the cache empty so the next getWifiIp call
     * queries again.
     */
    private static String queryWifiIp(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            return intToIpString(info.getIpAddress());
        } catch(Exception e) {
            return "";
        }
    }

    /**
     * On API 23 and later Wi‑Fi counts only when the active network is validated and uses the
     * Wi‑Fi transport, so an active cellular network gives false. Older releases only ask whether
     * the Wi‑Fi NetworkInfo is connected.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= 23) {
            Network network = connMgr.getActiveNetwork();
            NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(network);
            if (capabilities != null) {
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
            }
            return false;
        } else {
            NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return wifi.isConnected();
        }
    }

    private static String intToIpString(int i) {
        String ipAddress = (i & 0xFF) + "." + ((i>>8 ) & 0xFF) + "." + ((i>>16 ) & 0xFF) + "." + (i >>24 & 0xFF);
        return ipAddress;
    }

    /**
     * IPv4 and IPv6 results live in separate fields, so asking for one never fills the other.
     */
    public static String getCellularIp(boolean isIpV6) {
        if (isIpV6) {
            if (TextUtils.isEmpty(cellularIpv6)) {
                cellularIpv6 = queryCellularIp(isIpV6);
            }
            return cellularIpv6;
        }

        if(TextUtils.isEmpty(cellularIpv4)) {
            cellularIpv4 = queryCellularIp(isIpV6);
        }
        return cellularIpv4;
    }

    /**
     * Returns "1" for Wi‑Fi, "3" for Ethernet, "2" for mobile and "0" otherwise. Checks run in
     * that order, so with Wi‑Fi and mobile both up the result is "1", and CONNECTING counts the
     * same as CONNECTED.
     */
    public static String getNetworkType(Context context) {
        if (context == null)
            return "0";

        try {

            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null)
                return "0";

            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isAvailable()) {
                return "0";
            }

            //WIFI判断
            NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null) {
                NetworkInfo.State state = info.getState();
                if (state != null) {
                    if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                        return "1";
                    }
                }
            }

            //Ethernet判断
            NetworkInfo ethInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            if (ethInfo != null) {
                NetworkInfo.State state = ethInfo.getState();
                if (state != null) {
                    if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                        return "3";
                    }
                }
            }

            //运营商判断
            NetworkInfo phoneInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (phoneInfo != null) {
                NetworkInfo.State state = phoneInfo.getState();
                if (state != null) {
                    if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                        return "2";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when an active network exists but none of the three types is up, or after an
        // exception.
        return "0";
    }

    /**
     * Both Wi‑Fi kinds return the same getWifiIp string, which comes from an IPv4 int. A null type
     * takes the empty-string branch.
     */
    public static String getIpByType(IpType type) {
        String ip;
        if (type == IpType.WIFI_IPV4 || type == IpType.WIFI_IPV6) {
            ip = NetworkAddressUtil.getWifiIp();
        } else if (type == IpType.CELLULAR_IPV4) {
            ip = NetworkAddressUtil.getCellularIp(false);
        } else if (type == IpType.CELLULAR_IPV6) {
            ip = NetworkAddressUtil.getCellularIp(true);
        } else {
            ip = "";
        }
        return ip;
    }

    /**
     * Uses the given context rather than the app context and leaves the cellular caches untouched.
     */
    public static void initCache(Context context) {
        wifiIp = queryWifiIp(context);
        gatewayIp = queryGatewayIp(context);
    }

    /**
     * Returns the first non-loopback address of the requested family in interface enumeration
     * order. Every interface is scanned, not only a mobile one, so an IPv6 result may be
     * link-local. Returns "" when nothing matches or enumeration fails.
     */
    private static String queryCellularIp(boolean isIpV6) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (isIpV6) {
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet6Address) {
                            return inetAddress.getHostAddress();
                        }
                    } else {
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            return "";
        }

        return "";
    }
}
