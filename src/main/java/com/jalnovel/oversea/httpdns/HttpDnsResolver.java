package com.jalnovel.oversea.httpdns;

import android.content.Context;
import android.text.TextUtils;

import com.jalnovel.oversea.httpdns.base.log.AndroidLogNode;
import com.jalnovel.oversea.httpdns.base.log.DnsLog;
import com.jalnovel.oversea.httpdns.base.log.ILogNode;
import com.jalnovel.oversea.httpdns.core.HttpDnsManager;
import com.jalnovel.oversea.httpdns.core.config.HttpUrlBuilder;
import com.jalnovel.oversea.httpdns.core.config.HttpUrlConfigs;
import com.jalnovel.oversea.httpdns.core.config.IRemoteConfigProvider;

/**
 * Facade of the DNS implementation.
 *
 */
public class HttpDnsResolver {

    private static volatile HttpDnsResolver sInstance;

    public static final String TEST_LOG_PREFIX = "[Test]";

    public static HttpDnsResolver getInstance() {
        if (sInstance == null) {
            synchronized (HttpDnsResolver.class) {
                if (sInstance == null) {
                    sInstance = new HttpDnsResolver();
                }
            }
        }
        return sInstance;
    }

    public void addLogNode(ILogNode node) {
        DnsLog.addLogNode(node);
    }

    public int getLogNodeListSize() {
        return DnsLog.getLogNodeListSize();
    }

    public void init(Context context, String uin, boolean isCacheEnable, int timeout) {
        if (getLogNodeListSize() <= 0) {
            addLogNode(new AndroidLogNode());
            DnsLog.d("MSDKDnsResolver.init(4) add AndroidLogNode.");
        }
        DnsLog.d("MSDKDnsResolver.init(4) called.");
        HttpDnsManager.init(context, uin, isCacheEnable, timeout);
    }

    public void init(Context context, String uin, String aid, String uuid,
                     boolean isCacheEnable, int timeout) {
        if (getLogNodeListSize() <= 0) {
            addLogNode(new AndroidLogNode());
            DnsLog.d("MSDKDnsResolver.init(6) add AndroidLogNode.");
        }
        DnsLog.d("MSDKDnsResolver.init(6) called.");
        HttpDnsManager.init(context, uin, aid, uuid, isCacheEnable, timeout);
    }

    public void setRemoteConfigProvider(IRemoteConfigProvider provider) {
        HttpDnsManager.setRemoteConfigProvider(provider);
    }

    /**
     * Get IP by Domain Name
     * @param domain Domain Name
     * @return IPv4 and IPv6 results separated by ";"; If failed, return "0;0"
     */
    public String getAddrByName(String domain) {
        return getAddrByName(domain, "");
    }

    public String getAddrByName(String domain, HttpUrlConfigs configs) {
        return getAddrByName(domain, "", configs);
    }

    /**
     * Get IP by Domain Name
     * @param domain Domain Name
     * @param netInfo The network information
     * @return IPv4 and IPv6 results separated by ";"; If failed, return "0;0"
     */
    public String getAddrByName(String domain, String netInfo) {
        return getHostByName("", domain, netInfo, -1);
    }

    public String getAddrByName(String domain, String netInfo, HttpUrlConfigs configs) {
        return getHostByName("", domain, netInfo, -1, configs);
    }

    public String getHostByName(String uin, String domain, String netInfo, int dnsIPType) {
        DnsLog.d("MSDKDnsResolver.getAddrByName() called. networkTpe = " + netInfo);
        return getHostByNameImpl(uin, domain, netInfo, dnsIPType, false, false,
                HttpUrlBuilder.createDefaultConfigs());
    }

    public String getHostByName(String uin, String domain, String netInfo, int dnsIPType,
                                HttpUrlConfigs configs) {
        DnsLog.d("MSDKDnsResolver.getAddrByName With HttpUrlConfigs called. networkTpe = " + netInfo);
        return getHostByNameImpl(uin, domain, netInfo, dnsIPType, false, false, configs);
    }

