/*
 * Builds the app's single FlutterEngine and links it to Dart. initFlutterEngine2 creates the
 * engine and sets the route returned by MeemoSDK.doFlutterExtInit. It then runs the default Dart
 * entrypoint, caches the engine under the key FlutterEngine and registers the handler on
 * nativeToFlutterChannel. It must run before getFlutterEngine or setInitialRoute, which throw
 * until the engine field is set. Dart reports that its startup code finished by calling initDone
 * on that channel, which flips the initDone flag.
 */
package com.alletia.flutter.engine

import android.content.Context
import android.util.Log
import com.alletia.flutter.MeemoSDK
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * FlutterEngine 初始化及通道处理类
 */
object FlutterEngineHandler {
    private lateinit var flutterEngine: FlutterEngine
    private lateinit var methodChannel: MethodChannel
    private lateinit var preWarmChannel: MethodChannel

    /**
     * Only onMethodCall sets this flag, and nothing here resets it.
     */
    var initDone = false // flutter主线代码运行完成


    /**
     * Only the method initDone is answered, with the string "true"; any other name gets
     * notImplemented.
     */
    private fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        if (call.method == "initDone") {
            initDone = true
            Log.d("flutterMain", "dart initDone")
            result.success("true")
        } else {
            result.notImplemented()
        }
    }

    fun getFlutterEngine(): FlutterEngine {
        if (!::flutterEngine.isInitialized) {
            throw UninitializedPropertyAccessException("Flutter engine not initialised call initFlutterEngine() first")
        }
        return flutterEngine
    }

    fun initFlutterEngine2(context: Context, initialRoute: String) {
        try {
            flutterEngine = FlutterEngine(context)
            // The route from doFlutterExtInit is set before the Dart entrypoint runs.
            val route = MeemoSDK.doFlutterExtInit(initialRoute, context, true)
            flutterEngine.navigationChannel.setInitialRoute(route)

            flutterEngine.dartExecutor.executeDartEntrypoint(
                DartExecutor.DartEntrypoint.createDefault()
            )

            /// 缓存 engine，供其他地方获取
            FlutterEngineCache.getInstance().put("FlutterEngine", flutterEngine)

            methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "nativeToFlutterChannel")
            preWarmChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "pre_warm/flutter_2_native")

            methodChannel.setMethodCallHandler { call, result -> onMethodCall(call, result) }
            Log.i("FlutterEngineHandler", "initFlutterEngine done")
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun setInitialRoute(route: String) {
        if (!::flutterEngine.isInitialized) {
            throw UninitializedPropertyAccessException("Flutter engine not initialised call initFlutterEngine() first")
        }
        // Sends the route to Dart as a method call without waiting for a result.
        methodChannel.invokeMethod("setInitialRoute", route)
    }

    fun isEngineReusable(): Boolean {
        // 当前始终不复用 engine
        return false
    }

    fun isEngineDestroyed(): Boolean {
        // 当前始终视为未销毁
        return false
    }

}
