/*
 * Resolves a domain name through an HTTP DNS service and exposes that as string-returning lookups.
 * The singleton from getInstance only forwards: init sets up logging and HttpDnsManager, and every
 * getHostByName variant goes through getHostByNameImpl. That method short-circuits empty names and
 * literal IPs and otherwise asks HttpDnsManager for a three-element result. A separately
 * constructed instance performs one lookup in resolve, sending requests built from the first
 * server config, optionally over a chosen network. It retries until it gets a non-empty decrypted
 * answer or runs out of retries or time. retryCount is per-instance state, so each lookup needs a
 * fresh instance.
 */
package com.jalnovel.oversea.httpdns;

import android.content.Context;
import android.net.Network;
import android.text.TextUtils;

import com.jalnovel.oversea.httpdns.base.log.AndroidLogNode;
import com.jalnovel.oversea.httpdns.base.log.DnsLog;
import com.jalnovel.oversea.httpdns.base.log.ILogNode;
import com.jalnovel.oversea.httpdns.core.HttpDnsManager;
import com.jalnovel.oversea.httpdns.core.config.ConfigManager;
import com.jalnovel.oversea.httpdns.core.config.HttpUrlBuilder;
import com.jalnovel.oversea.httpdns.core.config.HttpUrlConfigs;
import com.jalnovel.oversea.httpdns.core.config.IRemoteConfigProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Facade of the DNS implementation (the singleton), and the worker that resolves one domain
 * through the HTTP DNS service (通过 HTTP DNS 服务解析域名, one instance per lookup).
 *
 */
public class HttpDnsResolver implements DnsResolver<DnsResponse> {

