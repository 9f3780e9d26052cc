/*
 * Builds the DNS query URL for one server config. The domain is encrypted with AES or with the
 * text cipher, depending on the config. The host, path and query are chosen from the config's
 * secure flag and protocol. A timestamp parameter is appended at the end. An empty string means no
 * usable URL, and the AAAA variant reuses the same URL with a type parameter.
 */
package com.jalnovel.oversea.httpdns.core.config;

import android.text.TextUtils;

import com.jalnovel.oversea.httpdns.AesCipherUtils;
import com.jalnovel.oversea.httpdns.DnsServerConfig;

import java.util.Locale;

public final class HttpUrlBuilder {

  public static DnsServerConfig createDefaultConfig() {
    DnsServerConfig defaultConfig = new DnsServerConfig();
    defaultConfig.id = ConfigStore.dnsId;
    ConfigManager.isIsCooperator(defaultConfig.id);
    defaultConfig.ip = "";
    defaultConfig.httpDesToken = ConfigManager.getDnsKey();
    return defaultConfig;
  }

  public static HttpUrlConfigs createDefaultConfigs() {
    // Default configs hold one entry built from the stored dns id and key and are tagged
    // FROM_NONE.
    HttpUrlConfigs configs = new HttpUrlConfigs(HttpUrlConfigs.FROM_NONE, "");
    configs.mConfigs.add(createDefaultConfig());
    return configs;
  }

  private static String createTimestampQuery() {
    // The current time in ms makes each URL unique, e.g. "&tsts=1700000000000".
    return "&tsts=" + System.currentTimeMillis();
  }

  static String buildHttpDnsUrl(DnsServerConfig config, String originalDomain) {
    if (config == null) {
      return "";
    }

    if (TextUtils.isEmpty(originalDomain)) {
      return "";
    }

    String httpUrl = "";
    String id = config.id;
    String token = config.getToken();
    String encryptedDomain;

    if (config.isSecure()) {
      if (config.encryption.equals("aes")) {
        encryptedDomain = AesCipherUtils.encryptWithAes(originalDomain, config.id, token);
      } else {
        encryptedDomain = AesCipherUtils.encryptText(originalDomain, token);
      }
      if (config.protocol.equals("https")) {
        httpUrl = String.format(Locale.US, "https://%s/query?dn=%s&ttl=%s&id=%s", config.ip,
            encryptedDomain, "1", config.id);
      } else {
        // the http form also carries a clientip parameter
        httpUrl = String.format(Locale.US, "http://%s/d?dn=%s&clientip=%s&ttl=%s&id=%s", config.ip,
            encryptedDomain, "1", "1", config.id);
      }
    } else {
      encryptedDomain = AesCipherUtils.encryptText(originalDomain, token);
      httpUrl =
          String.format(Locale.US, "http://%s/d?dn=%s&clientip=%s&ttl=%s&id=%s", config.ip, encryptedDomain,
              "1", "1",id);
    }
    // The check runs after formatting, so a failed encryption or empty id still gives "" even
    // though a URL string was built.
    if (TextUtils.isEmpty(encryptedDomain) || TextUtils.isEmpty(id)) {
      return "";
    }
    if (TextUtils.isEmpty(httpUrl)) {
      return "";
    }
    String wst = createTimestampQuery();
    return httpUrl + wst;
  }

  static String buildHttpDnsInet6Url(DnsServerConfig config, String originalDomain) {
    String httpUrl = buildHttpDnsUrl(config, originalDomain);
    if (TextUtils.isEmpty(httpUrl)) {
      return "";
    }

    // Empty base URLs propagate as ""; otherwise the AAAA query is the IPv4 URL plus "&type=aaaa".
    return httpUrl + "&type=aaaa";
  }
}
