package com.alletia.meemo.appwidget.friend

import android.content.Intent
import android.widget.RemoteViewsService

/** Serves the friend widget's list. */
class FriendWidgetListService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = FriendWidgetListFactory(applicationContext, intent)
}
