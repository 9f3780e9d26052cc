/*
 * Holds an ordered list of DNS server configs plus metadata: where they came from, a hash of the
 * source JSON, how long the HTTPS cloud fetch took, and two report flags. Two factories parse a
 * JSON array of strings: one with the plain parser and one with the secure parser. In both,
 * entries that fail to parse are dropped.
 */
package com.jalnovel.oversea.httpdns.core.config;

import android.text.TextUtils;

import com.jalnovel.oversea.httpdns.base.log.DnsLog;
import com.jalnovel.oversea.httpdns.DnsServerConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class HttpUrlConfigs {

  public static final int FROM_CLOUD = 3;
  public static final int FROM_LOCAL = 1;
  public static final int FROM_NONE = 0;
  public static final int FROM_USER = 2;
  public static final int FROM_CACHE = 4;
  public static final int FROM_FILE = 5;
  /**
   * One of the FROM_* constants; HttpDnsManager appends it as the last field of the status string.
   */
  public int mFrom = FROM_NONE;
  public List<DnsServerConfig> mConfigs = new ArrayList<>();
  public String mHash = "";
  /**
   * HttpDnsManager subtracts this from the request timeout before resolving.
   */
  public int mHttpsCloudTimeCost = 0;
  /**
   * When false, results whose isCache is "1" or "true" are not reported.
   */
  public boolean mCacheReportCtl = true;
  /**
   * Reporting in HttpDnsManager requires this flag and a secure first config.
   */
  public boolean mMainReportCtl = true;

  public HttpUrlConfigs(int from, String jsonHash) {
    mFrom = from;
    mHash = jsonHash;
  }

  public HttpUrlConfigs(int from, String jsonHash, int httpsCloudTimeCost) {
    mFrom = from;
    mHash = jsonHash;
    mHttpsCloudTimeCost = httpsCloudTimeCost;
  }

  public static HttpUrlConfigs fromJson(int from, String jsonHash, String json) {
    HttpUrlConfigs httpUrlConfigs = new HttpUrlConfigs(from, jsonHash);

    if (TextUtils.isEmpty(json)) {
      return httpUrlConfigs;
    }

    // A parse error stops the loop but keeps configs already added, so a bad element at index 2
    // leaves entries 0 and 1.
    try {
      JSONArray jsonArray = new JSONArray(json);
      for (int i = 0; i < jsonArray.length(); i++) {
        // Each array element must be a string holding one config; null parse results are skipped.
        DnsServerConfig config = DnsServerConfig.parseHttpConfig(jsonArray.getString(i));
        if (config != null) {
          httpUrlConfigs.mConfigs.add(config);
        }
      }
    } catch (Exception e) {
      // Ignore.
    }
    return httpUrlConfigs;
  }

  public static HttpUrlConfigs fromOverseaJson(int from, String jsonHash, String json,
      int httpsCloudTimeCost) {
    HttpUrlConfigs httpUrlConfigs = new HttpUrlConfigs(from, jsonHash, httpsCloudTimeCost);

    if (TextUtils.isEmpty(json)) {
      return httpUrlConfigs;
    }
    try {
      JSONArray jsonArray = new JSONArray(json);
      for (int i = 0; i < jsonArray.length(); i++) {
        // Same loop as fromJson, but with the secure parser and a debug log per accepted config.
        DnsServerConfig config = DnsServerConfig.parseSecureConfig(jsonArray.getString(i));
        if (config != null) {
          DnsLog.d("Add oversea httpUrlConfig" + config.toJson(false));
          httpUrlConfigs.mConfigs.add(config);
        }
      }
    } catch (Exception e) {
      // Ignore.
    }
    return httpUrlConfigs;
  }
}
