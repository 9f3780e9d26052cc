package texture

import android.content.Context
import android.view.View
import standard.DefaultPlayerController

/** Picture-in-picture controller that draws the player web view through a hardware texture layer. */
class TextureViewPlayerController(context: Context) : DefaultPlayerController(context) {
    override fun setupControls(pipView: View, showCloseButton: Boolean) {
        super.setupControls(pipView, showCloseButton)
        pipView.findViewById<View>(com.alletia.flutter.im.WebViewIds.webView).setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }
}
