package com.alletia.meemo.appwidget.calendar

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import calendarutil.CalendarDates
import com.alletia.meemo.CommunityServer
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.awaitWidgetView
import com.alletia.meemo.utils.UserMgr
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CalendarWidgetTest {
    private lateinit var app: Application
    private val server = CommunityServer()

    private fun dayId(offset: Int): Long {
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }
        return c.get(Calendar.YEAR) * 10000L + (c.get(Calendar.MONTH) + 1) * 100L + c.get(Calendar.DAY_OF_MONTH)
    }

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        server.start()
        UserMgr.instance.init("/home?openid=o1&uid=u1")
        val cells = (0 until 14).joinToString(",") { i ->
            val events = if (i == 1) """[{"aid":"a1","name":"Double XP","status":3,"landingPage":"igamesdk://meemo/event?id=a1"},{"aid":"a2","name":"Last call","status":"2"}]""" else "[]"
            """{"id":${dayId(i)},"desc":"D$i","events":$events}"""
        }
        server.answers["/widget/calendar"] = """{"code":0,"data":{"md5":"c1","statCookie":"sc","cells":[$cells]}}"""
    }

    @After
    fun tearDown() = server.shutdown()

    private fun text(root: View, id: Int) = (root.findViewById<View>(id) as TextView).text.toString()

    @Test
    fun updateDrawsDaysThenSelectingADayAndBackToToday() {
        val manager = AppWidgetManager.getInstance(app)
        val id = shadowOf(manager).createWidget(MeemoActivityCalendarWidget::class.java, R.layout.meemo_calendar_widget)
        var view = awaitWidgetView(manager, id) { text(it, R.id.cellText1) == "D1" }
        assertEquals("D13", text(view, R.id.cellText13))
        assertEquals("1", text(view, R.id.cellBadge1))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.cellBadgeAlt1)!!.visibility)
        assertEquals(CalendarDates.title(app, dayId(0)), text(view, R.id.backTitle))
        assertTrue(view.findViewById<View>(R.id.cellBg1)!!.hasOnClickListeners())

        val widget = MeemoActivityCalendarWidget::class.java
        app.sendBroadcast(Intent(app, widget).setAction("com.alletia.meemo.calendar.select_day")
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("day_index", 1).putExtra("cell_id", dayId(1)))
        view = awaitWidgetView(manager, id) { text(it, R.id.backTitle) == CalendarDates.title(app, dayId(1)) }
        assertEquals(CalendarDates.title(app, dayId(1)), text(view, R.id.backTitle))

        // the list of the selected day
        val listIntent = Intent(app, CalendarListWidgetService::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("selected_cell_id", dayId(1))
        val factory = Robolectric.buildService(CalendarListWidgetService::class.java, listIntent).create().get().onGetViewFactory(listIntent)
        factory.onCreate()
        assertEquals(2, factory.count)
        val row = factory.getViewAt(0).apply(app, null)!!
        assertEquals("Double XP", text(row, R.id.titleText))
        assertEquals(app.getString(R.string.meemo_status_new_today), text(row, R.id.labelText))

        app.sendBroadcast(Intent(app, widget).setAction("com.alletia.meemo.calendar.back_to_today")
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        view = awaitWidgetView(manager, id) { text(it, R.id.backTitle) == CalendarDates.title(app, dayId(0)) }
        assertEquals(CalendarDates.title(app, dayId(0)), text(view, R.id.backTitle))
    }
}
