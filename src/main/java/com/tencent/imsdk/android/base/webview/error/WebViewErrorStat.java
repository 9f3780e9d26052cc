/*
 * Builds and sends one webview_error stat record. The Builder constructor fills a Properties map
 * with timestamp, device, login and session fields. Its setters add the error code, extra info and
 * page URL, and report() hands the map to thirdPlatformReport on a new instance. While remote
 * config is enabled but not yet pulled, that method holds records in a static queue. Once the pull
 * is done, it drops them if the IMSDK_INNER_STAT_ENABLE fuse is off, and otherwise sends them in
 * arrival order ahead of the new record.
 */
package com.tencent.imsdk.android.base.webview.error;

import android.content.Context;

import com.tencent.imsdk.android.api.config.IMSDKConfig;
import com.tencent.imsdk.android.api.login.IMSDKLogin;
import com.tencent.imsdk.android.api.login.IMSDKLoginResult;
import com.tencent.imsdk.android.base.IMSDKFuse;
import com.tencent.imsdk.android.tools.DeviceUtils;
import com.tencent.imsdk.android.tools.InnerStatImpl;
import com.tencent.imsdk.android.tools.SeqIdGenerator;
import com.tencent.imsdk.android.tools.log.IMLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Queue;
import java.util.TimeZone;

public class WebViewErrorStat {

  private static final String TYPE = "type";
  private static final String PAGE_URL = "page_url";
  private static final String ERROR_CODE = "error_code";
  private static final String EXTRA_INFO = "extra_info";
  private static final String TS_MS = "timestamp_ms";
  private static final String TS = "timestamp";
  private static final String DT_UTC8 = "dteventtime_utc8";
  private static final String DT_UTC0 = "dteventtime_utc0";
  private static final String TZ = "client_timezone";
  private static final String GAME_ID = "gameid";
  private static final String OPEN_ID = "openid";
  private static final String CHANNEL_ID = "login_channel";
  private static final String CHANNEL_NAME = "login_channel_name";
  private static final String BRAND = "brand";
  private static final String MODEL = "model";
  private static final String OS_TYPE = "os_type";
  private static final String OS_VERSION = "os_version";
  private static final String OS_VERSION_FULL = "os_version_full";
  private static final String ITOP_DID = "itopdid";
  private static final String GAME_DID = "gamedid";
  private static final String XID = "xid";
  private static final String LANG = "client_language";
  private static final String NET_TYPE = "client_net_type";
  private static final String SDK_VERSION = "sdk_version";
  private static final String SESSION_ID = "session_id";
  private static final String TYPE_WEBVIEW_ERROR = "webview_error";
  private static final int INNER_REPORT_DATA_CACHE_MAX = 1024;
  /**
   * Static, so records queued through one short-lived instance are flushed by a later one; holds
   * at most INNER_REPORT_DATA_CACHE_MAX entries.
   */
  private static Queue<Properties> mCachedReportData = new ArrayDeque<>();

  private void thirdPlatformReport(Properties thirdProperties) {
    // The type value becomes the first argument to InnerStatImpl.report, so a record without it is
    // only logged as a warning.
    if (thirdProperties != null && thirdProperties.get(TYPE) != null) {
      if (IMSDKConfig.isConfigEnable()) {
        // Until config is pulled, records wait in the queue; once 1024 are queued, further ones
        // are discarded without notice.
        if (!IMSDKConfig.isFinishPullConfig()) {
          if (mCachedReportData == null) {
            mCachedReportData = new ArrayDeque<>();
          }
          if (mCachedReportData.size() < INNER_REPORT_DATA_CACHE_MAX) {
            mCachedReportData.add(thirdProperties);
          }
          return;
        }
        // With the fuse off, all queued records and the current one are dropped.
        if (!IMSDKFuse.isAvailable("IMSDK_INNER_STAT_ENABLE")) {
          mCachedReportData.clear();
          return;
        }
        if (mCachedReportData != null && mCachedReportData.size() > 0) {
          Properties cachedProperties = null;
          // Polls until the queue is empty, so records leave in arrival order and none remain
          // before the current record is sent.
          do {
            cachedProperties = mCachedReportData.poll();
            if (cachedProperties != null) {
              InnerStatImpl.report(cachedProperties.get(TYPE).toString(), cachedProperties);
            }
          } while (cachedProperties != null);
        }
        InnerStatImpl.report(thirdProperties.get(TYPE).toString(), thirdProperties);
      } else {
        InnerStatImpl.report(thirdProperties.get(TYPE).toString(), thirdProperties);
      }
    } else {
      IMLogger.w("inner report need properties with type");
    }
  }

