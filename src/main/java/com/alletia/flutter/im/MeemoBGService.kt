package com.alletia.flutter.im

import android.content.Context
import com.alletia.flutter.engine.EngineResMgr
import com.alletia.flutter.engine.ResLoadCallback

/**
 * The Flutter background service (the engine started at "startFlutterService"): its resources
 * are made ready before it starts.
 */
object MeemoBGService {
    fun preInit(context: Context, callback: ResLoadCallback, isColdLaunch: Boolean) {
        EngineResMgr.prepareEngine(context, callback, isColdLaunch)
    }
}
