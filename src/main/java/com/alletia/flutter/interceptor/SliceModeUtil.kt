package com.alletia.flutter.interceptor

import com.alletia.meemo.utils.FileUtil2
import com.alletia.meemo.utils.report.ReportUtil
import java.io.File

/** Checks of the slice-mode .so files and the report of a failed one. */
object SliceModeUtil {
    @Suppress("EnumEntryName")
    enum class CheckSence { exist, len, crc }

    /** Reports a .so that failed [sence], with its size on disk. */
    fun report(soFile: File, sence: CheckSence, desc: String, extra: String) {
        ReportUtil.reportEvent("ei", hashMapOf(
            "name" to "slice_so_check_failed",
            "scence" to sence.name,
            "id" to soFile.name,
            "size" to soFile.length().toString(),
            "desc" to desc,
            "extra" to extra,
        ))
    }

    /** The file's MD5 matches [expectMd5] (any case); a missing file or no expected value fails. */
    fun checkMd5(soFile: File, expectMd5: String): Boolean {
        if (expectMd5.isEmpty() || !soFile.exists()) return false
        return FileUtil2.getMd5(soFile).equals(expectMd5, true)
    }
}
