/*
 * Decides whether an incoming intent must be held back until the native libraries listed in
 * SoConst.SLICE_SO_LIST are on disk, verified and reachable through the app ClassLoader.
 * shouldIntercept sends the launch_club and enter_game_lobby actions into canLaunch. canLaunch
 * checks that the files exist, then runs either a cheap length check or a full CRC or MD5 pass,
 * and finally injects the library directory. When that fails, unzipSoFromObb extracts the files
 * from the OBB or, if there is no separate OBB, from the APK, on the calling thread or in the
 * background, and then tries a Sentry NDK upgrade. canLaunchSuccess carries the last injection
 * result between calls and decides whether later checks take the fast path, while MD5 results are
 * kept in MMKV for each app version.
 */
package com.alletia.flutter.interceptor

import android.content.Context
import android.content.Intent
import android.util.Log
import com.evrivel.ue4.LibraryLoaderHelper
import com.alletia.common.log.TLog
import com.alletia.flutter.MeemoSDK
import com.alletia.flutter.const_.SoConst
import com.alletia.flutter.im.FlutterConfig
import com.alletia.flutter.im.GameLaunchEventHandler
import com.alletia.meemo.utils.FileUtil2
import com.alletia.meemo.utils.GameReInstallLogic
import com.alletia.meemo.utils.InstallStateUtil
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.AppEnvInfo
import com.alletia.meemo.utils.NumberFormatUtil
import com.alletia.meemo.utils.ObbFileUtil
import com.alletia.meemo.utils.ThreadPoolUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.ReportUtil
import app.assets.DexInjector
import interception.BaseInterceptor
import app.sentry.loader.SentryNdkUpgrader
import com.brataza.cad.BuildConfig
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

class SoInterceptor(context: Context) : BaseInterceptor(context) {

    /**
     * Set true only by injectNativeLibrary, once the ClassLoader's string form contains the so
     * directory; set false on any required-file failure. While it is true and
     * obb_check_flutter_use_cache is on, canLaunch skips hashing and injection.
     */
    private var canLaunchSuccess = false
    /**
     * One flag per library for a background OBB extraction in progress: true from thread start
     * until its finally block, so a second unzipSoFromObb call skips that name instead of
     * extracting it twice. Synchronous extractions never set it.
     */
    private val unzippingSo = ConcurrentHashMap<String, Boolean>()
    /**
     * Guards the batch copy from the APK; volatile because a pool thread clears it while the
     * caller's thread reads it.
     */
    @Volatile
    private var decompressing = false

    /**
     * Compares the CRC32 of the cached file with the MAP_CRC_SO entry at "<soKey>_crc", both as
     * strings. A missing table entry (null) or any thrown error, such as an unreadable file, gives
     * false.
     */
    private fun checkSoCrc(soName: String): Boolean {
        try {
            val soCacheDir = ObbFileUtil.getSoDir(context)
            val soFile = File(soCacheDir, soName)
            var crc = FileUtil2.getCrc32(soFile.absolutePath)
            val soKey = getSoKey(soName)
            var expectCrc = SoConst.MAP_CRC_SO.get(soKey + "_crc")
            TLog.w(TAG, "$soKey crc:" + crc + " expected:" + expectCrc)
            return expectCrc == crc.toString()
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
        }
        return false
    }

