package com.alletia.meemo.appwidget

/** Layouts of the widgets. */
object LayoutIds {
    val calendarEmptyItem = R.layout.meemo_calendar_empty_item
    val calendarLayout = R.layout.meemo_calendar_widget
    val itemLayout = R.layout.meemo_calendar_item
    val refreshLayout = R.layout.meemo_commercial_refresh
    val refreshLayoutDark = R.layout.meemo_commercial_refresh_dark
    val widgetExceptionState = R.layout.meemo_widget_exception
    val widgetNoAuth = R.layout.meemo_widget_no_auth
    val friendLayout = R.layout.meemo_friend_widget
    val friendItem = R.layout.meemo_friend_item
    val commercialLayout = R.layout.meemo_commercial_widget
    val pkLayout = R.layout.meemo_pk_widget
}
