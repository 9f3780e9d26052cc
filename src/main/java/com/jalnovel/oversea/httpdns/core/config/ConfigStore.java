/*
 * Package-private holder of mutable config fields and their defaults; the DNS key is delegated to
 * NativeDns rather than held here.
 */
package com.jalnovel.oversea.httpdns.core.config;

import com.jalnovel.oversea.httpdns.NativeDns;

/**
 * 内部存储
 */
abstract class ConfigStore {

  static String appId = "";
  static String dnsId = "1";
  static int timeout = 2000;
  static String openId = "NULL";
  static String overseaFilePath = "";

  static String getDnsKey() {
    return NativeDns.getDnsKey();
  }

  static void setDnsKey(String key) {
    NativeDns.setDnsKey(key);
  }
}
