/*
 * Event status enum whose int values, not its names, are the serialized form; fromValue maps any
 * unknown int to EVENT_STATUS_UNKNOWN.
 */
package com.alletia.meemo.appwidget.calendar

import androidx.annotation.Keep

import com.google.gson.annotations.JsonAdapter

/**
 * 事件状态，按整数值序列化（见 [CalendarWidgetEventStatusAdapter]）。
 */
@JsonAdapter(CalendarWidgetEventStatusAdapter::class)
@Keep
enum class CalendarWidgetEventStatus(val value: Int) {
    EVENT_STATUS_UNKNOWN(0),       // 未知
    EVENT_STATUS_IN_PROGRESS(1),   // 进行中
    EVENT_STATUS_ENDING(2),        // 即将结束
    EVENT_STATUS_NEW_TODAY(3);     // 今日新增

    companion object {
        fun fromValue(value: Int): CalendarWidgetEventStatus {
            // Scans the four entries; for example 5 or -1 matches none and yields
            // EVENT_STATUS_UNKNOWN instead of throwing.
            return CalendarWidgetEventStatus.values().firstOrNull { it.value == value } ?: EVENT_STATUS_UNKNOWN
        }
    }
}
