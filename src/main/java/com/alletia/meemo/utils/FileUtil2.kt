/*
 * Computes file checksums (CRC32 as a number, MD5 as hex text), deletes directory trees, and reads
 * a file's size and extension. toHex serves only getMd5, turning the digest bytes into text. The
 * two hashing methods both stream the file through a fixed buffer and close it in finally, but
 * handle errors differently: getCrc32 lets I/O exceptions reach the caller, while getMd5 catches
 * every failure and returns null.
 */
package com.alletia.meemo.utils

import android.text.TextUtils
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.zip.CRC32

object FileUtil2 {
    private val HEX_DIGITS =
        arrayOf(
            "0",
            "1",
            "2",
            "3",
            "4",
            "5",
            "6",
            "7",
            "8",
            "9",
            "A",
            "B",
            "C",
            "D",
            "E",
            "F"
        )

    /**
     * Returns null for a null or empty array. Masking with 0xFF turns a negative byte into 0..255,
     * and one-digit results get a leading zero so each byte takes exactly two lowercase
     * characters, e.g. byte -1 gives "ff" and byte 10 gives "0a".
     */
    private fun toHex(bytes: ByteArray?): String? {
        if (bytes == null || bytes.isEmpty()) return null

        val ret = StringBuilder()
        for (aByte in bytes) {
            val hexString = Integer.toHexString(0xFF and aByte.toInt())
            if (hexString.length == 1) {
                ret.append("0")
            }

            ret.append(hexString)
        }
        return ret.toString()
    }

    /**
     * Deletes depth first, because File.delete fails on a non-empty directory. If listFiles
     * returns null the directory itself is still attempted. The Boolean results of delete are
     * ignored, so partial failures are silent.
     */
    fun deleteRecursive(rootFile: File) {
        if (rootFile.isDirectory) {
            val files = rootFile.listFiles()
            if (files != null) {
                for (file in files) {
                    deleteRecursive(file)
                }

                rootFile.delete()
            } else {
                rootFile.delete()
            }
        } else {
            rootFile.delete()
        }
    }

    /**
     * Reads the file in 64 KiB chunks. A missing or unreadable file throws to the caller; the
     * stream is still closed in finally. The unsigned 32-bit checksum comes back in a Long.
     */
    fun getCrc32(filePath: String): Long {
        val crc = CRC32()

        var fis: FileInputStream? = null

        try {
            fis = FileInputStream(filePath)
            val buffer = ByteArray(65536)
            do {
                val bytesRead = fis.read(buffer)
                if (bytesRead == -1) {
                    break
                }
                // Only bytesRead bytes are fed, since the tail of the buffer can hold data from an
                // earlier, longer read.
                crc.update(buffer, 0, bytesRead)
            } while (true)
        } finally {
            fis?.close()
        }

        return crc.value
    }

    /**
     * Returns 32 hex characters for the 16-byte digest, or null when the file can't be opened or
     * read, since every Throwable is caught and only printed.
     */
    fun getMd5(soFile: File): String? {
        var input: FileInputStream? = null

        var md5: String? = null
        try {
            input = FileInputStream(soFile)
            val buffer = ByteArray(1024)
            val digest = MessageDigest.getInstance("MD5")
            var len: Int
            while ((input.read(buffer).also { len = it }) != -1) {
                digest.update(buffer, 0, len)
            }
            md5 = toHex(digest.digest())
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            try {
                input?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return md5
    }

    /**
     * An empty path gives 0 without touching the file system; File.length also returns 0 for a
     * file that doesn't exist.
     */
    fun getFileSize(filePath: String): Long {
        if (!TextUtils.isEmpty(filePath)) {
            val file = File(filePath)
            return file.length()
        }
        return 0
    }

    /**
     * Takes the text after the last dot, so "a.tar.gz" gives "gz", "name." gives "" and a path
     * with no dot gives "".
     */
    fun getFileExtension(filePath: String): String {
        val lastDotIndex = filePath.lastIndexOf('.')
        if (lastDotIndex >= 0) {
            return filePath.substring(lastDotIndex + 1)
        }
        return ""
    }
}
