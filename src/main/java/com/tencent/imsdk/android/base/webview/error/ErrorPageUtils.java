/*
 * Handles web page load failures for any view object. It logs each failure and sends a
 * webview_error stat through WebViewErrorStat.Builder when the view has a context. If the custom
 * error page setting allows, it then makes the view load a bundled asset page whose query carries
 * the error details. The legacy overload (code, description, URL) can load that page only below
 * Android M, while the request/error overload acts only from M on, and only for main-frame
 * requests. Views, requests and errors are typed as Object and reached through small reflection
 * wrappers, which log their failures and return "", false or 0 instead.
 */
package com.tencent.imsdk.android.base.webview.error;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.tencent.imsdk.android.api.config.IMSDKConfig;
import com.tencent.imsdk.android.tools.DeviceUtils;
import com.tencent.imsdk.android.tools.SeqIdGenerator;
import com.tencent.imsdk.android.tools.log.IMLogger;

import java.lang.reflect.Method;

public class ErrorPageUtils {

  /**
   * Loaded copies of this page carry a query string, so callers match it as a prefix rather than
   * by equality.
   */
  private static final String ERROR_PAGE_URL = "file:///android_asset/itop_webview_error.html";

  /**
   * Values are appended as they are: code -2 with description "timeout" gives
   * "...itop_webview_error.html?errorCode=-2&description=timeout&seqId=", then the current seq id,
   * brand and system version.
   */
  private static String buildErrorPageUrl(int errorCode, String desc) {
    return ERROR_PAGE_URL + "?" + "errorCode=" + errorCode + "&" + "description=" + desc + "&" +
        "seqId=" +
        SeqIdGenerator.getInstance().getCurrentSeqId() + "&" + "brand=" +
        DeviceUtils.getBrand() + "&" + "systemVersion=" + DeviceUtils.getSysVersion();
  }

  /**
   * Returns false for null, and true for the bare page or any query-carrying URL built by
   * buildErrorPageUrl.
   */
  public static boolean isErrorPageUrl(String url) {
    return url != null && url.startsWith(ERROR_PAGE_URL);
  }

  public static void onReceivedError(View webView, int errorCode, String description,
      String failingUrl) {
    IMLogger.d("onReceivedError: " + "errorCode=" + errorCode + ", description=" + description + ", " +
        "failingUrl=" + failingUrl);
    // The stat is sent only when the view yields a context; the Builder swaps it for the
    // application context.
    Context appContext = webView.getContext();
    if (appContext != null) {
      // Extra info is one-field JSON text, e.g. {"desc":"timeout"}.
      new WebViewErrorStat.Builder(appContext)
          .setErrorCode(errorCode)
          .setPageUrl(failingUrl)
          .setExtraInfo("{\"desc\":\"" + description + "\"}")
          .report();
    }
    // The prefix check stops a failure of the error page itself from loading the error page again.
    if (useCustomErrorPage() && Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !failingUrl.startsWith(ERROR_PAGE_URL)) {
      new WebViewWrapper(webView).loadUrl(buildErrorPageUrl(errorCode, description));
    }
  }

  /**
   * Reads the IMSDK_WEBVIEW_USE_CUSTOM_ERROR_PAGE setting under both lookup keys, passing true as
   * the last argument.
   */
  private static boolean useCustomErrorPage() {
    return IMSDKConfig.getOrMetaData("IMSDK_WEBVIEW_USE_CUSTOM_ERROR_PAGE",
        "IMSDK_WEBVIEW_USE_CUSTOM_ERROR_PAGE", true);
  }

  public static void onReceivedError(View view, Object request, Object error) {
    IMLogger.d("onReceivedError: request=" + request + ", error=" + error);
    // Below M this overload only logs.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      WebResourceRequestWrapper requestWrapper = new WebResourceRequestWrapper(request);
      WebResourceErrorWrapper errorWrapper = new WebResourceErrorWrapper(error);
      String failingUrl = requestWrapper.getUrl();
      int errorCode = errorWrapper.getErrorCode();
      String description = errorWrapper.getDescription();
      // Requests not for the main frame, including any whose reflective check fails and yields
      // false, are neither reported nor redirected.
      if (requestWrapper.isForMainFrame()) {
        Context appContext = view.getContext();
        if (appContext != null) {
          new WebViewErrorStat.Builder(appContext)
              .setErrorCode(errorCode)
              .setPageUrl(failingUrl)
              .setExtraInfo("{\"desc\":\"" + description + "\"}")
              .report();
        }
        if (useCustomErrorPage() && !failingUrl.startsWith(ERROR_PAGE_URL)) {
          new WebViewWrapper(view).loadUrl(buildErrorPageUrl(errorCode, description));
        }
      }
    }
  }

  private static class WebViewWrapper {

    private final Object mWebViewIns;

    WebViewWrapper(Object webViewIns) {
      this.mWebViewIns = webViewIns;
    }

    /**
     * Looks up a public loadUrl(String) on the runtime class, so any view type with that method
     * works; a failed lookup or call is logged and the load is skipped.
     */
    void loadUrl(String url) {
      Class<?> webViewCls = mWebViewIns.getClass();
      try {
        Method loadUrlMethod = webViewCls.getMethod("loadUrl", String.class);
        loadUrlMethod.invoke(mWebViewIns, url);
      } catch (Exception err) {
        IMLogger.e("Reflect call loadUrl() error: " + err.getMessage());
      }
    }
  }

  private static class WebResourceRequestWrapper {

    private final Object mWebResRequestIns;

    WebResourceRequestWrapper(Object webResRequestIns) {
      this.mWebResRequestIns = webResRequestIns;
    }

    String getUrl() {
      Class<?> requestCls = mWebResRequestIns.getClass();
      try {
        Method getUrlMethod = requestCls.getMethod("getUrl");
        // A failing call or Uri cast lands in the catch, and the URL becomes "".
        Uri uri = (Uri) getUrlMethod.invoke(mWebResRequestIns);
        return uri.toString();
      } catch (Exception err) {
        IMLogger.e("Reflect call getUrl() error: " + err.getMessage());
      }
      return "";
    }

    boolean isForMainFrame() {
      Class<?> requestCls = mWebResRequestIns.getClass();
      try {
        Method isForMainFrameMethod = requestCls.getMethod("isForMainFrame");
        return (boolean) isForMainFrameMethod.invoke(mWebResRequestIns);
      } catch (Exception err) {
        IMLogger.e("Reflect call isForMainFrame() error: " + err.getMessage());
      }
      return false;
    }
  }

  private static class WebResourceErrorWrapper {

    private final Object mWebResErrorIns;

    WebResourceErrorWrapper(Object webResErrorIns) {
      this.mWebResErrorIns = webResErrorIns;
    }

    String getDescription() {
      Class<?> requestCls = mWebResErrorIns.getClass();
      try {
        Method getDescMethod = requestCls.getMethod("getDescription");
        CharSequence charSeq = (CharSequence) getDescMethod.invoke(mWebResErrorIns);
        return charSeq.toString();
      } catch (Exception err) {
        IMLogger.e("Reflect call getDescription() error: " + err.getMessage());
      }
      return "";
    }

    int getErrorCode() {
      Class<?> requestCls = mWebResErrorIns.getClass();
      try {
        Method getErrorCodeMethod = requestCls.getMethod("getErrorCode");
        // Unboxes the returned Integer; on failure the caller reports 0 as the error code.
        return (int) getErrorCodeMethod.invoke(mWebResErrorIns);
      } catch (Exception err) {
        IMLogger.e("Reflect call getErrorCode() error: " + err.getMessage());
      }
      return 0;
    }
  }
}
