/*
 * Formats a Double with two decimals in the default locale, e.g. 3.14159 gives "3.14" (or "3,14"
 * under a comma-decimal locale), falling back to toString on failure.
 */
package com.alletia.meemo.utils

object NumberFormatUtil {

    fun formatTwoDecimals(number: Double): String {
        try {
            return "%.2f".format(number)
        } catch (th: Throwable) {
            th.printStackTrace()
        }
        return number.toString()
    }
}
