/*
 * Exposes native calls that register a web view observer and open a URL with display flags.
 */
package com.fenvitix.api.webview;

public class INTLWebView {
    public static native void setWebViewObserver(INTLWebViewObserver observer);

    public static native void openUrl(String url, int mask, boolean isPassword, boolean isBgTransparent, boolean isBgFullScreen, String paramsFromOutSide);
}