  public static class Builder {

    private final Context mContext;
    private final Properties mProps = new Properties();

    public Builder(Context context) {
      // Keeps the application context rather than the one passed in; the device id lookups below
      // receive it.
      mContext = context.getApplicationContext();
      safePut(TYPE, TYPE_WEBVIEW_ERROR);
      // One clock read feeds every time field so they agree; e.g. now = 12345678 gives
      // timestamp_ms "12345678" and timestamp "12345" by integer division.
      long now = System.currentTimeMillis();
      safePut(TS_MS, String.valueOf(now));
      safePut(TS, String.valueOf(now / 1000));
      safePut(DT_UTC8, formatTime(now, "GMT+08:00"));
      safePut(DT_UTC0, formatTime(now, "GMT"));
      safePut(TZ, DeviceUtils.getTimeZone());
      safePut(GAME_ID, DeviceUtils.getGameId());
      IMSDKLoginResult loginResult = IMSDKLogin.getLoginResult();
      // Openid and channel fields are added only for result code 1; otherwise those keys are
      // absent rather than empty.
      if (loginResult.imsdkRetCode == 1) {
        safePut(OPEN_ID, loginResult.openId);
        safePut(CHANNEL_ID, String.valueOf(loginResult.channelId));
        safePut(CHANNEL_NAME, loginResult.channel);
      }
      safePut(BRAND, DeviceUtils.getBrand());
      safePut(MODEL, DeviceUtils.getModel());
      safePut(OS_TYPE, "Android");
      safePut(OS_VERSION, "Android " + DeviceUtils.getSysVersion());
      safePut(OS_VERSION_FULL, "Android " + DeviceUtils.getSysVersion());
      safePut(ITOP_DID, DeviceUtils.getDeviceUuid(mContext));
      safePut(GAME_DID, DeviceUtils.getGameDeviceId(mContext));
      safePut(XID, String.valueOf(DeviceUtils.getUgId(mContext)));
      safePut(LANG, DeviceUtils.getLanguage());
      safePut(NET_TYPE, DeviceUtils.getNetworkTypeName(mContext));
      safePut(SDK_VERSION, "2.10.8");
      safePut(SESSION_ID, SeqIdGenerator.getInstance().getCurrentSeqId());
    }

    /**
     * A fresh formatter per call means no SimpleDateFormat instance is shared. Locale.US fixes the
     * digits, and the GMT+08:00 string reads eight hours later than the GMT one.
     */
    private String formatTime(long ts, String tz) {
      DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
      df.setTimeZone(TimeZone.getTimeZone(tz));
      return df.format(new Date(ts));
    }

    /**
     * Properties throws NullPointerException on null values, so null is stored as ""; a repeated
     * key overwrites the earlier value.
     */
    private void safePut(String key, String value) {
      mProps.put(key, value == null ? "" : value);
    }

    /**
     * Each call builds a new WebViewErrorStat; state across calls lives only in the static queue.
     */
    public void report() {
      new WebViewErrorStat().thirdPlatformReport(mProps);
    }

    /**
     * Setters can be called in any order after construction and return this for chaining.
     */
    public Builder setErrorCode(int errorCode) {
      safePut(ERROR_CODE, String.valueOf(errorCode));
      return this;
    }

    public Builder setExtraInfo(String extraInfo) {
      safePut(EXTRA_INFO, extraInfo);
      return this;
    }

    public Builder setPageUrl(String pageUrl) {
      safePut(PAGE_URL, pageUrl);
      return this;
    }
  }
}
