package com.alletia.meemo.appwidget.test

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.alletia.flutter.im.R
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Test screen: lists the app's native libraries with the smallest alignment of their loadable ELF
 * segments, and whether it fits 16 KB memory pages.
 */
class SoAlignmentTestActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = StringBuilder(getString(R.string.so_align_title))
        val libs = File(applicationInfo.nativeLibraryDir ?: "").listFiles { f -> f.name.endsWith(".so") } ?: emptyArray()
        for (lib in libs.sortedBy { it.name }) {
            val align = try { loadAlignment(lib) } catch (e: Exception) { -1L }
            text.append('\n').append(lib.name).append(": ")
                .append(if (align < 0) "unreadable" else "$align ${if (align >= PAGE_16K) "OK" else "NOT 16K"}")
        }
        if (libs.isEmpty()) text.append("\n-")
        setContentView(TextView(this).apply { setText(text) })
    }

    companion object {
        private const val PAGE_16K = 16384L

        /** The smallest p_align of the PT_LOAD program headers of an ELF file. */
        fun loadAlignment(file: File): Long = RandomAccessFile(file, "r").use { raf ->
            val ident = ByteArray(64).also { raf.readFully(it) }
            require(ident[0] == 0x7f.toByte() && ident[1] == 'E'.code.toByte()) { "not ELF" }
            val is64 = ident[4] == 2.toByte()
            val head = ByteBuffer.wrap(ident).order(if (ident[5] == 2.toByte()) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN)
            val phoff = if (is64) head.getLong(32) else head.getInt(28).toLong()
            val phentsize = head.getShort(if (is64) 54 else 42).toInt()
            val phnum = head.getShort(if (is64) 56 else 44).toInt()
            var min = Long.MAX_VALUE
            for (i in 0 until phnum) {
                val ph = ByteArray(phentsize).also { raf.seek(phoff + i * phentsize); raf.readFully(it) }
                val b = ByteBuffer.wrap(ph).order(head.order())
                if (b.getInt(0) != 1) continue
                min = minOf(min, if (is64) b.getLong(48) else b.getInt(28).toLong())
            }
            if (min == Long.MAX_VALUE) 0 else min
        }
    }
}
