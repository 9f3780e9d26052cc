package com.alletia.flutter.engine

import android.content.Context
import com.alletia.common.log.TLog
import com.google.gson.Gson
import java.io.File

/**
 * Loads the remote Flutter resource package that [ConchDownloader] unpacked: its folder and the
 * flags of its "assets_info.json". The outcome goes to the caller's callback and to
 * [EngineResMgr.notifyLoaded], which serves the callbacks waiting there.
 */
class AssetsLoader private constructor() {
    private var currentAssets: AssetsInfo? = null

    fun getCurrentAssets(): AssetsInfo? = currentAssets

    fun load(context: Context, callback: LoadAssetsCallback, isColdLaunch: Boolean) {
        val dir = ConchDownloader.packageDir(context)
        val infoFile = File(dir, "assets_info.json")
        var info: AssetsInfo? = null
        try {
            if (infoFile.isFile) {
                val ext = Gson().fromJson(infoFile.readText(), AssetsInfo.ExtObj::class.java)
                info = AssetsInfo(dir.absolutePath, ext)
            }
        } catch (t: Throwable) {
            TLog.e(TAG, "read $infoFile failed", t)
        }
        val status = if (info != null) 0 else -1
        TLog.i(TAG, "load cold:$isColdLaunch status:$status dir:$dir")
        if (info != null) currentAssets = info
        callback.onLoaded(status, info?.localAssetsPath, info)
        EngineResMgr.notifyLoaded(status, info?.localAssetsPath, info)
    }

    companion object {
        private const val TAG = "AssetsLoader"
        private val instance = AssetsLoader()

        fun getInstance(): AssetsLoader = instance
    }
}
