package com.alletia.meemo.utils

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.util.Log
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.ReportUtil
import io.flutter.embedding.engine.FlutterShellArgs
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

object ObbFileUtil {

    private const val TAG = "ObbFileUtil"

    fun decompressSoFromApk(context: Context, apkFile: ZipFile, soFileNames: List<String>, message: String? = null) {
        try {
            val soDir = getSoDir(context)
            Log.d(TAG, "apkFile:${apkFile.name} soFileNames:${soFileNames}")
            val costStart = System.currentTimeMillis()
            val soDirPath = soDir.absolutePath
            val availDataSize = NumberFormatUtil.formatTwoDecimals(
                AppEnvInfo.getDataFreeBytes() * 1.0 / (1024 * 1024)
            )
            val obbEntry =
                apkFile.getEntry("assets/main.obb.png")
                    ?: run {
                        Log.i(TAG, "apk contains no obb file")
                        reportDecompressFailed("obb_not_found")
                        return
                    }
            Log.i(TAG, "decompressSoFileFromApk ing...")
            val sosZipStream = apkFile.getInputStream(obbEntry)
            if (sosZipStream != null) {
                val sosEntryStream = findZipEntryStream(sosZipStream, getSosZipPath())
                if (sosEntryStream != null) {
                    val ret = extractEntries(sosEntryStream, soFileNames, soDirPath)
                    TLog.d(TAG, "decompressSoFileFromApk result:$ret")
                    ReportUtil.reportEvent(
                        "ei", HashMap<String, String>().apply {
                            this["name"] = "decompress_apk"
                            this["code"] = if (ret) "1" else "0"
                            this["size"] = availDataSize
                            this["duration"] = (System.currentTimeMillis() - costStart).toString()
                            this["extra"] = AppEnvInfo.getPreferredAbi()
                        }
                    )
                } else {
                    TLog.e(TAG, "decompressSoFileFromApk get entry null")
                    ReportUtil.reportEvent(
                        "ei", HashMap<String, String>().apply {
                            this["name"] = "decompress_apk"
                            this["code"] = "-1"
                            this["size"] = availDataSize
                            this["duration"] = (System.currentTimeMillis() - costStart).toString()
                            this["extra"] = AppEnvInfo.getPreferredAbi()
                        }
                    )
                }
                sosEntryStream?.close()
            }
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
        }
    }


    private fun ensureDir(file: File): Boolean {
        val result: Boolean
        if (file.isFile) {
            Log.e(TAG, "delete ${file}, it should not a file")
            if (!file.delete()) {
                throw RuntimeException("delete placeholder file ${file} failed")
            }
        }
        if (!file.exists()) {
            result = file.mkdirs()
            if (!result) {
                TLog.e(TAG, "create dir failed")
            }
        } else {
            result = true
        }
        return result
    }

    private fun findZipEntryStream(obbStream: InputStream, zipPath: String): InputStream? {
        val zipStream = ZipInputStream(obbStream)
        var entry: ZipEntry? = null
        do {
            entry = zipStream.nextEntry ?: return null
        } while (!(entry?.name == zipPath))
        return zipStream
    }


