/*
 * Routes calls on the "kk_image" channel. Region decodes are queued on RegionDecodeRunner together
 * with their Result, and the task answers later. The version, memory-limit and release calls are
 * answered at once. Decoded bitmaps stay in ImageCache under an id until "releaseImage" drops
 * them.
 */
package com.tencent.kk_image

import com.tencent.kk_image.region.RegionDecodeRunner
import com.tencent.kk_image.region.RegionDecodeTask
import k9.ImageCache
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class KKImagePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel

    private fun releaseImage(call: MethodCall, result: MethodChannel.Result) {
        // The id is read as a Number and then widened, so it is accepted whether the codec
        // delivers it as an Int or a Long.
        val imageId = call.argument<Number?>("id")?.toLong()
        if (imageId != null) {
            ImageCache.release(imageId)
        }
        // A missing id still gets a null success, so the Dart caller is always answered.
        result.success(null)
    }


    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "kk_image")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getPlatformVersion" -> {
                result.success("Android ${android.os.Build.VERSION.RELEASE}")
            }

            "decodeImageRegion" -> {
                // No reply is sent here. The queued task answers the Result once decoding
                // finishes.
                RegionDecodeRunner.submit(RegionDecodeTask(call, result))
            }

            "getMaxMemory" -> {
                // maxMemory is a Long count of bytes, and toInt narrows it to 32 bits.
                result.success(Runtime.getRuntime().maxMemory().toInt())
            }

            "releaseImage" -> {
                releaseImage(call, result)
            }

            else -> {
                result.notImplemented()
            }
        }

    }
}
