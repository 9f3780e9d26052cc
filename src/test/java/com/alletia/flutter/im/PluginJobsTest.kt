package com.alletia.flutter.im

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import k9.ImageCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PluginJobsTest {
    private val club = Robolectric.buildActivity(SNSFlutterActivity::class.java).setup().get()
    private val engine = club.flutterEngine

    @Test
    fun calendarRemindReplacesTheEventAndSetsItsReminder() {
        val calendar = Robolectric.setupContentProvider(FakeProvider::class.java, CalendarContract.AUTHORITY)
        val json = """{"id":"a1","title":"Season opens","startTime":1700000000000,"remindMinutes":30}"""
        assertEquals(true, engine.callFromDart("plugins.meemo.sirius/calendar_tools", "updateCalendarRemind", json).value)
        assertEquals(1, calendar.deleted)
        val (eventUri, event) = calendar.inserted[0]
        assertEquals(CalendarContract.Events.CONTENT_URI, eventUri)
        assertEquals(3L, event.getAsLong(CalendarContract.Events.CALENDAR_ID))
        assertEquals(30, calendar.inserted[1].second.getAsInteger(CalendarContract.Reminders.MINUTES))
        assertEquals(false, engine.callFromDart("plugins.meemo.sirius/calendar_tools", "updateCalendarRemind", "{}").value)
    }

    @Test
    fun mediaPickerCopiesThePickedImageAndChecksLimits() {
        Robolectric.setupContentProvider(FakeProvider::class.java, "media.test")
        val channel = "sirius.media_picker/system_picker"
        val first = engine.callFromDart(channel, "pick", mapOf("pickType" to 1, "maxCount" to 2))
        assertEquals("PICK_IN_PROGRESS", engine.callFromDart(channel, "pick", null).errorCode)
        val started = shadowOf(club).nextStartedActivityForResult
        val one = Intent().setData(Uri.parse("content://media.test/images/1"))
        shadowOf(club).receiveResult(started.intent, Activity.RESULT_OK, one)
        val end = System.currentTimeMillis() + 5000
        while (!first.done && System.currentTimeMillis() < end) { shadowOf(club.mainLooper).idle(); Thread.sleep(10) }
        @Suppress("UNCHECKED_CAST")
        val item = (first.value as List<Map<String, Any?>>).single()
        // the copy is named by a UUID and the source's extension only
        assertTrue(item["path"] as String, (item["path"] as String).matches(Regex("${club.cacheDir.path}/photo_picker/[0-9a-f-]{36}\\.png")))
        assertEquals(64, item["width"])
        assertEquals("shot.2024.png", item["fileName"])

        val second = engine.callFromDart(channel, "pick", mapOf("maxImageCount" to 3, "alreadyImageCount" to 3))
        val again = shadowOf(club).nextStartedActivityForResult
        shadowOf(club).receiveResult(again.intent, Activity.RESULT_OK, one)
        while (!second.done && System.currentTimeMillis() < end + 5000) { shadowOf(club.mainLooper).idle(); Thread.sleep(10) }
        assertEquals("CONSTRAINT_IMAGE_COUNT_EXCEED", second.errorCode)
    }

    @Test
    fun kkImageDecodesARegionFromDartMemoryAndReleasesIt() {
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        val out = java.io.ByteArrayOutputStream()
        android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
        val png = out.toByteArray()
        val address = unsafe.allocateMemory(png.size.toLong())
        png.forEachIndexed { i, b -> unsafe.putByte(address + i, b) }
        val args = mapOf("address" to address, "length" to png.size, "left" to 0, "top" to 0, "right" to 20,
            "bottom" to 10, "cacheWidth" to 10, "cacheHeight" to 5, "degree" to 0, "downSampleThreshold" to 1.0)
        @Suppress("UNCHECKED_CAST")
        val info = engine.callFromDart("kk_image", "decodeImageRegion", args).value as Map<String, Any?>
        unsafe.freeMemory(address)
        assertEquals(10, info["width"])
        assertEquals(200, (info["buffer"] as ByteArray).size)
        val id = info["id"] as Long
        engine.callFromDart("kk_image", "releaseImage", mapOf("id" to id))
        assertNull(ImageCache.get(id))
        assertEquals("notImplemented", engine.callFromDart("kk_image", "nope").errorCode)
    }
}
