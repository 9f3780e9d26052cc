/*
 * Mutable holder for the panel's display metadata with a default for every field; each legend
 * entry carries a status that starts as EVENT_STATUS_UNKNOWN.
 */
package com.alletia.meemo.appwidget.calendar

import androidx.annotation.Keep

/**
 * 面板展示元信息：标题、表头、图例。
 */
@Keep
class CalendarWidgetMeta {

    /**
     * When read by Gson, the legend status goes through the enum's int adapter, so an unrecognised
     * value falls back to EVENT_STATUS_UNKNOWN.
     */
    @Keep
    class CalendarWidgetLegend {
        /** 图例名称 */
        var name: String = ""
        /** 颜色 */
        var color: String = ""
        /** 事件状态 */
        var status: CalendarWidgetEventStatus = CalendarWidgetEventStatus.EVENT_STATUS_UNKNOWN
    }

    /** 标题 */
    var title: Int = 0
    /** 表头 */
    var tableHeader: List<String>? = null
    /** 图例信息 */
    var legend: List<CalendarWidgetLegend>? = null

    /** 当前服务器时间 */
    var curSvrDate: Long = 0
}
