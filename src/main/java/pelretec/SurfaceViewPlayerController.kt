/*
 * Picture-in-picture controller that plays a Twitch channel in an InAppWebView. setupControls
 * finds the web view inside the pip view. loadPlayUrl does nothing until that has run, and again
 * after onPipRemoved disposes the view and clears the field.
 */
package pelretec

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.View
import com.pichillilorenzo.flutter_inappwebview.in_app_webview.InAppWebView
import com.pichillilorenzo.flutter_inappwebview.in_app_webview.InAppWebViewOptions
import com.alletia.flutter.im.WebViewIds
import pip.player.BasePipController

class SurfaceViewPlayerController(
    context: Context?,
) : BasePipController(context!!) {

    private var webView: InAppWebView? = null

    init {
        logTag = "PelreTecController"
    }

    override fun setupControls(pipView: View, showCloseButton: Boolean) {
        webView = pipView.findViewById(WebViewIds.webView)
        // Creates default options when none exist, so the next line can set useWideViewPort.
        if (webView!!.options == null) {
            webView!!.options = InAppWebViewOptions()
        }
        webView!!.options.useWideViewPort = false
    }

    override fun onPipRemoved() {
        // Clearing the field afterwards makes later loadPlayUrl calls no-ops.
        val webView = webView ?: return
        disposeWebView(webView)
        this.webView = null
    }

    override fun loadPlayUrl(source: String?) {
        webView?.let {
            // The channel name is URL-encoded before it goes into the query, e.g. "my channel"
            // becomes channel=my%20channel.
            val url =
                "https://player.twitch.tv/?channel=%s&parent=player.twitch.tv&referrer=player.twitch.tv".format(
                    Uri.encode(source)
                )
            it.setBackgroundColor(Color.TRANSPARENT)

            it.settings.userAgentString = "FUTUREM-MINE-APP"
            it.loadUrl(url)
        }
    }

    companion object
}
