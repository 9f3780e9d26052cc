package com.jalnovel.oversea.httpdns;

import android.content.Context;
import android.net.Network;
import android.text.TextUtils;

import com.jalnovel.oversea.httpdns.base.log.DnsLog;
import com.jalnovel.oversea.httpdns.core.config.ConfigManager;
import com.jalnovel.oversea.httpdns.core.config.HttpUrlBuilder;
import com.jalnovel.oversea.httpdns.core.config.HttpUrlConfigs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * 通过 HTTP DNS 服务解析域名。
 */
public class HttpDnsResolver implements DnsResolver<DnsResponse> {

    private final Context context;
    private final int networkType;
    private HttpUrlConfigs configs;
    private final int retryCountMax;
    private int retryCount = 0;
    private int timeoutMs;
    private final boolean resolveIpv6;

    public HttpDnsResolver(Context context, int networkType, int retryCount, int timeoutMs, boolean resolveIpv6, HttpUrlConfigs urls) {
        this.context = context;
        this.networkType = networkType;
        this.retryCountMax = retryCount;
        this.timeoutMs = timeoutMs;
        this.resolveIpv6 = resolveIpv6;
        this.configs = urls;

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
            DnsServerConfig config = this.configs.mConfigs.get(0);
            String id = config.id;
            String token = config.getToken();

            String requestUrl;
            if (resolveIpv6) {
                requestUrl = ConfigManager.getHttpDnsInet6Url(config, host);
            } else {
                requestUrl = ConfigManager.getHttpDnsUrl(config, host);
            }
            DnsLog.d("HttpDns[%s](domain:%s), config:%s, url:%s", getIpVersion(), host, config.toJson(false), requestUrl);

            int innerTimeout;
            String decContent = "";
            long startTime = System.currentTimeMillis();
            int leftTime = timeoutMs - (int) (System.currentTimeMillis() - startTime);
            while (TextUtils.isEmpty(decContent) && retryCount < retryCountMax && leftTime > 0) {
                innerTimeout = leftTime;
                String statusCode = String.valueOf(0), statusMsg = "";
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
                    connection.setRequestProperty("Cache-Control", "no-store");
                    if (config.isSecure()) {
                        ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                            public boolean verify(String hostname, SSLSession session) {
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
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                }
                else {
                    leftTime = timeoutMs - (int) (System.currentTimeMillis() - startTime);
                    continue; // Ignore failed connection.
                }

                if (retryCount > 0) {
                    Thread.sleep(50);
                }

                String responseStr = reader.readLine();
                if (responseStr == null) {
                    responseStr = "";
                }
                String rawStr = responseStr;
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
                    decContent = AesCipherUtils.decryptWithAes(rawStr, id, token);
                }
                else {
                    decContent = AesCipherUtils.decryptText(rawStr, token);
                }

                rsp = DnsResponseFactory.create(decContent, ConfigManager.isIsCooperator(id));
                rsp.statusCode = statusCode;
                rsp.statusMessage= statusMsg;
                DnsLog.i("HttpDns[%s][%s](domain:%s), retry:%d/%d, leftTime:%d, rawLen:%d, raw:%s, decContent:%s", getIpVersion(), config.isSecure() ? "oversea" : "internal", host, retryCount, retryCountMax, innerTimeout, rawStr.length(), rawStr, decContent);
                leftTime = timeoutMs - (int) (System.currentTimeMillis() - startTime);
            }
        }
        catch (Exception e) {
            DnsLog.e(e, "HttpDns[%s](domain:%s) exception", getIpVersion(), host);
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
