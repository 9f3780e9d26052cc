package com.alletia.meemo.appwidget.calendar

import android.content.Intent
import android.widget.RemoteViewsService

/** Serves the event list of the calendar widget's selected day. */
class CalendarListWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = CalendarListFactory(applicationContext, intent)
}
