package standard

import android.content.Context
import android.view.View
import com.alletia.flutter.im.R
import com.alletia.flutter.im.WebViewIds
import com.pichillilorenzo.flutter_inappwebview.in_app_webview.InAppWebView
import pip.player.BasePipController

/** Picture-in-picture controller that opens the play URL itself in the player web view. */
open class DefaultPlayerController(context: Context) : BasePipController(context) {
    private var webView: InAppWebView? = null

    override fun setupControls(pipView: View, showCloseButton: Boolean) {
        webView = pipView.findViewById(WebViewIds.webView)
        pipView.findViewById<View>(R.id.pip_close).visibility = if (showCloseButton) View.VISIBLE else View.GONE
    }

    override fun loadPlayUrl(playUrl: String?) {
        if (playUrl != null) webView?.loadUrl(playUrl)
    }

    override fun onPipRemoved() {
        val view = webView ?: return
        disposeWebView(view)
        webView = null
    }
}
