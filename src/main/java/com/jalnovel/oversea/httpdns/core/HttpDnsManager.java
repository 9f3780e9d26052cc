/*
 * Entry point of the HTTP DNS module. init registers a connectivity receiver, stores the
 * application context and pushes ids, key, timeout and file path into ConfigManager. getAddrByName
 * runs a resolve task synchronously and may report the result. It then returns a three-element
 * array: two address strings and an underscore-joined status string. Reporting sends the result
 * map to ReportManager and PlatformReporter and also writes a separate monitor record. Static
 * state (context, receiver, init flag) is shared across callers, and most methods are synchronized
 * on the class.
 */
package com.jalnovel.oversea.httpdns.core;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import com.jalnovel.oversea.httpdns.base.log.DnsLog;
import com.jalnovel.oversea.httpdns.base.report.ReportManager;
import com.jalnovel.oversea.httpdns.CommonParamsBuilder;
import com.jalnovel.oversea.httpdns.core.config.ConfigManager;
import com.jalnovel.oversea.httpdns.core.config.HttpUrlConfigs;
import com.jalnovel.oversea.httpdns.core.config.IRemoteConfigProvider;
import com.jalnovel.oversea.httpdns.DnsResolveTask;
import com.jalnovel.oversea.httpdns.PlatformReporter;

import java.util.HashMap;
import java.util.Map;

public final class HttpDnsManager {

  public static final String CELLULAR = "cellular";
  public static final String WIFI = "wifi";
  private static ConnectivityChangeReceiver sReceiver;
  /**
   * Set only after every init step succeeds; an exception in init leaves it false.
   */
  public static volatile boolean sInited = false;
  private static Context sAppContext;

  public synchronized static void addConnectivityChangeCallback(NetworkChangeListener listener) {
    // Before initConnectivityChangeReceiver has run there is no receiver, and the listener is
    // silently dropped.
    if (sReceiver != null) {
      sReceiver.addListener(listener);
    }
  }

  public static String[] getAddrByName(
      String pluginName, String host, String netType, int timeoutMs, boolean isReportMachDnsResult,
      HttpUrlConfigs httpUrlConfigs) {
    if (sAppContext == null || TextUtils.isEmpty(host)) {
      // Without a context or host, nothing is resolved and an error result of the same seven-field
      // shape is returned at once.
      return new String[]{"0", "0", "500_302_500_302_0_0_0"};
    }

    try {
      host = host.trim();
      // A non-positive timeout falls back to the configured one, 2000 ms unless setTimeout stored
      // another positive value.
      if (timeoutMs <= 0) {
        timeoutMs = ConfigManager.getTimeout();
      }
      // 更新超时时间
      int realTimeoutMs = timeoutMs - httpUrlConfigs.mHttpsCloudTimeCost;
      // 请求
      DnsResolveTask dnsResolver =
          new DnsResolveTask(sAppContext, ConfigManager.getDnsChannel(), host, netType, realTimeoutMs, isReportMachDnsResult, httpUrlConfigs);
      // run() executes on the calling thread, so this method blocks for up to the task's timeout.
      dnsResolver.run();
      final Map<String, String> reportMap = dnsResolver.buildReportMap();
      //统计上报
      if (!httpUrlConfigs.mConfigs.isEmpty() && httpUrlConfigs.mConfigs.get(0).isSecure() && httpUrlConfigs.mMainReportCtl) { //当是oversea类型的时候并且ctl为真时，才进行上报
        reportDns(host, dnsResolver.getIpString(),
            dnsResolver.getTotalTimeMs(), reportMap, pluginName, httpUrlConfigs.mCacheReportCtl);
      }
      //返回
      String[] results = new String[3];
      String[] httpDnsResults = dnsResolver.getIpArray();
      // Builds seven fields: v4 hijack, v4 error code, v6 hijack, v6 error code, total ms, hdk ip,
      // config source; a missing map key is appended as "null".
      StringBuilder sb = new StringBuilder();
      sb.append(reportMap.get("dns_hijack"));         //sb_v4_hijack
      sb.append("_");
      sb.append(reportMap.get("hdns_a_err_code"));   //sb_v4_err_code
      sb.append("_");
      sb.append(reportMap.get("dns_4a_hijack"));      //sb_v6_hijack
      sb.append("_");
      sb.append(reportMap.get("hdns_4a_err_code"));   //sb_v6_err_code
      sb.append("_");
      sb.append(reportMap.get("dns_total_time_ms"));  //sb_cost_time_in_ms
      sb.append("_");
      sb.append(reportMap.get("hdk_ip"));             //sb_hdk_ip
      sb.append("_");
      sb.append(httpUrlConfigs.mFrom);             //sb_from

      results[0] = httpDnsResults[0];
      results[1] = httpDnsResults[1];
      results[2] = sb.toString();
      return results;
    } catch (Throwable tr) {
      DnsLog.w(tr, "GetAddrByName failed");
    }
    return new String[]{"0", "0", "500_305_500_305_0_0_0"};
  }

  public static Context getAppContext() {
    return sAppContext;
  }

  public static void init(Context context, String appId, boolean enableLog, int timeoutMillis) {
    init(context, appId, null, null, enableLog, timeoutMillis);
  }

