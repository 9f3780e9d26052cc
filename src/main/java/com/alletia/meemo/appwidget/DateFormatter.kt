package com.alletia.meemo.appwidget

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Times as widgets show them. */
object DateFormatter {
    /** "HH:mm:ss" of a time in ms. */
    fun timeOnly(time: Long): String = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(time))
}
