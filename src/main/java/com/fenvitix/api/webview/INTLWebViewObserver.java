package com.fenvitix.api.webview;

/**
 * Observer of the INTL web view, handed to the native side by INTLWebView.setWebViewObserver;
 * the native side calls it back.
 */
public interface INTLWebViewObserver {
}
