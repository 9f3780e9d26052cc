/*
 * Shows and removes a floating picture-in-picture window: an inflated layout holding a web view,
 * added through WindowManager as an overlay. A companion factory picks a concrete controller by an
 * integer type. showPipVideo first removes any existing window, then inflates the layout and lets
 * the subclass wire its controls. It configures the web view, attaches drag, open, close and tap
 * handlers, asks the subclass to load the URL and adds the window last. removePipVideo detaches
 * the window and then calls onPipRemoved. pipVideoView and controlView are shared by all handlers,
 * and a main-looper handler hides the control view after a delay.
 */
package pip.player

import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import pelretec.SurfaceViewPlayerController

import standard.DefaultPlayerController

import app.assets.OverlayPermission

import logging.LogUtil

import com.pichillilorenzo.flutter_inappwebview.in_app_webview.InAppWebView
import com.pichillilorenzo.flutter_inappwebview.in_app_webview.InAppWebViewOptions
import com.alletia.common.log.TLog
import com.alletia.flutter.MeemoSDK
import com.alletia.flutter.im.R
import com.alletia.flutter.pip.view.CoverView

import listener.PositionListener

import texture.TextureViewPlayerController

abstract class BasePipController(context: Context) {
    companion object PlayerControllerFactory {
        /**
         * Only types 1, 2 and 3 produce a controller; any other value, such as 0, returns null, so
         * callers must handle a missing controller.
         */
        fun createController(context: Context, type: Int): BasePipController? {
            return when (type) {
                1 -> DefaultPlayerController(context)
                3 -> TextureViewPlayerController(context)
                2 -> SurfaceViewPlayerController(context)
                else -> null
            }
        }
    }

    protected var logTag = "BasePlayerController"
    private val windowManager: WindowManager

    /**
     * 画中画播放视图
     */
    private var pipVideoView: View? = null

    /**
     * 画中画控球视图
     */
    private var controlView: View? = null