    private fun saveStreamToFile(soStream: InputStream, entryName: String, soDir: String): Boolean {
        var ret = false
        var tmpFile: File? = null
        try {
            tmpFile = File.createTempFile(entryName, ".tmp", File(soDir))
            val soFile =
                File("$soDir/$entryName")
            val bis = BufferedInputStream(soStream)
            val fos = FileOutputStream(tmpFile.path)
            val data = ByteArray(4096)
            var count: Int
            while (bis.read(data).also { count = it } != -1) {
                fos.write(data, 0, count)
            }
            fos.close()
            if (soFile.exists()) {
                val size = tmpFile.length()
                if (size > 0 && soFile.length() != tmpFile.length()) {
                    soFile.delete()
                    Log.d(TAG, "${soFile} length(${soFile.length()} not equals to tmp(${tmpFile.length()}), delete")
                }
            }
            if (soFile.exists()) {
                if (tmpFile.exists()) {
                    tmpFile.delete()
                }
                Log.d(TAG, "${soFile} exist. delete tmp $tmpFile")
                ret = true
            } else {
                ret = tmpFile.renameTo(soFile)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
            val availDataSize = NumberFormatUtil.formatTwoDecimals(
                AppEnvInfo.getDataFreeBytes() * 1.0 / (1024 * 1024)
            )
            ReportUtil.reportEvent(
                "ei", HashMap<String, String>().apply {
                    this["name"] = "save_so_failed"
                    this["size"] = availDataSize
                    this["desc"] = e.message.toString()
                    this["extra"] = soDir
                }
            )
        } finally {
            try {
                tmpFile?.apply {
                    if (this.exists()) {
                        delete()
                    }
                }
            } catch (eF: Throwable) {
            }
        }
        return ret
    }

    private fun extractEntries(dataStream: InputStream, soFileNames: List<String> , soDirPath:String): Boolean {
        val zipStream = ZipInputStream(dataStream)
        var zipEntry: ZipEntry? = null
        var allEntriesProcessed = true
        var hasMatchedEntry = false
        try {
            while ((zipStream.nextEntry.also { nextEntry ->
                    zipEntry = nextEntry
                }) != null) {
                if (soFileNames.contains(zipEntry?.name)) {
                    hasMatchedEntry = true
                    val suc = saveStreamToFile(zipStream, zipEntry!!.name, soDirPath)
                    TLog.d(TAG, " save entry ${zipEntry!!.name} suc:$suc")
                    allEntriesProcessed = allEntriesProcessed && suc
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            val availDataSize = NumberFormatUtil.formatTwoDecimals(
                AppEnvInfo.getDataFreeBytes() * 1.0 / (1024 * 1024)
            )
            ReportUtil.reportEvent(
                "ei", HashMap<String, String>().apply {
                    this["name"] = "extract_apk_obb_failed"
                    this["code"] = "0"
                    this["size"] = availDataSize
                    this["desc"] = e.message.toString()
                }
            )
            allEntriesProcessed = false
        }
        return allEntriesProcessed && hasMatchedEntry && true
    }

    fun getSoDir(context: Context): File {
        var errorMessage = ""
        var soDir :File ? = null
        val preferredAbi = AppEnvInfo.getPreferredAbi()
        val versionCode = AppEnvInfo.getVersionCodeFromPackage(context)
        val soDirPath = "obblib/" + versionCode + "/" + preferredAbi
        try {
            soDir = File(context.filesDir, soDirPath)
            if(ensureDir(soDir)) {
                return soDir
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            errorMessage = e.message.toString()
            Log.e(TAG, "", e)
            ReportUtil.reportEvent(
                "ei", HashMap<String, String>().apply {
                    this["name"] = "get_so_dir_ex"
                    this["extra"] = e.message.toString()
                    this["desc"] = e.stackTrace.toString()
                }
            )
        } finally {
            try {
                if (PBConfigMgr.getInstance().getBool("report_so_dir", false)) {
                    ReportUtil.reportEvent(
                        "ei", HashMap<String, String>().apply {
                            this["name"] = "get_so_dir"
                            this["code"] = if (soDir?.exists()==true && soDir?.canWrite() == true) "1" else "-1"
                            this["from"] = soDir?.absolutePath.toString()
                            this["desc"] = errorMessage
                        }
                    )
                }
            } catch (eR: Throwable) {
                eR.printStackTrace()
            }
        }
        // Fall back to the absolute internal files path when the dir could not be prepared
        return File("/data/data/${context.packageName}/files/$soDirPath")
    }

    private fun reportObbError(name: String, code: String, msg: String) {
        ReportUtil.reportEvent(
            "ei", HashMap<String, String>().apply {
                this["name"] = "getObbFileError"
                this["code"] = code
                this["desc"] = name
                this["extra"] = msg
            }
        )

    }

    private fun reportDecompressFailed(msg: String) {
        val availDataSize = NumberFormatUtil.formatTwoDecimals(
            AppEnvInfo.getDataFreeBytes() * 1.0 / (1024 * 1024)
        )
        ReportUtil.reportEvent(
            "ei", HashMap<String, String>().apply {
                this["name"] = "apk_decompress_failed"
                this["code"] = "0"
                this["size"] = availDataSize
                this["extra"] = msg
            }
        )
    }

    private fun getSosZipPath(): String =
        "ShadowTrackerExtra/Content/libs/${AppEnvInfo.getPreferredAbi()}/sos.zip"

    fun createShellArgs(
        context: Context,
        intent: Intent,
        addSlicePathArg: Boolean
    ): FlutterShellArgs {
        val shellArgs = FlutterShellArgs.fromIntent(intent)
        if (addSlicePathArg) {
            val slicePath = "${getSoDir(context)}/libapp.so"
            TLog.d(TAG, "final slice path:$slicePath")
            shellArgs.add("--aot-shared-library-name=$slicePath")
        }
        return shellArgs
    }

    fun getObbFilePath(context: Context): String {
        var fail = ""
        var hasError = false
        var file: File? = null
        try {
            val obbDir = context.obbDir
            if (obbDir == null || !obbDir.exists()) {
                Log.e(TAG, "obb dir does not exist")
                fail += "1:obb dir invalid"
                hasError = true
            } else if (obbDir.listFiles()?.size == 0) {
                fail += "1:obb dir empty"
                Log.d(TAG, "obb dir $obbDir has no file")
                hasError = true
            }
            val vc = AppEnvInfo.getVersionCodeFromPackage(context)
            val obbFileName = "main.$vc.${context.packageName}.obb"
            file = File(obbDir?.absolutePath, obbFileName)
            // Try the fallback locations one after another
            if (!file.exists()) {
                fail += " 2:" + obbDir?.parentFile?.parent
                Log.e(TAG, "getObbFilePath $file not exist use backup path")
                file = File(context.filesDir, "obbstore/$obbFileName")
                hasError = true
            }
            if (!file.exists()) {
                fail += " 3:obbstore"
                Log.e(TAG, "getObbFilePath $file not exist")
                file = File(
                    Environment.getExternalStorageDirectory().absolutePath + "/Android/obb/" + context.packageName,
                    obbFileName
                )
                Log.e(TAG, "externalFilesPath1 $file")
                if (!file.exists()) {
                    fail += " 4:external/Android/obb"
                    Log.e(TAG, "getObbFilePath $file not exist")
                    file = File(
                        Environment.getExternalStorageDirectory().absolutePath + "/obb/" + context.packageName,
                        obbFileName
                    )
                    Log.e(TAG, "externalFilesPath2 $file")
                }
                if (!file.exists()) {
                    fail += " 5:external/obb"
                }
                hasError = true
            }
            if (!file.exists()) {
                fail += " 6:game_obb"
                Log.e(TAG, "getObbFilePath $file not exist")
                file = File("/sdcard/Android/obb/" + context.packageName, obbFileName)
                hasError = true
            }
            if (!file.exists()) {
                fail += " 7:/sdcard"
            }
            if (hasError) {
                Log.d(TAG, "getFailMsg: $fail")
                reportObbError(
                    fail,
                    if (file.exists()) "1" else "-1",
                    Environment.getExternalStorageDirectory().absolutePath
                )
            }
            return file.absolutePath
        } catch (ex: Throwable) {
            Log.e(TAG, "getObbFilePath", ex)
        } finally {
            Log.i(TAG, "getObbFilePath finally $file")
        }
        return ""
    }

    fun cleanOldSoDirs(context: Context) {
        try {
            MMKVUtil.encodeBool("obb_get_so_internal_fail", false)
            MMKVUtil.encodeBool("obb_get_so_external_fail", false)
            val newVersionCode = AppEnvInfo.getVersionCodeFromPackage(context)
            val filesDir = File(context.filesDir, "obblib/")
            val keepDirName = newVersionCode.toString()
            if (filesDir.exists() && filesDir.isDirectory) {
                filesDir.listFiles()?.forEach {
                    val dirName: String = it.name
                    if (dirName.toLongOrNull() != null) {
                        if (dirName != keepDirName || !it.isDirectory) {
                            Log.e(TAG, "Deleting data: ${it.absolutePath}")
                            FileUtil2.deleteRecursive(it)
                        }
                    }
                }
            } else {
                Log.e(TAG, "Directory does not exist or is not a directory: $filesDir")
            }

            val externalDir = context.getExternalFilesDir("obblib/")
            if (externalDir != null && externalDir.exists() && externalDir.isDirectory) {
                externalDir.listFiles()?.forEach {
                    val dirName: String = it.name
                    if (dirName.toLongOrNull() != null) {
                        if (dirName != keepDirName || !it.isDirectory) {
                            Log.e(TAG, "Deleting externalDir: ${it.absolutePath}")
                            FileUtil2.deleteRecursive(it)
                        }
                    }
                }
            } else {
                Log.e(TAG, "externalDir does not exist or is not a directory: $externalDir")
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Log.e(TAG, "", e)
        }
    }

    fun decompressSoFile(context: Context, soLibName: String) {
        var result = false
        var zfile: ZipFile? = null
        var obbFile =
            File(getObbFilePath(context))
        var storeObb: InputStream? = null
        var zipInputStream :ZipInputStream ? = null
        try {
            val availDataSize = NumberFormatUtil.formatTwoDecimals(
                AppEnvInfo.getDataFreeBytes() * 1.0 / (1024 * 1024)
            )
            val costStart = System.currentTimeMillis()
            val sosEntryName = getSosZipPath()
            if (!obbFile.exists()) {
                val availDataSize = NumberFormatUtil.formatTwoDecimals(
                    AppEnvInfo.getDataFreeBytes() * 1.0 / (1024 * 1024)
                )
                Log.d(
                    TAG, "decompressSoFile obbFile not exit obbFile:" +
                            "$obbFile availDataSize:$availDataSize"
                )
                val params = mapOf(
                    "obb_path" to obbFile.path,
                    "sos_zip_Path" to sosEntryName
                )
                ReportUtil.reportEvent(
                    "ei", HashMap<String, String>().apply {
                        this["name"] = "obb_not_found"
                        this["pkg_id"] = context.packageName
                        this["size"] = availDataSize
                        this["desc"] = Gson().toJson(params).toString()
                    }
                )
                return
            }
            val installDir = getSoDir(context)
            if (!installDir.exists()) {
                installDir.mkdirs()
            }
            ReportUtil.reportEvent(
                "ei", HashMap<String, String>().apply {
                    this["name"] = "decompress_so_file"
                    this["code"] = availDataSize
                    this["desc"] = soLibName
                    this["extra"] = if (installDir.exists()) "1" else "0"
                }
            )
            zfile = ZipFile(obbFile.path)
            val sosEntry = zfile.getEntry(sosEntryName) ?: run {
                val msg = FileUtil2.getCrc32(obbFile.path).toString()
                ReportUtil.reportEvent(
                    "ei", HashMap<String, String>().apply {
                        this["name"] = "OBB_MOD"
                        this["desc"] = "sos_zip_miss"
                        this["third_code"] = msg
                    }
                )
                return
            }
            storeObb = zfile.getInputStream(sosEntry)
            zipInputStream = ZipInputStream(storeObb)
            var zipEntry: ZipEntry? = null
            while (zipInputStream.nextEntry.also { nextEntry ->
                    zipEntry = nextEntry
                } != null) {
                val entryName = zipEntry!!.name
                if (entryName != null) {
                    // Reject entries that would resolve outside the install dir
                    val outputDirCanonicalPath = File(installDir, entryName).canonicalPath
                    val outputDirCanonicalPathPrefix = installDir.canonicalPath + File.separator
                    if (!outputDirCanonicalPath.startsWith(outputDirCanonicalPathPrefix)) {
                        throw SecurityException(
                            "Illegal this: $entryName"
                        )
                    }
                }
                if (entryName == soLibName || (entryName?.contains("/$soLibName") == true)) {
                    result = saveStreamToFile(zipInputStream, soLibName, installDir.path)
                    ReportUtil.reportEvent(
                        "ei", HashMap<String, String>().apply {
                            this["name"] = "decompress_cost"
                            this["code"] = if (result) "1" else "0"
                            this["size"] = availDataSize
                            this["duration"] = (System.currentTimeMillis() - costStart).toString()
                        }
                    )
                    TLog.d(
                        TAG,
                        "decompressSoFile " + installDir + " " + File(
                            installDir,
                            soLibName
                        ).exists() + " result:$result"
                    )
                    return
                }
            }
            val freeDataSize = NumberFormatUtil.formatTwoDecimals(
                AppEnvInfo.getDataFreeBytes() * 1.0 / (1024 * 1024)
            )
            ReportUtil.reportEvent(
                "ei", HashMap<String, String>().apply {
                    this["name"] = "decompress_failed"
                    this["code"] = "0"
                    this["size"] = freeDataSize
                    this["duration"] = (System.currentTimeMillis() - costStart).toString()
                }
            )
        } catch (e: Throwable) {
            Log.e(TAG, "decompressSoFile failed", e)
            val obbFileExistCode = if (!obbFile.exists()) {
                1
            } else {
                if (obbFile.exists() && obbFile.canRead()) {
                    2
                } else {
                    3
                }
            }
            ReportUtil.reportEvent(
                "ei", HashMap<String, String>().apply {
                    this["name"] = "decompress_so_file_exception"
                    this["code"] = obbFileExistCode.toString()
                    this["extra"] = obbFile.parent ?: ""
                    this["desc"] = ReportUtil.toReportExceptionStr(e)
                }
            )
        } finally {
            try {
                zipInputStream?.close()
                storeObb?.close()
                zfile?.close()
            } catch (e: IOException) {
                Log.e(TAG, "Failed to close ZipInputStream", e)
            }
        }
    }

}
