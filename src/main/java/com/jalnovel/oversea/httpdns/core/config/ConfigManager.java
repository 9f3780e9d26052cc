/*
 * Static facade over config values. Local values (app id, dns id, open id, timeout, file path)
 * live in ConfigStore. Setters ignore empty input and trim the stored string. Remote values are
 * read through RemoteConfigHolder at each call, with the lookup time logged. URL building is
 * delegated to HttpUrlBuilder after an empty-domain check.
 */
package com.jalnovel.oversea.httpdns.core.config;

import android.os.SystemClock;
import android.text.TextUtils;

import com.jalnovel.oversea.httpdns.base.log.DnsLog;
import com.jalnovel.oversea.httpdns.DnsServerConfig;

public final class ConfigManager {

  public static final String DNS_CHANNEL_KEY = "useHttpDns";
  public static final String DNS_HTTP_INET_RETRY_KEY = "hdns_retry_ctl";
  public static final String DNS_HTTP_INET6_RETRY_KEY = "hdns_4a_retry_ctl";

  public static String getAppId() {
    return ConfigStore.appId;
  }

  /**
   * Read on each call, not cached, so a provider change takes effect on the next resolve.
   */
  public static int getDnsChannel() {
    long startMs = SystemClock.elapsedRealtime();
    int dnsChannel = RemoteConfigHolder.getDnsChannel();
    DnsLog.d("GetKey::: useHttpDns: %d, cost %d ms",
        dnsChannel, SystemClock.elapsedRealtime() - startMs);
    return dnsChannel;
  }

  public static String getDnsHdk() {
    long startMs = SystemClock.elapsedRealtime();
    String hdk = RemoteConfigHolder.getHdk();
    DnsLog.d("GetKey::: hdk: %s, cost %d ms",
        hdk, SystemClock.elapsedRealtime() - startMs);
    return hdk;
  }

  public static String getDnsId() {
    return ConfigStore.dnsId;
  }

  public static String getDnsKey() {
    return ConfigStore.getDnsKey();
  }

  public static String getHttpDnsInet6Url(DnsServerConfig dnsServerConfig, String originalDomain) {
    // An empty domain yields an empty URL, which callers can use as a "no request" signal.
    if (TextUtils.isEmpty(originalDomain)) {
      return "";
    }
    return HttpUrlBuilder.buildHttpDnsInet6Url(dnsServerConfig, originalDomain);
  }

  public static String getHttpDnsUrl(DnsServerConfig dnsServerConfig, String originalDomain) {
    if (TextUtils.isEmpty(originalDomain)) {
      return "";
    }
    return HttpUrlBuilder.buildHttpDnsUrl(dnsServerConfig, originalDomain);
  }

  public static int getHttpInet6RetryCount() {
    long startMs = SystemClock.elapsedRealtime();
    int retryCount = RemoteConfigHolder.getInet6RetryCount();
    DnsLog.d("GetKey::: hdns_4a_retry_ctl: %d, cost %d ms",
        retryCount, SystemClock.elapsedRealtime() - startMs);
    return retryCount;
  }

  public static int getHttpInetRetryCount() {
    long startMs = SystemClock.elapsedRealtime();
    int retryCount = RemoteConfigHolder.getInetRetryCount();
    DnsLog.d("GetKey::: hdns_retry_ctl: %d, cost %d ms",
        retryCount, SystemClock.elapsedRealtime() - startMs);
    return retryCount;
  }

  public static String getOpenId() {
    return ConfigStore.openId;
  }

  public static String getOverseaFilePath() {
    return ConfigStore.overseaFilePath;
  }

  public static int getTimeout() {
    return ConfigStore.timeout;
  }

  public static boolean isDnsChannelValid(int channel) {
    // Only channels 0, 1 and 2 are accepted; RemoteConfigHolder swaps anything else for 1.
    switch (channel) {
      case 0:
      case 1:
      case 2:
        return true;
      default:
        return false;
    }
  }

  public static boolean isHttpInetRetryCountValid(int count) {
    // Zero or negative counts are invalid; RemoteConfigHolder then uses 3 instead.
    if (count <= 0) {
      return false;
    }
    return true;
  }

  /**
   * @return true unless the given id is exactly "1"
   */
  public static boolean isIsCooperator(String appId) {
    return !"1".equals(appId);
  }

  /**
   * Hanle only valid string
   *
   * @param appId appId
   */
  public static void setAppId(String appId) {
    if (TextUtils.isEmpty(appId)) {
      return;
    }
    ConfigStore.appId = appId.trim();
  }

  /**
   * Hanle only valid string
   *
   * @param dnsId dnsId
   */
  public static void setDnsId(String dnsId) {
    if (TextUtils.isEmpty(dnsId)) {
      return;
    }
    ConfigStore.dnsId = dnsId.trim();
  }

  /**
   * Hanle only valid string
   *
   * @param dnsKey dnsKey
   */
  public static void setDnsKey(String dnsKey) {
    if (TextUtils.isEmpty(dnsKey)) {
      return;
    }
    // The key is not kept in a Java field; ConfigStore hands it to NativeDns.
    ConfigStore.setDnsKey(dnsKey.trim());
  }

  /**
   * @param openId openId
   */
  public static void setOpenId(String openId) {
    if (TextUtils.isEmpty(openId)) {
      return;
    }
    ConfigStore.openId = openId.trim();
  }

  public static void setOverseaFilePath(String filePath) {
    if (TextUtils.isEmpty(filePath)) {
      return;
    }

    // Unlike the other setters, the path is stored without trimming.
    ConfigStore.overseaFilePath = filePath;
  }

  public static void setRemoteConfigProvider(IRemoteConfigProvider remoteConfigProvider) {
    RemoteConfigHolder.setProvider(remoteConfigProvider);
  }

  public static void setTimeout(int timeoutMills) {
    // Zero or negative values leave the current timeout unchanged, 2000 ms unless set before.
    if (timeoutMills > 0) {
      ConfigStore.timeout = timeoutMills;
    }
  }
}
