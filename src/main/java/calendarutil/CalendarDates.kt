package calendarutil

import android.content.Context
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Calendar days as ids of the form yyyyMMdd (20261214), and their names in the device language. */
object CalendarDates {
    private fun locale(context: Context): Locale = context.resources.configuration.locales[0]

    private fun calendarOf(dayId: Long): Calendar = Calendar.getInstance().apply {
        clear()
        set((dayId / 10000).toInt(), (dayId / 100 % 100).toInt() - 1, (dayId % 100).toInt())
    }

    fun todayId(): Long {
        val c = Calendar.getInstance()
        return c.get(Calendar.YEAR) * 10000L + (c.get(Calendar.MONTH) + 1) * 100L + c.get(Calendar.DAY_OF_MONTH)
    }

    /** Month 1..12 of a day id. */
    fun monthOf(dayId: Long): Int = (dayId / 100 % 100).toInt()

    fun monthName(context: Context, month: Int): String = DateFormatSymbols.getInstance(locale(context)).months[(month - 1).coerceIn(0, 11)]

    /** Short weekday names, Monday first. */
    fun weekdayHeaders(context: Context): List<String> {
        val names = DateFormatSymbols.getInstance(locale(context)).shortWeekdays
        return listOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY).map { names[it] }
    }

    /** e.g. "December 14". */
    fun title(context: Context, dayId: Long): String =
        SimpleDateFormat("MMMM d", locale(context)).format(calendarOf(dayId).time)

    /** The weekday name, e.g. "Monday". */
    fun subtitle(context: Context, dayId: Long): String =
        SimpleDateFormat("EEEE", locale(context)).format(calendarOf(dayId).time)
}