    public String getHostByNameRecursive(String uin, String domain, String netInfo, int dnsIPType,
                                HttpUrlConfigs configs) {
        DnsLog.d("MSDKDnsResolver.getAddrByName() called. networkTpe = " + netInfo);
        return getHostByNameImpl(uin, domain, netInfo, dnsIPType, false, false, configs);
    }

    public String getHostByNameRecursiveErrCode(String uin, String domain, String netInfo, int dnsIPType,
                                     HttpUrlConfigs configs) {
        DnsLog.d("MSDKDnsResolver.getAddrByName() called. networkTpe = " + netInfo);
        return getHostByNameImpl(uin, domain, netInfo, dnsIPType, false, true, configs);
    }
    
    public String getHostByNameForAll(String uin, String domain, String netInfo, int dnsIPType) {
        DnsLog.d("MSDKDnsResolver.getAddrByNameForAll() called. networkTpe = " + netInfo);
        return getHostByNameImpl(uin, domain, netInfo, dnsIPType, true, false,
                HttpUrlBuilder.createDefaultConfigs());
    }

    public String getHostByNameForAll(String uin, String domain, String netInfo, int dnsIPType,
                                HttpUrlConfigs configs) {
        DnsLog.d("MSDKDnsResolver.getAddrByNameForAll() called. networkTpe = " + netInfo);
        return getHostByNameImpl(uin, domain, netInfo, dnsIPType, true, false, configs);
    }

    public String getHostByNameForAllRecursive(String uin, String domain, String netInfo, int dnsIPType,
                                     HttpUrlConfigs configs) {
        DnsLog.d("MSDKDnsResolver.getAddrByNameForAll() called. networkTpe = " + netInfo);
        return getHostByNameImpl(uin, domain, netInfo, dnsIPType, true, false, configs);
    }

    public String getHostByNameForAllRecursiveErrCode(String uin, String domain, String netInfo, int dnsIPType,
                                            HttpUrlConfigs configs) {
        DnsLog.d("MSDKDnsResolver.getAddrByNameForAll() called. networkTpe = " + netInfo);
        return getHostByNameImpl(uin, domain, netInfo, dnsIPType, true, true, configs);
    }

    /**
     * Set OpenId of the user
     * @param openId The user unique Open Id
     * @return Always return true
     */
    public boolean WGSetDnsOpenId(String openId) {
        DnsLog.d("MSDKDnsResolver.WGSetDnsOpenId() called.");
        HttpDnsManager.setOpenId(openId);
        return true;
    }

    private String getHostByNameImpl(String uin, String domain, String netInfo, int dnsIPType,
                                     boolean queryAll, boolean returnErrCode, HttpUrlConfigs configs) {
        DnsLog.d("MSDKDnsResolver.getAddrByNameImpl() called. networkTpe = " + netInfo);
        if (!TextUtils.isEmpty(domain)) {
            domain = domain.trim();
        }

        if (TextUtils.isEmpty(domain)) {
            DnsLog.d("domain is empty, just return 0;0");
            return returnErrCode ? "0;0;500_302_500_302_0_0_0" : "0;0";
        }

        // 如果是ip，则直接返回
        if (CodecUtils.isIpv4(domain)) {
            DnsLog.d("domain %s is an v4 ip, just return it", domain);
            return returnErrCode ? (domain + ";0;" + "500_303_500_-1_0_0_0") : (domain + ";0");
        }

        if (CodecUtils.isIpv6(domain)) {
            DnsLog.d("domain %s is an v6 ip, just return it", domain);
            return returnErrCode ? ("0;" + domain + ";" + "500_-1_500_304_0_0_0") : ("0;" + domain);
        }

        String[] addrs = HttpDnsManager.getAddrByName(uin, domain, netInfo, dnsIPType, queryAll, configs);
        if (addrs == null || 3 != addrs.length) {
            return returnErrCode ? "500_-1_500_-1_0_0_0" : "0;0";
        }
        return returnErrCode ? (addrs[0] + ";" + addrs[1] + ";" + addrs[2]) : (addrs[0] + ";" + addrs[1]);
    }

}