    /**
     * Lazily created by getInstance with double-checked locking; volatile makes the fully built
     * instance visible to other threads.
     */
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
        // A default Android log node is added only when none is registered yet, so nodes added
        // before init, as HttpDnsService does, are used instead of this default.
        if (getLogNodeListSize() <= 0) {
            addLogNode(new AndroidLogNode());
            DnsLog.d("MSDKDnsResolver.init(4) add AndroidLogNode.");
        }
        DnsLog.d("MSDKDnsResolver.init(4) called.");
        // The timeout is passed through unchanged; HttpDnsService supplies it in milliseconds.
        HttpDnsManager.init(context, null, isCacheEnable, timeout);
        HttpDnsManager.setOpenId(uin);
    }

    public void init(Context context, String uin, String aid, String uuid,
                     boolean isCacheEnable, int timeout) {
        if (getLogNodeListSize() <= 0) {
            addLogNode(new AndroidLogNode());
            DnsLog.d("MSDKDnsResolver.init(6) add AndroidLogNode.");
        }
        DnsLog.d("MSDKDnsResolver.init(6) called.");
        HttpDnsManager.init(context, null, aid, uuid, isCacheEnable, timeout);
        HttpDnsManager.setOpenId(uin);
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
        // Uses an empty uin and dnsIPType -1, with the default configs from HttpUrlBuilder.
        return getHostByName("", domain, netInfo, -1);
    }

    public String getAddrByName(String domain, String netInfo, HttpUrlConfigs configs) {
        return getHostByName("", domain, netInfo, -1, configs);
    }

    public String getHostByName(String uin, String domain, String netInfo, int dnsIPType) {
        DnsLog.d("MSDKDnsResolver.getAddrByName() called. networkTpe = " + netInfo);
        // queryAll and returnErrCode are both false, so the answer has only the IPv4 and IPv6
        // fields.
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
        // returnErrCode is true, so a third field with the error-code string is appended to the
        // result.
        return getHostByNameImpl(uin, domain, netInfo, dnsIPType, false, true, configs);
    }
    
    public String getHostByNameForAll(String uin, String domain, String netInfo, int dnsIPType) {
        DnsLog.d("MSDKDnsResolver.getAddrByNameForAll() called. networkTpe = " + netInfo);
        // queryAll is true and is passed on to HttpDnsManager.getAddrByName.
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
        // The result is true whatever setOpenId does.
        HttpDnsManager.setOpenId(openId);
        return true;
    }

    private String getHostByNameImpl(String uin, String domain, String netInfo, int dnsIPType,
                                     boolean queryAll, boolean returnErrCode, HttpUrlConfigs configs) {
        DnsLog.d("MSDKDnsResolver.getAddrByNameImpl() called. networkTpe = " + netInfo);
        if (!TextUtils.isEmpty(domain)) {
            // Trimming first lets "  example.com " resolve and sends whitespace-only names into
            // the empty case.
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

        String[] addrs = HttpDnsManager.getAddrByName(uin, domain, netInfo, ConfigManager.getTimeout(), queryAll, configs);
        // Anything other than exactly three elements (IPv4, IPv6, error codes) counts as failure,
        // so a partial answer is never returned.
        if (addrs == null || 3 != addrs.length) {
            return returnErrCode ? "0;0;500_-1_500_-1_0_0_0" : "0;0";
        }
        return returnErrCode ? (addrs[0] + ";" + addrs[1] + ";" + addrs[2]) : (addrs[0] + ";" + addrs[1]);
    }

    /**
     * Lookup settings of a per-lookup instance; the singleton leaves context null and
     * retryCountMax 0.
     */
    private final Context context;
    private final int networkType;
    private HttpUrlConfigs configs;
    private final int retryCountMax;
    /**
     * Counts attempts made so far. It starts at 0 and only grows, so a second resolve call on the
     * same instance gets only the attempts left.
     */
    private int retryCount = 0;
    private int timeoutMs;
    private final boolean resolveIpv6;

    /**
     * Used only by getInstance; retryCountMax 0 makes resolve return an empty response at once on
     * the singleton.
     */
    private HttpDnsResolver() {
        this.context = null;
        this.networkType = -1;
        this.retryCountMax = 0;
        this.resolveIpv6 = false;
    }

    public HttpDnsResolver(Context context, int networkType, int retryCount, int timeoutMs, boolean resolveIpv6, HttpUrlConfigs urls) {
        this.context = context;
        this.networkType = networkType;
        this.retryCountMax = retryCount;
        this.timeoutMs = timeoutMs;
        this.resolveIpv6 = resolveIpv6;
        this.configs = urls;

        // A null or empty config list falls back to the defaults, since resolve always reads the
        // first entry.
        if (configs == null || configs.mConfigs.isEmpty()) {
            configs = HttpUrlBuilder.createDefaultConfigs();
        }
    }

    public String getIpVersion() {
        return resolveIpv6 ? "v6" : "v4";
    }

    @Override
    public String toString() {
        return "HttpDnsImpl{" +
                "mResolve4Inet6=" + resolveIpv6 +
                ", mRetryCountMax=" + retryCountMax +
                '}';
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * 解析域名
     */
    @Override
    public DnsResponse resolve(String host) {

        // The empty response is returned for an empty host, for a retry limit of 0 or below, on
        // any exception, and when the loop never gets to parse a reply.
        DnsResponse rsp = DnsResponse.empty();

        if (TextUtils.isEmpty(host)) {
            return rsp;
        }

        if (retryCountMax <= 0) {
            DnsLog.d("HttpDns[%s](domain:%s) skip then return, for retryCount:%d, timeout:%d", getIpVersion(), host, retryCountMax, timeoutMs);
            return rsp;
        }

        DnsLog.d("HttpDns[%s](domain:%s) start, retryCount:%d, timeout:%d", getIpVersion(), host, retryCountMax, timeoutMs);

        BufferedReader reader = null;
        try {
            // Only the first configured server is queried; its id and token are reused below to
            // decrypt the reply.
            DnsServerConfig config = this.configs.mConfigs.get(0);
            String id = config.id;
            String token = config.getToken();

            String requestUrl;
            // The IPv6 flag selects which URL form ConfigManager builds for the host.
            if (resolveIpv6) {
                requestUrl = ConfigManager.getHttpDnsInet6Url(config, host);
            } else {
                requestUrl = ConfigManager.getHttpDnsUrl(config, host);
            }
            DnsLog.d("HttpDns[%s](domain:%s), config:%s, url:%s", getIpVersion(), host, config.toJson(false), requestUrl);

            int innerTimeout;
            String decContent = "";
            long startTime = System.currentTimeMillis();
            // The time left is measured from startTime, so the loop stops once timeoutMs is spent
            // even if retries remain.
            int leftTime = timeoutMs - (int) (System.currentTimeMillis() - startTime);
            // Loops until a reply decrypts to non-empty text, all retryCountMax attempts are used,
            // or the budget runs out. Example with timeoutMs 2000 and retryCountMax 3: if the
            // first attempt takes 1500 ms and yields empty text, the second gets a 500 ms connect
            // and read timeout.
            while (TextUtils.isEmpty(decContent) && retryCount < retryCountMax && leftTime > 0) {
                innerTimeout = leftTime;
                String statusCode = String.valueOf(0), statusMsg = "";
                // Counted before connecting, so attempts that fail to get a connection still use
                // up the retry limit.
                retryCount++;
                URLConnection connection = null;

                // 指定了网络类型时，经由该网络发起请求
                if (networkType > -1 && networkType < 5) {
                    NetworkProvider provider = DnsManagerCache.getResolver(context, networkType);
                    Network network = null;
                    if (provider != null
                            && (network = provider.getNetwork()) != null) {
                        connection = network.openConnection(new URL(requestUrl));
                    }
                }
                else {
                    connection = new URL(requestUrl).openConnection();
                }

                if (connection != null) {
                    // Asks HTTP caches not to store this request or its reply.
                    connection.setRequestProperty("Cache-Control", "no-store");
                    if (connection instanceof HttpsURLConnection) {
                        ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                            public boolean verify(String hostname, SSLSession session) {
                                // A cert value of "pass" accepts any hostname; otherwise the
                                // session is checked against the name in config.cert rather than
                                // the host in the URL.
                                if (config.cert.equals("pass")) {
                                    return true;
                                } else {
                                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(config.cert, session);
                                }
                            }
                        });
                    }
                    connection.setConnectTimeout(innerTimeout);
                    connection.setReadTimeout(innerTimeout);
                    // getInputStream sends the request. A network error or timeout throws and ends
                    // the whole resolve through the catch, not just this attempt.
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                }
                else {
                    // Refreshes the budget before the next attempt so the timeout check includes
                    // the time this attempt used.
                    leftTime = timeoutMs - (int) (System.currentTimeMillis() - startTime);
                    continue; // Ignore failed connection.
                }

                if (retryCount > 0) {
                    Thread.sleep(50);
                }

                // Only the first line of the reply is read; a missing line is treated as empty
                // text.
                String responseStr = reader.readLine();
                if (responseStr == null) {
                    responseStr = "";
                }
                String rawStr = responseStr;
                // A secure config expects "status,payload". Status "0" keeps the payload for
                // decryption; any other status is recorded with its message and the payload is
                // dropped, so decryption gets an empty string.
                if (config.isSecure()) {
                    String [] statusArr = responseStr.split(",");
                    if (statusArr.length < 2) {
                        statusCode = String.valueOf(-1);
                    }
                    if (!statusArr[0].equals("0")) {
                        statusCode = statusArr[0];
                        statusMsg = statusArr[1];
                        rawStr = "";
                    }
                    else {
                        rawStr = statusArr[1];
                    }
                }

                if (config.isSecure()) {
                    // Secure replies are decrypted with both id and token, others with the token
                    // alone; an empty result keeps the loop going.
                    decContent = AesCipherUtils.decryptWithAes(rawStr, id, token);
                }
                else {
                    decContent = AesCipherUtils.decryptText(rawStr, token);
                }

                // Every attempt overwrites rsp, so the response returned is the one from the last
                // attempt made.
                rsp = DnsResponseFactory.create(decContent, ConfigManager.isIsCooperator(id));
                rsp.statusCode = statusCode;
                rsp.statusMessage= statusMsg;
                DnsLog.i("HttpDns[%s][%s](domain:%s), retry:%d/%d, leftTime:%d, rawLen:%d, raw:%s, decContent:%s", getIpVersion(), config.isSecure() ? "oversea" : "internal", host, retryCount, retryCountMax, innerTimeout, rawStr.length(), rawStr, decContent);
                leftTime = timeoutMs - (int) (System.currentTimeMillis() - startTime);
            }
        }
        catch (Exception e) {
            DnsLog.e(e, "HttpDns[%s](domain:%s) exception", getIpVersion(), host);
            // Any exception discards a response parsed on an earlier attempt.
            rsp = DnsResponse.empty();
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Ignore.
                }
            }
        }
        return rsp;
    }
}
