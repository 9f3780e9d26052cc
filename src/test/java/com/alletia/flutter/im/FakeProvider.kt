package com.alletia.flutter.im

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

/** A media store and calendar for tests: one writable calendar, PNG images, kept inserts. */
class FakeProvider : ContentProvider() {
    val inserted = ArrayList<Pair<Uri, ContentValues>>()
    var deleted = 0

    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/png"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        if (uri.path!!.contains("calendars")) return MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(3L)) }
        return MatrixCursor(projection).apply {
            addRow(projection!!.map {
                when (it) {
                    MediaStore.MediaColumns.WIDTH -> 64
                    MediaStore.MediaColumns.HEIGHT -> 48
                    MediaStore.MediaColumns.DISPLAY_NAME -> "shot.2024.png"
                    else -> 4
                }
            }.toTypedArray())
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        inserted.add(uri to values!!)
        return ContentUris.withAppendedId(uri, inserted.size.toLong())
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 1.also { deleted++ }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = File.createTempFile("pick", ".png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }
}
