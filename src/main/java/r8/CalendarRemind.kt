package r8

import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import org.json.JSONArray
import org.json.JSONObject
import java.util.TimeZone

/**
 * Keeps the club's event reminders in the device calendar. [updateRemind] takes one reminder or an
 * array of them as JSON: `{"id", "title", "desc", "startTime", "endTime" (ms), "remindMinutes"}`;
 * `"cancel": true` only removes it. A reminder replaces the event saved earlier under its id.
 */
object CalendarRemind {
    private const val TAG_PREFIX = "meemo_remind_"

    fun updateRemind(context: Context, json: String) {
        val text = json.trim()
        val items = if (text.startsWith("[")) JSONArray(text) else JSONArray().put(JSONObject(text))
        val resolver = context.contentResolver
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val tag = TAG_PREFIX + item.getString("id")
            resolver.delete(
                CalendarContract.Events.CONTENT_URI,
                "${CalendarContract.Events.CUSTOM_APP_PACKAGE}=? AND ${CalendarContract.Events.CUSTOM_APP_URI}=?",
                arrayOf(context.packageName, tag)
            )
            if (item.optBoolean("cancel")) continue
            val start = item.getLong("startTime")
            val event = ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, calendarId(context))
                put(CalendarContract.Events.TITLE, item.getString("title"))
                put(CalendarContract.Events.DESCRIPTION, item.optString("desc"))
                put(CalendarContract.Events.DTSTART, start)
                put(CalendarContract.Events.DTEND, item.optLong("endTime", start))
                put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
                put(CalendarContract.Events.HAS_ALARM, 1)
                put(CalendarContract.Events.CUSTOM_APP_PACKAGE, context.packageName)
                put(CalendarContract.Events.CUSTOM_APP_URI, tag)
            }
            val eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, event)
                ?: throw IllegalStateException("calendar refused event $tag")
            resolver.insert(CalendarContract.Reminders.CONTENT_URI, ContentValues().apply {
                put(CalendarContract.Reminders.EVENT_ID, eventUri.lastPathSegment!!.toLong())
                put(CalendarContract.Reminders.MINUTES, item.optInt("remindMinutes", 10))
                put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
            })
        }
    }

    /** The first calendar the user can write events to. */
    private fun calendarId(context: Context): Long {
        context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI, arrayOf(CalendarContract.Calendars._ID),
            "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL}>=?",
            arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()), null
        )?.use { if (it.moveToFirst()) return it.getLong(0) }
        throw IllegalStateException("no writable calendar")
    }
}
