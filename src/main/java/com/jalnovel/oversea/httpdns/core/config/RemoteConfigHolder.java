/*
 * Keeps the optional remote config provider and reads typed values through it with fixed
 * fallbacks. The fallbacks are "" for hdk, 1 for the IPv6 retry count, 3 for the IPv4 retry count
 * and channel 1. Invalid remote values are replaced by these defaults.
 */
package com.jalnovel.oversea.httpdns.core.config;

/**
 * Holds the remote config provider.
 */
public final class RemoteConfigHolder {

  private static IRemoteConfigProvider remoteConfigProvider;

  static void setProvider(IRemoteConfigProvider remoteConfigProvider) {
    RemoteConfigHolder.remoteConfigProvider = remoteConfigProvider;
  }

  static String getHdk() {
    // The field is read once into a local, so the null check and the call use the same provider
    // even if setProvider runs meanwhile.
    final IRemoteConfigProvider provider = remoteConfigProvider;
    return provider == null ? "" : provider.getString("hdk", "");
  }

  static int getInet6RetryCount() {
    final IRemoteConfigProvider provider = remoteConfigProvider;
    // The IPv6 count is not validated, so zero or negative remote values pass through.
    return provider == null ? 1 : provider.getInt(ConfigManager.DNS_HTTP_INET6_RETRY_KEY, 1);
  }

  static int getInetRetryCount() {
    final IRemoteConfigProvider provider = remoteConfigProvider;
    final int defaultRetryCount = 3;
    if (provider == null) {
      return defaultRetryCount;
    }
    final int retryCount = provider.getInt(ConfigManager.DNS_HTTP_INET_RETRY_KEY, defaultRetryCount);
    // Non-positive values fall back to the default, e.g. a remote 0 becomes 3.
    return ConfigManager.isHttpInetRetryCountValid(retryCount) ? retryCount : defaultRetryCount;
  }

  static int getDnsChannel() {
    final IRemoteConfigProvider provider = remoteConfigProvider;
    if (provider == null) {
      return 1;
    }
    final int maybeDnsChannel = provider.getInt(ConfigManager.DNS_CHANNEL_KEY, 1);
    // Values outside 0..2 fall back to 1, e.g. a remote 5 becomes 1.
    return ConfigManager.isDnsChannelValid(maybeDnsChannel) ? maybeDnsChannel : 1;
  }
}
