package com.jalnovel.oversea.httpdns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.jalnovel.oversea.httpdns.base.log.DnsLog;
import com.jalnovel.oversea.httpdns.core.config.ConfigManager;

import java.net.InetAddress;

/**
 * 按网络类型解析域名: 向系统申请一个该类型的网络, 可用后在其上解析。
 * 子类决定申请哪种网络, 其余检测默认均视为可用。
 */
abstract class NetworkPolicy implements NetworkProvider {

    private volatile Network network;

    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network available) {
            network = available;
        }

        @Override
        public void onLost(Network lost) {
            if (lost.equals(network)) {
                network = null;
            }
        }
    };

    public abstract boolean registerCallback(Context context, ConnectivityManager.NetworkCallback callback);

    /**
     * Requests a network with the given NetworkCapabilities.TRANSPORT_* type.
     */
    protected boolean registerType(int transportType, Context context, ConnectivityManager.NetworkCallback callback) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(transportType)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            cm.requestNetwork(request, callback);
            return true;
        } catch (Exception e) {
            DnsLog.w(e, "Request network of transport %d failed", transportType);
            return false;
        }
    }

    @Override
    public boolean isAvailable(Context context) {
        return true;
    }

    /**
     * Asks for this policy's network; DnsManagerCache calls it again while none has come.
     */
    @Override
    public int getNetworkType(Context context) {
        if (isAvailable(context)) {
            registerCallback(context, callback);
        }
        return NetworkTypeUtils.getNetworkType(context);
    }

    @Override
    public Network getNetwork() {
        return network;
    }

    @Override
    public String[] resolveIps(String host) {
        Network current = network;
        if (current == null) {
            return EmptyStringArray.EMPTY_IPS;
        }
        try {
            InetAddress[] addresses = current.getAllByName(host);
            return DnsResponseFactory.create(addresses).getIpArray();
        } catch (Exception e) {
            return EmptyStringArray.EMPTY_IPS;
        }
    }

    @Override
    public boolean isStackSupported(int stackType) {
        return true;
    }

    @Override
    public int getStackType(int stackType) {
        return NetworkTypes.normalizeNetType(stackType);
    }

    @Override
    public int getTimeout(int stackType) {
        return ConfigManager.getTimeout();
    }

    public boolean isNetworkUsable(Context context, Network network) {
        return true;
    }

    public boolean isNetworkValid(Context context, Network network) {
        return true;
    }

    public boolean supportsRetry(Context context) {
        return true;
    }

    public boolean isPrefetchAllowed(Context context) {
        return true;
    }

    public boolean isRecoverable(Context context) {
        return true;
    }

    public boolean isTypeSupported(int typeKey) {
        return true;
    }

    public boolean isMobileAllowed(Context context) {
        return true;
    }

    public boolean isVpnAllowed(Context context) {
        return true;
    }

    public boolean isWifiAvailable(Context context) {
        return true;
    }
}