  /**
   * initialize GCloudHttpDns
   *
   * @param appId        appId of the game
   * @param enableDebug  a boolean variable that decides print verbose log or not
   * @param timeoutMills a int variable that timeout of all request in milliseconds
   *                     ignored if timeoutMills is <= 0 (default is 2000)
   */
  public synchronized static void init(Context context, String appId, String dnsId, String dnsKey,
      boolean enableDebug,
      int timeoutMills) {
    try {
      // Registering the receiver first also stores the application context that getAddrByName and
      // reporting depend on.
      initConnectivityChangeReceiver(context);
      if (enableDebug) {
        DnsLog.setLogLevel(Log.DEBUG);
      }
      ConfigManager.setAppId(appId);
      ConfigManager.setDnsId(dnsId);
      ConfigManager.setDnsKey(dnsKey);
      // Non-positive timeouts are ignored by ConfigManager, keeping the previous value.
      ConfigManager.setTimeout(timeoutMills);
      // The oversea files live in an HttpDNS folder under the app's private files directory.
      ConfigManager.setOverseaFilePath(context.getFilesDir().getAbsolutePath() + "/HttpDNS");
      DnsLog.i("GCloudDns init(%s, %s) called, timeout:%d, ver:%s, revision:%s",
          context, appId, timeoutMills, "2.0.01.144", "2e0a6e1");
      sInited = true;
    } catch (Exception e) {
      // ignore exception
    }
  }

  /**
   * Runs once: later calls see a receiver and do nothing, so the first context passed wins.
   */
  public synchronized static void initConnectivityChangeReceiver(Context context) {
    if (context == null) {
      return;
    }
    if (sReceiver == null) {
      DnsLog.i("initConnectivityChangeReceiver");
      // The application context is kept rather than the given one, so an Activity is not held by
      // this static field.
      sAppContext = context.getApplicationContext();
      stopConnectivityChangeListener();
      sReceiver = new ConnectivityChangeReceiver();
      IntentFilter filter = new IntentFilter();
      filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      sAppContext.registerReceiver(sReceiver, filter);
    }
  }

  private static void reportDns(String domain,
      String resultIpAddress, long useTimeMills,
      Map<String, String> params, String pluginName, boolean cacheReportCtl) {
    if (sAppContext == null) {
      return;
    }
    // The task's map is changed in place; common params and plugin_name are merged into it.
    Map<String, String> reportMap = params != null ? params : new HashMap<String, String>();
    DnsLog.d("Report::: GCloudDns version: %s(%s), Try to report %s",
        "2.0.01.144", "2e0a6e1", "HDNSGetHostByName");

    CommonParamsBuilder paramBuilder = new CommonParamsBuilder(sAppContext);
    Map<String, String> commParams = paramBuilder.buildParams();
    reportMap.putAll(commParams);

    for (Map.Entry<String, String> entry : reportMap.entrySet()) {
      DnsLog.d("Report::: %s: %s", entry.getKey(), entry.getValue());
    }

    // 针对iscache判断是否需要上报，默认：需要上报
    if (reportMap.containsKey("isCache")) {
      String isCache = reportMap.get("isCache");
      if (!cacheReportCtl && ("1".equals(isCache) || "true".equals(isCache))) {
        DnsLog.d("Report::: not report for is cache");
        return;
      }
    }

    if (!TextUtils.isEmpty(pluginName)) {
      reportMap.put("plugin_name", pluginName);
    }
    DnsLog.d("Report::: do report domain: %s, addrs: %s, useTimeMills: %d", domain,
        resultIpAddress, useTimeMills);

    ReportManager.report(2, 3, "HDNSGetHostByName", reportMap);

    PlatformReporter.sendReport(reportMap);
    //走监控通道上报
    reportMonitor(domain, resultIpAddress, useTimeMills);
  }

  private static void reportMonitor(String domain, String resultAddress, long costTime) {
    Map<String, String> monitorMap = new HashMap<>();
    monitorMap.put("componentName", "HTTPDNS");
    monitorMap.put("componentVersion", "2.0.01.144");
    monitorMap.put("methodName", "getAddrByName");
    monitorMap.put("methodParams", domain);
    // The result code is "0" only when the address string is exactly "0;0"; any other string
    // counts as "1".
    if ("0;0".equals(resultAddress)) {
      monitorMap.put("resultCode", "0");
    } else {
      monitorMap.put("resultCode", "1");
    }
    monitorMap.put("resultData", resultAddress);
    monitorMap.put("methodType", "1");
    monitorMap.put("duration", String.valueOf(costTime));
    ReportManager.report(2, 3, "monitor",
        monitorMap);
  }

  public static void setOpenId(String openId) {
    ConfigManager.setOpenId(openId);
  }

  public static void setRemoteConfigProvider(IRemoteConfigProvider remoteConfigProvider) {
    ConfigManager.setRemoteConfigProvider(remoteConfigProvider);
  }

  private static void stopConnectivityChangeListener() {
    // Unregistering throws if the receiver is not registered; the exception is swallowed and the
    // field then keeps its value.
    if (sReceiver != null && sAppContext != null) {
      try {
        sAppContext.unregisterReceiver(sReceiver);
        sReceiver = null;
      } catch (Exception e) {
        // ignore
      }
    }
  }
}