    /**
     * Compares the size on disk with MAP_LEN_SO at "<soKey>_len". A missing entry returns false; a
     * missing file has length 0, so it fails unless the table expects 0.
     */
    private fun checkSoLength(soName: String): Boolean {
        try {
            val soCacheDir = ObbFileUtil.getSoDir(context)
            val soFile = File(soCacheDir, soName)

            val soKey = getSoKey(soName)
            val expectLen = SoConst.MAP_LEN_SO.get(soKey + "_len")
            val calLen = soFile.length()
            TLog.d(TAG, "$soKey calLen:" + calLen + " actLen:" + expectLen)
            return expectLen != null && calLen == expectLen

        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * so 在 CRC/长度/MD5 表中的查找 key：so 名 + versionName 中 "-" 左侧部分。
     */
    private fun getSoKey(soName: String): String {
        val versionName = AppEnvInfo.getVersionName()
        // Example: versionName "3.4.0-beta2" splits into ["3.4.0", "beta2"], giving
        // "libapp.so_3.4.0"; a name with no dash is used whole.
        val shortName = versionName.split("-")
        val version = if (shortName.isNotEmpty()) shortName[0] else versionName
        return "${soName}_$version"
    }

    /**
     * Keeps the MD5 result for each app version under key. On the first run of a version, or when
     * the file is gone, it hashes on the calling thread, deletes the file and returns false on a
     * mismatch, and otherwise records the version. Once recorded, it returns true at once and,
     * with async_validate_so on, hashes again on a pool thread. A background mismatch deletes the
     * file and clears the record, so the next call finds no file and takes the synchronous branch
     * again.
     */
    private fun checkSoMd5(key: String, soName: String): Boolean {
        val soCacheDir = ObbFileUtil.getSoDir(context)
        val soFile = File(soCacheDir, soName)
        if (!isVersionVerified(key, soFile)) {
            // 新版本首次启动：同步校验一次SO文件，确保无问题再标记已验证
            val (startTime, isValid) = verifySoMd5(soName, soFile)
            Log.d(
                TAG,
                "checkWhetherLaunch sync check $soName md5 check cost: ${System.currentTimeMillis() - startTime}"
            )
            if (!isValid) {
                soFile.delete()
                Log.d(TAG, "$soName is mismatch md5")
                return false
            }
            saveVerifiedVersion(key)
            return true
        }
        if (PBConfigMgr.config.getBoolean("async_validate_so", true)) {
            ThreadPoolUtil.execute {
                val (startTime, isValid) = verifySoMd5(soName, soFile)
                Log.d(
                    TAG,
                    "checkWhetherLaunch async check $soName isSoMd5Match:$isValid md5 check cost: ${System.currentTimeMillis() - startTime}"
                )
                if (!isValid) {
                    soFile.delete()
                    clearVerifiedVersion(key)
                    Log.d(TAG, "async check $soName mismatched md5, clear verified version cache")
                    return@execute
                }
                saveVerifiedVersion(key)
            }
            Log.d(TAG, "$soName has verified, start async validate")
        } else {
            return true
        }
        return true
    }

    /**
     * Overwrites the stored version for key; called after a background mismatch, together with
     * deleting the file.
     */
    private fun clearVerifiedVersion(key: String) {
        MMKVUtil.encodeString(key, "")
    }

    // ========== 校验完成标志位：md5 层校验（版本号） ==========

    private fun isVersionVerified(key: String, soFile: File): Boolean {
        val savedVersion = MMKVUtil.decodeString(key)
        val currentVersion = UserMgr.getInstance().appVersion
        return savedVersion.equals(currentVersion, true) && soFile.exists()
    }

    private fun saveVerifiedVersion(key: String) {
        val appVersion = UserMgr.getInstance().appVersion
        MMKVUtil.encodeString(key, appVersion)
    }

    /**
     * 检查动态 so 是否就绪并完成注入，返回能否启动
     */
    override fun canLaunch(cmd: String): Boolean {
        val useDynamicSo = FlutterConfig.dynamicSoEnabled
        if (!useDynamicSo) {
            // 使用apk包中的so文件
            Log.d(TAG, "not use dynamic so and no need check")
            return true
        }
        val soDir = ObbFileUtil.getSoDir(context)

        // Required files gate launch at every stage (existence, length, CRC or MD5); optional
        // files only produce "ei" events and are hashed only when present.
        val redSoList = SoConst.SLICE_SO_LIST
        // 按 required 分流：必须存在(required)的so校验失败 → 阻止启动；optional缺失只记log并打点
        val requiredRedSoList = redSoList.filter { it.required }
        val optionalRedSoList = redSoList.filter { !it.required }

        // 必须存在的so文件缺失 → 阻止启动
        for (redSo in requiredRedSoList) {
            if (!File(soDir, redSo.name).exists()) {
                TLog.d(TAG, "required so missing: ${redSo.name}, customSoDir: $soDir")
                canLaunchSuccess = false
                SliceModeUtil.report(
                    File(soDir, redSo.name),
                    SliceModeUtil.CheckSence.exist,
                    "",
                    ""
                )
                return false
            }
        }
        // optional so缺失：只记log并打点，不阻止启动
        for (redSo in optionalRedSoList) {
            if (!File(soDir, redSo.name).exists()) {
                TLog.w(
                    TAG, "optional so missing: ${redSo.name}, ignored"
                )
                ReportUtil.reportEvent("ei", HashMap<String, String>().apply {
                    put("name", "slice_optional_so_missing")
                    put("desc", redSo.name)
                })
            }
        }
        // 快速检查：已校验通过时只做长度校验，避免重复跑 md5/crc/反射注入
        if (PBConfigMgr.config.getBoolean(
                "obb_check_flutter_use_cache",
                true
            ) && canLaunchSuccess
        ) {
            // The fast path depends on canLaunchSuccess from an earlier call, so the first call in
            // a process always runs the full check and injection. With file_len_check off, this
            // path returns true with no file check beyond the existence loop above.
            if (PBConfigMgr.config.getBoolean("file_len_check", true)) {
                val lenErr = requiredRedSoList.find {
                    !checkSoLength(it.name)
                }
                if (lenErr != null) {
                    canLaunchSuccess = false
                    Log.d(TAG, "required so length not match: ${lenErr.name}")
                    SliceModeUtil.report(File(soDir, lenErr.name), SliceModeUtil.CheckSence.len, "", "")
                    return false
                }
            }
            Log.d(TAG, "has checked and can launch success")
            return true
        }

        // crc_check picks the checker: CRC32 against the version table on every call, or an MD5
        // result cached per app version in MMKV (see checkSoMd5). Only CRC, length and existence
        // failures call SliceModeUtil.report; MD5 failures return false without it.
        var checkCrc = PBConfigMgr.config.getBoolean("crc_check", true)
        val start = System.currentTimeMillis()
        var requiredCheckCost = 0L
        if (checkCrc) {
            // required so crc 校验失败 → 阻止启动
            requiredRedSoList.forEach {
                if (!checkSoCrc(it.name)) {
                    canLaunchSuccess = false
                    SliceModeUtil.report(File(soDir, it.name), SliceModeUtil.CheckSence.crc, "", "")
                    return false
                }
            }
            // requiredCheckCost covers only the required list. For example, a start at 1000 ms and
            // required checks done at 1240 ms give 240, while the duration reported later also
            // includes the optional checks and injection.
            requiredCheckCost = System.currentTimeMillis() - start
            // optional so：文件存在时做校验，不通过仅打点不阻止启动
            optionalRedSoList.forEach {
                if (File(soDir, it.name).exists() && !checkSoCrc(it.name)) {
                    ReportUtil.reportEvent("ei", HashMap<String, String>().apply {
                        put("name", "slice_optional_so_crc_fail")
                        put("desc", it.name)
                    })
                }
            }
        } else {
            // required so md5 校验失败 → 阻止启动
            requiredRedSoList.forEach {
                if (!checkSoMd5(getSdkVersionKey(it.name), it.name)) {
                    canLaunchSuccess = false
                    return false
                }
            }
            requiredCheckCost = System.currentTimeMillis() - start
            // optional so：文件存在时做校验，不通过仅打点不阻止启动
            optionalRedSoList.forEach {
                if (File(soDir, it.name).exists() && !checkSoMd5(getSdkVersionKey(it.name), it.name)) {
                    ReportUtil.reportEvent("ei", HashMap<String, String>().apply {
                        put("name", "slice_optional_so_md5_fail")
                        put("desc", it.name)
                    })
                }
            }
        }


        // Passing the checks does not by itself allow launch: the result is canLaunchSuccess,
        // which only injectNativeLibrary can set true. If injection or reporting throws, the error
        // is reported as check_flutter_avail_failed and canLaunchSuccess is returned unchanged.
        try {
            val report = PBConfigMgr.config.getBoolean("restrict_install_so_report", false)
            val isReport = InstallStateUtil.isReported("install_so_finish")
            // 注入 so 目录，这里返回所用的注入方式
            val injectCode = injectNativeLibrary(soDir)
            // When restricted reporting is on and the event was already reported today, only the
            // report is skipped.
            if (report && isReport) {
                TLog.d(TAG, "report event today")
            } else {
                Log.d(
                    TAG,
                    "checkWhetherLaunch injectCode:$injectCode search dir: $soDir"
                )
                val end = System.currentTimeMillis()
                val cost = end - start

                val map = HashMap<String, String>()
                map["required_check_cost"] = requiredCheckCost.toString()
                map["required_count"] = requiredRedSoList.size.toString()
                map["optional_count"] = optionalRedSoList.size.toString()
                map["inject_code"] = injectCode.toString()
                ReportUtil.reportEvent("ei", HashMap<String, String>().apply {
                    put("name", "install_so_finish")
                    put("duration", cost.toString())
                    put("desc", map.toString())
                    put("extra", checkCrc.toString())
                    // code reflects canLaunchSuccess after injection: "1" once the directory
                    // appears in the ClassLoader.
                    put("code", if (canLaunchSuccess) "1" else "0")
                    put("scence", GameReInstallLogic.getGameInstallFlag())
                })
                InstallStateUtil.markReported("install_so_finish")
                Log.d(
                    TAG,
                    "checkWhetherLaunch canLaunchSuccess: $canLaunchSuccess check cost: $cost required so check cost:$requiredCheckCost"
                )
            }
        } catch (e: Throwable) {
            TLog.e(
                TAG, "checkWhetherLaunch e:$e"
            )

            val map = HashMap<String, String>()
            map["reason"] = ReportUtil.toReportExceptionStr(e)
            ReportUtil.reportEvent("ei", HashMap<String, String>().apply {
                put("name", "check_flutter_avail_failed")
                put("desc", map.toString())
            })
        }


        return canLaunchSuccess
    }


    // 将 so 目录注入 ClassLoader 的 native 库搜索路径，返回所用的注入方式
    private fun injectNativeLibrary(nativeLibraryDir: File): Int {
        // Return codes: 2 when DexInjector is used directly (flag set or own package); 3 when
        // DexInjector is used as a fallback after LibraryLoaderHelper; 4 when canLaunchSuccess is
        // true after that helper, including when it was already true from an earlier call.
        val sdkInject = MMKVUtil.decodeBool("meemo_library_injector", false)
        // In the SDK's own app the so dir goes in through DexInjector (code 2); inside a game the
        // game's LibraryLoaderHelper installs it unless meemo_library_injector asks for DexInjector.
        val selfAbPackage = context.packageName == BuildConfig.APPLICATION_ID
        var injectCode = if (!sdkInject && !selfAbPackage) {
            LibraryLoaderHelper.installNativeLibraryAB(
                context,
                nativeLibraryDir.absolutePath
            )
            if (context.classLoader != null) {
                // Success is detected from text: the ClassLoader's toString must contain the
                // directory path, compared ignoring case.
                if (context.classLoader.toString().contains(nativeLibraryDir.path, true)) {
                    canLaunchSuccess = true
                }
            }
            if (!canLaunchSuccess) {
                DexInjector.inject(context.classLoader, nativeLibraryDir)
                3
            } else {
                4
            }
        } else {
            DexInjector.inject(context.classLoader, nativeLibraryDir)
            2
        }

        // Checked again after every branch so that a DexInjector injection (codes 2 and 3) can
        // also set canLaunchSuccess; nothing here resets it to false.
        if (context.classLoader != null) {
            if (context.classLoader.toString().contains(nativeLibraryDir.path, true)) {
                canLaunchSuccess = true
            }
        }
        return injectCode
    }

    /**
     * Returns the start time with the result so callers can log the time taken. The MD5 table is
     * looked up by soKey itself, without the _crc or _len suffix used by the other two tables.
     */
    private fun verifySoMd5(soName: String, soFile: File): Pair<Long, Boolean> {
        val soMd5StartTime = System.currentTimeMillis()
        var soKey = getSoKey(soName)

        val expectMd5 = SoConst.MAP_MD5_SO[soKey] ?: ""

        val isValid = SliceModeUtil.checkMd5(soFile, expectMd5)
        return Pair(soMd5StartTime, isValid)
    }

    /**
     * Returns true to hold the intent back. A null intent is always held, and any action in
     * MeemoSDK.getCmdSet() passes through. Only launch_club and enter_game_lobby run canLaunch, so
     * for any other action canLaunchFlutter stays false and the intent is held unless that action
     * is exempt below.
     */
    override fun shouldIntercept(intent: Intent?): Boolean {
        if (intent == null) {
            return true
        }

        val cmd = intent.action
        TLog.i(TAG, "handleCmd cmd=$cmd")
        return if (cmd != null && MeemoSDK.getCmdSet().contains(cmd)) {
            false
        } else {
            var canLaunchFlutter = false
            // 检查SO是否可以加载
            val isExtractEnabled = PBConfigMgr.config.getBoolean("extract_so", true)
            val isLaunchClub = (cmd == "launch_club")
            val isEnterGameLobby = (cmd == "enter_game_lobby")
            if (isLaunchClub) {
                // launch_club extracts on the calling thread (if sync_decompress_obb allows it)
                // and then checks again, so the second canLaunch can see the new files; "type"
                // reports the first result.
                val launchFlutterCache = canLaunch(cmd)
                if (!launchFlutterCache && isExtractEnabled) {
                    unzipSoFromObb(true)
                }
                // 启动Flutter检查
                canLaunchFlutter = canLaunch(cmd)

                ReportUtil.reportEvent("ei", HashMap<String, String>().apply {
                    put("name", "check_launch")
                    put("scence", "launch_sdk")
                    put("code", if (canLaunchFlutter) "1" else "-1")
                    // third_code is free data space in MiB: 524288000 bytes / 1048576 = 500,
                    // formatted as "500.00".
                    put(
                        "third_code",
                        NumberFormatUtil.formatTwoDecimals(1.0 * AppEnvInfo.getDataFreeBytes() / (1024 * 1024))
                    )
                    put("type", launchFlutterCache.toString())
                })
            } else if (isEnterGameLobby) {
                // enter_game_lobby extracts in the background and does not check again, so the new
                // files only count on a later canLaunch.
                ObbFileUtil.cleanOldSoDirs(context)
                canLaunchFlutter = canLaunch(cmd)
                if (!canLaunchFlutter && isExtractEnabled) {
                    unzipSoFromObb()
                }
                if (PBConfigMgr.config.getBoolean("check_launch", false)) {
                    ReportUtil.reportEvent("ei", HashMap<String, String>().apply {
                        put("name", "check_launch")
                        put("scence", "game_lobby")
                        put("code", if (canLaunchFlutter) "1" else "-1")
                    })
                }

            }

            // game_activity_lifecycle is exempt only while launch events are enabled; when
            // GameLaunchEventHandler reports them disabled, that action is held like any other.
            // The other three listed actions are never held.
            val disableLaunchIntercept = GameLaunchEventHandler.isLaunchEventDisabled()
            val shouldIntercept =
                if (disableLaunchIntercept) "pin_widget_request" != cmd && "enter_game_lobby" != cmd && "widget_launch_game" != cmd
                else "pin_widget_request" != cmd && "enter_game_lobby" != cmd && "widget_launch_game" != cmd && "game_activity_lifecycle" != cmd

            !canLaunchFlutter && shouldIntercept
        }
    }

    /**
     * Extracts every SLICE_SO_LIST entry from the OBB. It runs on the calling thread only when
     * both sync and sync_decompress_obb are true; otherwise it starts one thread per library and
     * skips names whose previous thread has not finished.
     */
    fun unzipSoFromObb(sync: Boolean = false) {
        val syncDecompressObb = PBConfigMgr.config.getBoolean("sync_decompress_obb", true)
        Log.d(
            TAG,
            "tryUnzipSoFromObb() sync:$sync useSync:$syncDecompressObb"
        )

        for(redSo in SoConst.SLICE_SO_LIST){
            val soName = redSo.name
            val tryUnzip = unzippingSo[soName]
            if(tryUnzip == true) {
                Log.d(
                    TAG,
                    "is trying unzip $soName"
                )
                continue
            }
            Log.d(TAG, "unzip $soName from obb (required=${redSo.required})")
            if (sync && syncDecompressObb) {
                ObbFileUtil.decompressSoFile(context, soName)
                tryUpgradeSentry(soName)
            } else {
                unzippingSo[soName] = true
                Thread {
                    try {
                        ObbFileUtil.decompressSoFile(context, soName)
                        tryUpgradeSentry(soName)
                    } finally {
                        unzippingSo[soName] = false
                    }
                }.start()
            }
        }

        // 兜底处理：从apk包中拷贝
        val decompressFromApkPkg = PBConfigMgr.config.getBoolean("decompress_so_from_apk_obb", true)
        // The APK fallback is chosen by the absence of a separate OBB file, not by whether the OBB
        // step above produced the files.
        val hasSeparateObb = File(ObbFileUtil.getObbFilePath(context)).exists()

        TLog.d(
            TAG,
            "enable decompress_so_from_apk_obb:$decompressFromApkPkg hasSeparateObb:$hasSeparateObb"
        )
        if (decompressFromApkPkg && !hasSeparateObb) {
            // 使用独立解压线程，避免阻塞正常解析逻辑
            if (decompressing) {
                Log.d(TAG, "decompress so from apk in progress...")
            } else {
                Log.i(TAG, "decompress so from apk start...")
                try {
                    val soNameList = SoConst.SLICE_SO_LIST.map { it.name }
                    // The synchronous branch opens the APK on the calling thread and never sets
                    // decompressing; the catch below resets the flag if opening the APK or
                    // submitting the task throws.
                    if (sync && syncDecompressObb) {
                        val appApk = ZipFile(context.packageResourcePath)
                        ObbFileUtil.decompressSoFromApk(context, appApk, soNameList)
                        tryUpgradeSentry("apk_batch")
                    } else {
                        decompressing = true
                        ThreadPoolUtil.submit {
                            val appApk = ZipFile(context.packageResourcePath)
                            ObbFileUtil.decompressSoFromApk(context, appApk, soNameList)
                            tryUpgradeSentry("apk_batch")
                            decompressing = false
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    decompressing = false
                }
            }
        }

    }

    /**
     * 使用动态 so 时，SO 解压完成后尝试升级 Sentry NDK。
     */
    private fun tryUpgradeSentry(reason: String) {
        // Acts only when dynamic libraries are on and Sentry's NDK is not loaded yet; errors are
        // logged and swallowed so extraction callers carry on. reason appears only in the log.
        try {
            if (FlutterConfig.dynamicSoEnabled && !SentryNdkUpgrader.isNdkLoaded) {
                TLog.d(TAG, "try upgrade sentry NDK after unzip, reason=$reason")
                SentryNdkUpgrader.tryUpgradeAfterUnzip(context)
            }
        } catch (e: Throwable) {
            TLog.e(TAG, "tryUpgradeSentryIfNeeded fail", e)
        }
    }

    override fun release() {
    }

    companion object {
        private const val TAG = "SMInterceptor"

        /** 各 so 已校验版本号在 MMKV 中的缓存 key */
        fun getSdkVersionKey(soName: String): String {
            // Example: "libapp.so" maps to "slice_app_so_sdk_ver", and any other name, such as
            // "libx.so", becomes "slice_so_sdk_ver_libx.so". These keys hold the app version that
            // checkSoMd5 last verified.
            if (soName == "libapp.so") {
                return "slice_app_so_sdk_ver"
            }
            if (soName == "libflutter.so") {
                return "slice_flutter_so_sdk_ver"
            }
            return "slice_so_sdk_ver_$soName"
        }
    }

}
