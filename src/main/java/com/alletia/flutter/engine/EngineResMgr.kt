/*
 * Prepares Flutter resources before the engine starts and passes the result to waiting callers.
 * prepareEngine first hands the a_dartLeakVm config flag to the loader's r. Without remote
 * resources it answers the callback at once with status 0 and nulls. Otherwise it queues the
 * callback and starts loading, through AssetsLoader on a cold launch or by opening
 * LoadingActivity. Only notifyLoaded answers queued callbacks, after handing downloaded asset and
 * snapshot paths to the loader.
 */
package com.alletia.flutter.engine

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.alletia.flutter.im.FlutterConfig
import com.alletia.meemo.utils.config.PBConfigMgr
import io.flutter.FlutterInjector
import java.io.File

object EngineResMgr {
    // 是否使用远程资源(各种flutter产物)
    private val useRemoteRes: Boolean = FlutterConfig.USE_REMOTE_RES;

    /**
     * The queue is shared between prepareEngine and notifyLoaded. A callback registered twice
     * before a load finishes is kept once, because contains compares by equality.
     */
    private val resLoadCallbacks = ArrayList<ResLoadCallback>() // callback可能是挂起的

    fun prepareEngine(context: Context, resLoadCallback: ResLoadCallback, isColdLaunch: Boolean?) {

        try {
            // A missing config entry counts as true.
            if(PBConfigMgr.getInstance().getBoolean("a_dartLeakVm", true)){
                FlutterInjector.instance().flutterLoader().r(true)
            }else{
                FlutterInjector.instance().flutterLoader().r(false)
                Log.d("EngineResMgr", "a_dartLeakVm leakVm: " + false)
            }
        }catch (e: Throwable) {
            Log.e("EngineResMgr", "set leakVm failed", e)
        }

        if (useRemoteRes) {

            if(!resLoadCallbacks.contains(resLoadCallback)){
                resLoadCallbacks.add(resLoadCallback)
            }

            // A null isColdLaunch takes the LoadingActivity branch, the same as false.
            if(isColdLaunch == true) {
                AssetsLoader.getInstance().load(context, object : LoadAssetsCallback() {}, isColdLaunch)
            } else {
                val intent = Intent(context, LoadingActivity::class.java)
                // Android throws when an activity is started from a non-Activity context without
                // FLAG_ACTIVITY_NEW_TASK, so application contexts get the flag.
                if(context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent)
            }
        }else {
            resLoadCallback.onLoaded(0, null, null)
        }
    }

    fun isUseRemoteRes() : Boolean {
        return useRemoteRes;
    }

    fun notifyLoaded(status:Int,localAssetsPath:String?,assetsInfo:AssetsInfo?) {

        if(status == 0 && assetsInfo != null) {
            if(assetsInfo.extObj != null && assetsInfo.extObj.separateAssets == 1) {
                // For example, localAssetsPath /data/x gives /data/x/flutter_assets; if that
                // directory is absent, o is never called.
                val localFlutterAssetsPath = assetsInfo.localAssetsPath+"/flutter_assets"
                if(File(localFlutterAssetsPath).exists()) {
                    FlutterInjector.instance().flutterLoader().o(localFlutterAssetsPath)
                    Log.d("EngineResMgr", "use custom assets")
                }else{
                    Log.e("EngineResMgr", "error:assets not exist")
                }
            }
            if(assetsInfo.extObj != null && assetsInfo.extObj.separateSo == 1) {
                val localVmPath = assetsInfo.localAssetsPath+"/VmSnapshotData.dat"
                val localDataPath = assetsInfo.localAssetsPath+"/IsolateSnapshotData.dat"
                // Both snapshot files must exist; if either is missing, neither q nor p is called.
                if(File(localVmPath).exists()&&File(localDataPath).exists()) {
                    FlutterInjector.instance().flutterLoader().q(localVmPath)
                    FlutterInjector.instance().flutterLoader().p(localDataPath)
                    Log.d("EngineResMgr", "use custom rodata")
                }else{
                    Log.e("EngineResMgr", "error:rodata not exist")
                }
            }

            // This overrides the value from prepareEngine: it passes true only when
            // dartVmLeakSwitch is 1, and false otherwise or when extObj is null.
            FlutterInjector.instance().flutterLoader().r(assetsInfo.extObj?.dartVmLeakSwitch==1)

        }
        // This runs for every status, including failures and a null assetsInfo; clearing
        // afterwards makes each queued callback fire once per load.
        for(i in 0 until resLoadCallbacks.size) resLoadCallbacks[i].onLoaded(status,localAssetsPath,assetsInfo)
        resLoadCallbacks.clear()
    }

}
