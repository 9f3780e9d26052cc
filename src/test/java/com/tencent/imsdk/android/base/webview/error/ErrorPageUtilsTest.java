package com.tencent.imsdk.android.base.webview.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ErrorPageUtilsTest {

    public static class Request implements WebResourceRequest {
        private final String url;
        private final boolean mainFrame;

        public Request(String url, boolean mainFrame) {
            this.url = url;
            this.mainFrame = mainFrame;
        }

        public Uri getUrl() { return Uri.parse(url); }
        public boolean isForMainFrame() { return mainFrame; }
        public boolean isRedirect() { return false; }
        public boolean hasGesture() { return false; }
        public String getMethod() { return "GET"; }
        public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }

    public static class Error extends WebResourceError {
        public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    }

    private WebView webView() {
        return new WebView(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void aFailedPageIsReportedAndReplacedByTheErrorPage() throws Exception {
        WebView view = webView();
        ErrorPageUtils.onReceivedError(view, new Request("https://game.test/notice", true), new Error());

        String loaded = shadowOf(view).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith("file:///android_asset/itop_webview_error.html?errorCode=-2&description=net::ERR_NAME_NOT_RESOLVED&seqId="));
        assertTrue(ErrorPageUtils.isErrorPageUrl(loaded));
        assertNotNull(view.getContext().getAssets().open("itop_webview_error.html"));
        assertTrue(ShadowLog.getLogsForTag("iMSDK").stream().anyMatch(l -> l.type == Log.DEBUG
                && l.msg.startsWith("inner stat webview_error") && l.msg.contains("page_url=https://game.test/notice")));
    }

    @Test
    public void aFailedSubresourceLeavesThePage() {
        WebView view = webView();
        ErrorPageUtils.onReceivedError(view, new Request("https://game.test/logo.png", false), new Error());
        assertNull(shadowOf(view).getLastLoadedUrl());
        assertEquals(0, ShadowLog.getLogsForTag("iMSDK").stream().filter(l -> l.msg.startsWith("inner stat")).count());
    }
}
