package com.alletia.meemo.appwidget

import android.appwidget.AppWidgetManager
import android.view.View
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The view the launcher shows for widget [id] once [done] holds, waiting up to 5 s for the widget's fetch. */
fun awaitWidgetView(manager: AppWidgetManager, id: Int, done: (View) -> Boolean): View {
    repeat(100) {
        ShadowLooper.idleMainLooper()
        val v = shadowOf(manager).getViewFor(id)!!
        if (done(v)) return v
        Thread.sleep(50)
    }
    return shadowOf(manager).getViewFor(id)!!
}