    /**
     * 处理控制view显示的时候，在一定时间内没操作就隐藏它
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Message 4 is posted by onControlViewClick with a 3000 ms delay, so the control view
            // hides itself about three seconds after it was shown.
            if (msg.what == 4) {
                controlView?.visibility = View.GONE
            }
        }
    }

    // 优先使用 ApplicationContext
    private val appContext = context.applicationContext ?: context

    /**
     * The window manager comes from the context passed in, while inflation and resources later use
     * appContext.
     */
    init {
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    /**
     * 画中画视图移除
     */
    protected abstract fun onPipRemoved()

    protected abstract fun loadPlayUrl(playUrl: String?)

    protected fun getAppContext(): Context {
        return appContext
    }

    /**
     * 画中画视图拖动监听
     */
    inner class DragListener(private val params: WindowManager.LayoutParams) : PositionListener {
        /**
         * The offsets are subtracted because the BOTTOM|RIGHT gravity set in showPipVideo makes x
         * and y distances from the bottom-right corner; for example, x=20 with dx=5 becomes x=15.
         * The params object is the same one passed to addView, so each update moves the live
         * window.
         */
        override fun onPositionUpdate(dx: Float, dy: Float) {
            params.x -= dx.toInt()
            params.y -= dy.toInt()
            windowManager.updateViewLayout(pipVideoView, params)
        }
    }

    private fun onControlViewClick(controller: BasePipController, v: View) {
        // Toggles the control view. When it becomes visible, a hide is scheduled 3000 ms later;
        // when it is hidden, any pending hide is cancelled so an old timer cannot fire after a
        // later show.
        controlView!!.visibility = if (controlView!!.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        if (controlView!!.visibility == View.VISIBLE) {
            controller.handler.sendEmptyMessageDelayed(4, 3000)
        } else {
            controller.handler.removeMessages(4)
        }
    }

    protected abstract fun setupControls(pipView: View, showCloseButton: Boolean)

    /**
     * 移除画中画视频
     */
    fun removePipVideo() {
        TLog.d(logTag, "removePipPlayVideo: mPipVideoView=$pipVideoView")
        if (pipVideoView != null) {
            try {
                // removeViewImmediate detaches synchronously, and onPipRemoved runs only if that
                // call did not throw.
                windowManager.removeViewImmediate(pipVideoView)
                pipVideoView = null
                onPipRemoved()
            } catch (t: Throwable) {
                LogUtil.logError(logTag, "removePipPlayVideo", t)
            }
        }
        // The reference is cleared even after a failed removal, so the next showPipVideo does not
        // try to remove the same view again.
        pipVideoView = null
    }

    /**
     * 显示画中画播放
     *
     * @param playUrl                       播放地址
     * @param hardwareAcceleration          为 true 时使用硬件层，false 时使用软件层，null 时不设置
     * @param args                          拼接到直播详情页链接上的参数
     */
    fun showPipVideo(
        playUrl: String,
        logoImageUrl: String?,
        showCloseButton: Boolean,
        hardwareAcceleration: Boolean?,
        args: Map<*, *>
    ) {
        TLog.d(logTag, "showPipPlayVideo: playUrl=$playUrl")
        // Any current window is torn down first, so the controller holds at most one overlay at a
        // time.
        if (pipVideoView != null) {
            try {
                removePipVideo()
            } catch (ignored: Exception) {
            }
        }

        try {
            val winType = OverlayPermission.overlayWindowType(appContext)
            // A window type of -1 means no overlay type is available; in that case nothing is
            // inflated or shown.
            if (-1 != winType) {
                // The view is inflated without a parent because it becomes the root of its own
                // window.
                pipVideoView = LayoutInflater.from(appContext).inflate(R.layout.pip_layout, null, false)
                if (null != pipVideoView) {
                    controlView = pipVideoView!!.findViewById(R.id.pip_control)
                    // controlView is looked up before setupControls, so the subclass sees a fully
                    // inflated layout.
                    setupControls(pipVideoView!!, showCloseButton)
                    val params = WindowManager.LayoutParams()
                    val webView = pipVideoView!!.findViewById<InAppWebView>(R.id.pip_web_view)
                    // An options object is created when missing so that
                    // mediaPlaybackRequiresUserGesture can be turned off, letting the video start
                    // without a tap.
                    if (webView.options == null) {
                        webView.options = InAppWebViewOptions()
                    }
                    webView.options?.mediaPlaybackRequiresUserGesture = false
                    webView.prepare()

                    /** 关闭画中画 */
                    pipVideoView!!.findViewById<View>(R.id.pip_close).setOnClickListener { onCloseClick(this, it) }
                    val coverView = pipVideoView!!.findViewById<CoverView>(R.id.pip_cover)
                    coverView.setOnPositionUpdateListener(DragListener(params))

                    val extra = pipVideoView!!.findViewById<View>(R.id.pip_open)
                    // 点击打开直播详情页
                    extra.setOnClickListener { v -> onOpenClick(webView, args, this@BasePipController, v) }

                    // A tap on the cover toggles the controls, while drags on the same view go to
                    // the DragListener.
                    coverView.setOnClickListener { v -> onControlViewClick(this@BasePipController, v) }

                    // The subclass loads the URL before the window is added to the screen.
                    loadPlayUrl(playUrl)

                    // 不获取焦点，窗口外的触摸事件交给后面的窗口处理
                    params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE

                    // 设置window type
                    params.type = winType

                    params.format = PixelFormat.TRANSPARENT
                    params.gravity = Gravity.BOTTOM or Gravity.RIGHT
                    // pip_margin is used for both offsets, measured from the bottom-right corner
                    // because of the gravity above.
                    params.x = appContext.resources.getDimensionPixelSize(R.dimen.pip_margin)
                    params.y = appContext.resources.getDimensionPixelSize(R.dimen.pip_margin)
                    params.width = appContext.resources.getDimensionPixelSize(R.dimen.pip_width)
                    params.height = appContext.resources.getDimensionPixelSize(R.dimen.pip_height)

                    // A null value leaves the web view's layer type unchanged.
                    if (null != hardwareAcceleration) {
                        if (hardwareAcceleration) {
                            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                        } else {
                            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                        }
                    }

                    // The window is added only after every parameter is set; any exception from
                    // the steps above is caught and logged below.
                    windowManager.addView(pipVideoView, params)
                }
            }
        } catch (e: Exception) {
            LogUtil.logError(logTag, "showPipPlayVideo", e)
        }

    }

    private class DisposingWebViewClient(private val inAppWebView: InAppWebView) : WebViewClient() {
        /**
         * Runs when the page loaded by disposeWebView finishes, so the web view is disposed and
         * destroyed only after it has navigated away from the player page.
         */
        override fun onPageFinished(view: WebView, url: String) {
            inAppWebView.dispose()
            inAppWebView.destroy()
        }
    }

    /**
     * webView Dispose处理
     *
     * @param webView InAppWebView
     */
    fun disposeWebView(webView: InAppWebView) {
        // Disposes the library clients and the bridge, replaces them with plain clients, turns off
        // JavaScript and loads about:blank. DisposingWebViewClient completes the teardown when
        // that blank page finishes loading.
        webView.inAppWebViewChromeClient.dispose()
        webView.inAppWebViewClient.dispose()
        webView.javaScriptBridgeInterface.dispose()
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = DisposingWebViewClient(webView)
        webView.settings.javaScriptEnabled = false
        webView.loadUrl("about:blank")
    }

    /**
     * 画中画关闭事件
     *
     * @param view View
     */
    private fun onCloseClick(controller: BasePipController, view: View) {
        controller.removePipVideo()
    }

    /**
     * 打开直播详情页
     *
     * @param view View
     */
    private fun onOpenClick(webView: InAppWebView, args: Map<*, *>, controller: BasePipController, view: View) {
        // Calls the page's stopVideo() function to halt playback before the detail page opens.
        webView.evaluateJavascript("stopVideo()", null, null)
        // Builds the query string from args; for example, {id=7, from=pip} yields
        // "...?id=7&from=pip&", with a trailing ampersand after the last pair.
        val path = StringBuilder("igamesdk://meemo/live_detail?")
        for ((key, value) in args) {
            path.append(key).append("=").append(value).append("&")
        }
        TLog.d(controller.logTag, "showPipPlayVideo: path=$path")
        // The detail page is opened with the application context, and then the floating window is
        // removed.
        MeemoSDK.openUrl(controller.appContext, path.toString())
        controller.removePipVideo()
    }
}
