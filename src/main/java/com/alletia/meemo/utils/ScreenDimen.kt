/*
 * Scales pixel sizes to the screen, either by fixed width buckets or by the screen-to-design width
 * ratio, clamped and optionally capped.
 */
package com.alletia.meemo.utils

import android.content.Context
import androidx.annotation.Px
import com.alletia.common.log.TLog
import kotlin.math.min

object ScreenDimen {

    // Picks a fixed scale factor from the bucket that screenWidthPx falls into
    fun scaleByWidthBucket(value: Int, screenWidthPx: Int): Int {
        val scale = when {
            screenWidthPx >= 560 -> {
                1.68f
            }

            screenWidthPx >= 400 -> {
                1.48f
            }

            screenWidthPx >= 280 -> {
                1f
            }

            screenWidthPx >= 200 -> {
                0.87f
            }

            else -> {
                0.75f
            }
        }
        // Adding 0.5 before truncating rounds half up for non-negative values, e.g. value 10 at
        // width 450 gives 14.8 + 0.5 = 15.3, so 15.
        return (value * scale + 0.5f).toInt()
    }

    /**
     * Uses the shorter display side, so the result doesn't change with orientation. scale =
     * shortSide / designWidth, clamped to [minScale, maxScale]. For example, 1080 / 720 = 1.5, so
     * basePx 40 gives 60. A positive secondaryScale caps the result: 1.2 gives 48, and min(60, 48)
     * = 48.
     */
    fun calcSizeByScreenWidth(@Px basePx: Int, context: Context, designWidth: Int=720, minScale: Float = 0.75f, maxScale: Float = 2f, secondaryScale: Float = -1f) : Int {
        val dm = context.resources.displayMetrics
        val screenWidthPx = min(dm.widthPixels, dm.heightPixels)

        val scale = (screenWidthPx * 1f / designWidth).coerceIn(minScale, maxScale)
        val baseResult = (basePx * scale + 0.5f).toInt()
        val result = if (secondaryScale>0) {
            val secondaryResult = (basePx * secondaryScale + 0.5f).toInt()
            min(baseResult, secondaryResult)
        } else baseResult
        TLog.d("DimenUtil", "calcSizeByScreenWidth basePx=${basePx} screenWidthPx=${screenWidthPx} scale=${scale} rawResult=$baseResult result=$result densityDpi=${dm.densityDpi} density=${dm.density}")
        return result
    }
}
