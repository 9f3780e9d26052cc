/*
 * Gson adapter that writes a status as its int value and reads it back leniently, routing every
 * value through fromValue.
 */
package com.alletia.meemo.appwidget.calendar

import androidx.annotation.Keep

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

@Keep
class CalendarWidgetEventStatusAdapter : JsonDeserializer<CalendarWidgetEventStatus>,
    JsonSerializer<CalendarWidgetEventStatus> {

    override fun serialize(
        src: CalendarWidgetEventStatus,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        return JsonPrimitive(src.value)
    }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): CalendarWidgetEventStatus {
        // asString accepts both a JSON number and a numeric string, so 2 and "2" both give
        // EVENT_STATUS_ENDING; "2.0" or "abc" fail toIntOrNull, and an object or array makes
        // asString throw inside runCatching, so all of these become 0, which is
        // EVENT_STATUS_UNKNOWN.
        val intValue = runCatching { json.asString.toIntOrNull() }.getOrNull() ?: 0
        return CalendarWidgetEventStatus.fromValue(intValue)
    }
}
