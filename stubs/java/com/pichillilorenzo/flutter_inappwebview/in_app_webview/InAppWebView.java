package com.pichillilorenzo.flutter_inappwebview.in_app_webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * Stand-in for flutter_inappwebview's InAppWebView (a Flutter plugin's Android sources, not served
 * here): a WebView with the plugin's options, clients and JavaScript bridge, each of which can be
 * disposed. Only the members the SDK calls.
 */
public class InAppWebView extends WebView {
    public InAppWebViewOptions options;
    public InAppWebViewChromeClient inAppWebViewChromeClient;
    public InAppWebViewClient inAppWebViewClient;
    public JavaScriptBridgeInterface javaScriptBridgeInterface;

    public InAppWebView(Context context) {
        this(context, null);
    }

    public InAppWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Applies the options and installs the plugin's clients and bridge. */
    public void prepare() {
        if (options == null) options = new InAppWebViewOptions();
        getSettings().setJavaScriptEnabled(options.javaScriptEnabled);
        getSettings().setUseWideViewPort(options.useWideViewPort);
        getSettings().setMediaPlaybackRequiresUserGesture(options.mediaPlaybackRequiresUserGesture);
        inAppWebViewChromeClient = new InAppWebViewChromeClient();
        inAppWebViewClient = new InAppWebViewClient();
        javaScriptBridgeInterface = new JavaScriptBridgeInterface();
        setWebChromeClient(inAppWebViewChromeClient);
        setWebViewClient(inAppWebViewClient);
        addJavascriptInterface(javaScriptBridgeInterface, "flutter_inappwebview");
    }

    public void evaluateJavascript(String source, Object contentWorld, ValueCallback<String> resultCallback) {
        evaluateJavascript(source, resultCallback);
    }

    public void dispose() {
        removeJavascriptInterface("flutter_inappwebview");
        options = null;
    }

    public static class InAppWebViewChromeClient extends android.webkit.WebChromeClient {
        public boolean disposed;

        public void dispose() {
            disposed = true;
        }
    }

    public static class InAppWebViewClient extends android.webkit.WebViewClient {
        public boolean disposed;

        public void dispose() {
            disposed = true;
        }
    }

    public static class JavaScriptBridgeInterface {
        public boolean disposed;

        public void dispose() {
            disposed = true;
        }
    }
}
