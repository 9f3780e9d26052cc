package color

import android.graphics.Color

/** Colour arithmetic. */
object ColorMath {
    /** Relative luminance of a colour, 0 (black) to 1 (white). */
    fun luminance(color: Int): Double = Color.luminance(color).toDouble()
}
