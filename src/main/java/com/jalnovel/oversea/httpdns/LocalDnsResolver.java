/*
 * Resolves a host through the device. For network types 0 to 4 it asks the NetworkProvider that
 * DnsManagerCache holds for that type. For any other type it uses InetAddress.getAllByName and
 * converts the result with DnsResponseFactory. An empty host or any exception gives the empty
 * DnsResult, and the retry count of 0 asks callers not to retry.
 */
package com.jalnovel.oversea.httpdns;

import android.content.Context;
import android.text.TextUtils;

import com.jalnovel.oversea.httpdns.base.log.DnsLog;

import java.net.InetAddress;

/**
 * 调用系统接口来解析域名。
 */
public class LocalDnsResolver implements DnsResolver<DnsResult> {

    private final Context context;
    private final int networkType;

    public LocalDnsResolver(Context context, int networkType) {
        this.context = context;
        this.networkType = networkType;
    }

    @Override
    public int getRetryCount() {
        return 0;
    }

    @Override
    public DnsResult resolve(String host) {
        if (TextUtils.isEmpty(host)) {
            return DnsResult.getEmpty();
        }

        DnsLog.d("LocalDns(domain:%s) start.", host);
        DnsResult result;
        try {
            // For types in this range, a null context or a missing provider leaves the empty
            // result; the InetAddress path is not tried as a fallback.
            if (networkType > -1 && networkType < 5) {
                result = DnsResult.getEmpty();
                if (context != null) {
                    NetworkProvider providerTcp = DnsManagerCache.getResolver(context, networkType);
                    if (providerTcp != null) {
                        String[] ips = providerTcp.resolveIps(host);
                        result = new DnsResult(ips);
                    }
                }
            }
            else {
                InetAddress[] ias = InetAddress.getAllByName(host);
                result = DnsResponseFactory.create(ias);
            }
        }
        catch (Exception e) {
            result = DnsResult.getEmpty();
        }
        return result;
    }

    @Override
    public String toString() {
        return "LocalDnsImpl{}";
    }
}
