/*
 * Decodes one rectangle of an image whose encoded bytes sit at a native address, and returns the
 * pixels to Dart. The address, length and all four edges are required, and a missing one is
 * answered with an empty string. The optional target size, rotation degree and down-sample
 * threshold are passed straight to RegionDecoder.decode. A result is described as an rgba8888
 * buffer with its width and height. The bitmap is kept in ImageCache under the builder's id, and
 * every reply goes through runOnMainThread.
 */
package com.tencent.kk_image.region

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import com.tencent.kk_image.util.NativeBitmapUtil
import k9.ImageCache
import k9.ImageInfoBuilder
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class RegionDecodeTask(call: MethodCall, result: MethodChannel.Result) : BaseDecodeTask(call, result) {
    override fun decodeRegionByAddress() {
        // Read as a Number and then widened, so an address the codec sends as an Int is still
        // accepted as a Long.
        val addr = call.argument<Number>("address")?.toLong()
        val size = call.argument<Int>("length")
        if (addr == null || size == null) {
            runOnMainThread { result.success("") }
            return
        }
        val left = call.argument<Int>("left")
        val top = call.argument<Int>("top")
        val right = call.argument<Int>("right")
        val bottom = call.argument<Int>("bottom")
        // All four edges must be present. For example, left=0, top=0, right=100 and bottom=null
        // logs the values and replies with "".
        val region = if (left != null && top != null && right != null && bottom != null) {
            Rect(left, top, right, bottom)
        } else {
            Log.e("KKImagePlugin", "handleRegionDecodeAddr err with region left=$left, top=$top, right=$right, bottom=$bottom")
            runOnMainThread { result.success("") }
            return
        }
        // Any of these may be null, and RegionDecoder receives them unchanged.
        val targetWidth: Int? = call.argument<Int>("cacheWidth")
        val targetHeight: Int? = call.argument<Int>("cacheHeight")
        val degree = call.argument<Int>("degree")
        val sampleThreshold = call.argument<Number>("downSampleThreshold")?.toFloat()
        val decodedBitmap = RegionDecoder.decode(addr, size, region, targetWidth, targetHeight, degree, sampleThreshold)
        callback(decodedBitmap, result)
    }

    private fun callback(bitmap: Bitmap?, result: MethodChannel.Result) {
        val retValue: Any
        if (bitmap != null) {
            val imageInfoBuilder = ImageInfoBuilder()
            val buffer = NativeBitmapUtil.getBitmapBuffer(bitmap)
            imageInfoBuilder.setBuffer(buffer)
            imageInfoBuilder.setFormat("rgba8888")
            imageInfoBuilder.setWidth(bitmap.width)
            imageInfoBuilder.setHeight(bitmap.height)
            retValue = imageInfoBuilder.build()
            // Caching the bitmap under the builder's id lets KKImagePlugin's releaseImage drop it
            // later by that id.
            ImageCache.put(imageInfoBuilder.getId(), bitmap)
        } else {
            Log.e("KKImagePlugin", "Region decode by addr failed")
            // A failed decode is answered with "", the same empty reply used for missing
            // arguments.
            retValue = ""
        }
        // The reply is posted through runOnMainThread because this task can run off the main
        // thread once RegionDecodeRunner has queued it.
        runOnMainThread {
            result.success(retValue)
        }
    }
}
