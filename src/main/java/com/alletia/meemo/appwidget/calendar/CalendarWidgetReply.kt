package com.alletia.meemo.appwidget.calendar

import androidx.annotation.Keep
import com.alletia.meemo.appwidget.base.BaseWidgetReply

/** The activity calendar's answer: a window of days, each with its events. */
@Keep
class CalendarWidgetReply : BaseWidgetReply() {
    var cells: List<CalendarWidgetCell>? = null
    var statCookie: String = ""
    var config: CalendarWidgetConfig? = null
    var meta: CalendarWidgetMeta? = null

    fun eventsOf(cell: CalendarWidgetCell): List<CalendarWidgetEvent> = cell.events.orEmpty()
}

@Keep
class CalendarWidgetConfig {
    /** Page opened by events without their own landing page. */
    var defaultJump: String = ""
    var bigBackground: String = ""
}

/** One day: [id] is yyyyMMdd, [desc] the text shown (the day of month). */
@Keep
class CalendarWidgetCell {
    var id: Long = 0
    var desc: String = ""
    var descColor: String? = null
    var isSelected: Boolean = false
    var events: List<CalendarWidgetEvent>? = null

    fun isValid(): Boolean = id > 0

    fun countOf(status: CalendarWidgetEventStatus): Int = events.orEmpty().count { it.status == status }
}

@Keep
class CalendarWidgetEvent {
    var aid: String = ""
    var name: String = ""
    var desc: String = ""
    var descBgColor: String = ""
    var bgImg: String = ""
    var rewardIcon: String = ""
    var landingPage: String = ""
    var status: CalendarWidgetEventStatus = CalendarWidgetEventStatus.EVENT_STATUS_UNKNOWN
}
