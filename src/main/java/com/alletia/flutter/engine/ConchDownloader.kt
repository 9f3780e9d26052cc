package com.alletia.flutter.engine

import android.content.Context
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.ThreadPoolUtil
import com.alletia.meemo.utils.config.PBConfigMgr
import java.io.File
import java.net.URL
import java.util.zip.ZipInputStream

/**
 * Downloads the remote Flutter resource package (config key "conch_res_url", a zip) and unpacks
 * it into [packageDir], where [AssetsLoader] finds it. Nothing happens while the key is unset.
 */
object ConchDownloader {
    private const val TAG = "ConchDownloader"
    private var appContext: Context? = null

    @Volatile
    private var downloading = false

    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    fun packageDir(context: Context): File = File(context.filesDir, "conch")

    fun startDownload() {
        val context = appContext ?: return
        val url = PBConfigMgr.getInstance().getString("conch_res_url", "")
        if (url.isEmpty() || downloading) return
        downloading = true
        ThreadPoolUtil.execute {
            try {
                val tmp = File(context.filesDir, "conch_tmp")
                tmp.deleteRecursively()
                ZipInputStream(URL(url).openStream()).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        val out = File(tmp, entry.name)
                        val root = tmp.canonicalPath
                        if (out.canonicalPath != root && !out.canonicalPath.startsWith(root + File.separator)) {
                            throw IllegalStateException("entry outside package folder: ${entry.name}")
                        }
                        if (entry.isDirectory) out.mkdirs() else {
                            out.parentFile?.mkdirs()
                            out.outputStream().use { zip.copyTo(it) }
                        }
                        entry = zip.nextEntry
                    }
                }
                val dir = packageDir(context)
                dir.deleteRecursively()
                tmp.renameTo(dir)
                TLog.i(TAG, "package ready in $dir")
            } catch (t: Throwable) {
                TLog.e(TAG, "download $url failed", t)
            } finally {
                downloading = false
            }
        }
    }
}
