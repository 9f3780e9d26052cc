package com.alletia.flutter.im

/** View ids of the web views the SDK's layouts hold. */
object WebViewIds {
    /** The player web view of the picture-in-picture window. */
    val webView = R.id.pip_web_view
}
