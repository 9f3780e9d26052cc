/*
 * Bridges a Flutter method channel to the TDataMaster analytics SDK singleton. The constructor
 * loads the native library, then initializes the SDK, sets its log level and enables device info.
 * reportEvent forwards each channel call's event id and payload to the SDK. setLogLevel changes
 * verbosity later. Both methods return early with a warning while the initialized flag is false,
 * so they rely on the constructor having finished.
 */
package analytics

import android.content.Context
import android.util.Log
import com.tdatamaster.tdm.TDataMaster
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import nativelib.SoLoader

class TdmDelegate(context: Context, debug: Boolean) {

    private val appId = 0 // TDataMaster app id goes here
    private val tag = "TDMDelegate"

    private var initialized = false

    /**
     * If System.loadLibrary throws, SoLoader loads the library instead. SDK setup errors are only
     * printed, and construction carries on.
     */
    init {
        try {
            System.loadLibrary("TDataMaster")
        } catch (e: Throwable) {
            SoLoader.loadLibrary(context, "TDataMaster");
            Log.e(tag, "loadLibrary error", e)
        }

        try {
            TDataMaster.getInstance().initialize(context.applicationContext)
            // Debug uses log level 0, otherwise 2; setLogLevel uses the same mapping.
            TDataMaster.getInstance().setLogLevel(if (debug) 0 else 2)
            TDataMaster.getInstance().enableDeviceInfo(true)
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        initialized = true
    }

    fun reportEvent(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        if (!initialized) {
            Log.w(tag, "reportEvent tdm not init!!!!")
            return
        }
        // Either argument is null when the call does not carry that key; both are passed on
        // unchanged.
        val eventId = call.argument<String>("eventId")
        val payload = call.argument<Map<Any?, Any?>>("payload")
        TDataMaster.getInstance().reportEvent(appId, eventId, payload)
        result.success(true)
    }

    fun setLogLevel(debug: Boolean) {
        if (!initialized) {
            Log.w(tag, "setLogLevel called but tdm not init!!!!")
            return
        }
        // Uses the same mapping as the constructor: true gives 0 and false gives 2.
        TDataMaster.getInstance().setLogLevel(if (debug) 0 else 2)
    }

}
