package com.pichillilorenzo.flutter_inappwebview.in_app_webview;

/**
 * Stand-in for flutter_inappwebview's InAppWebViewOptions (a Flutter plugin's Android sources, not
 * served here): the web view settings the SDK sets.
 */
public class InAppWebViewOptions {
    public boolean javaScriptEnabled = true;
    public boolean useWideViewPort = true;
    public boolean mediaPlaybackRequiresUserGesture = true;
}
