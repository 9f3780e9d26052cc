/*
 * Wraps the shared GCloudVoiceEngine to record speech and return the source and target text of
 * each recording through an RstsCallback. init sets app and server info and initializes the
 * engine, then setupEngine registers notifyListener, starts polling, sets the mode and requests a
 * message key. startRecord is refused until OnApplyMessageKey has stored that key. While polling
 * runs, pollTask calls Poll every POLL_INTERVAL_MS on the handler's thread, and OnRSTS stops the
 * loop and passes the result on. Activity pause and resume events pause and resume the engine and
 * polling, and destroy removes the lifecycle registration and releases the engine.
 */
package flutter.voice

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.gcloudsdk.gcloud.voice.GCloudVoiceEngine
import com.gcloudsdk.gcloud.voice.GCloudVoiceEngineExtension
import com.gcloudsdk.gcloud.voice.IGCloudVoiceNotify

internal class FlutterVoiceApiImpl {
    /**
     * Null until OnApplyMessageKey fires, then holds whatever code that notification carried,
     * success or not; startRecord refuses to run while it is null.
     */
    private var msgKey: Int? = null
    private var application: Application? = null
    /**
     * Set by init to a per-package path, for example
     * /sdcard/Android/data/a.b/files/rec/comment.mp3 for package a.b; nothing else in this class
     * reads it.
     */
    private var recordPath: String? = null
    /**
     * Target of the next OnRSTS result. startRecord sets it and pauseEngine clears it, so a result
     * that arrives while it is null is dropped.
     */
    private var callback: RstsCallback? = null

    /**
     * Asks the engine for a message key only while none is stored. The key comes back later
     * through OnApplyMessageKey, so ret is only logged and msgKey is never set here.
     */
    private fun applyMsgKey() {
        if (msgKey == null) {
            val ret = engine!!.ApplyMessageKey(5000)
            if (ret == 4105) {
                Log.e(LOG_TAG, "need init first")
            }

            Log.d(LOG_TAG, "applyMsgKey ret:$ret")
        }
    }

    /**
     * Registers the listener and starts polling before ApplyMessageKey is called, so
     * OnApplyMessageKey has a listener to reach. The SetNotify and SetMode codes are only logged.
     */
    private fun setupEngine() {
        val notifyCode = engine!!.SetNotify(notifyListener)
        startPolling()
        val code = engine!!.SetMode(3)
        applyMsgKey()
        Log.d(LOG_TAG, "code: $code setNotifyCode:$notifyCode")
    }

    private val notifyListener = object : IGCloudVoiceNotify {
        override fun OnApplyMessageKey(code: Int) {
            Log.d(LOG_TAG, "onApplyMessage:$code")
            msgKey = code;
        }
        override fun OnSpeechToText(code: Int, text: String, filePath: String) {}
        override fun OnStatusUpdate(code: Int, roomName: String, status: Int) {}
        override fun OnDownloadFile(code: Int, filePath: String, savePath: String) {}
        override fun OnReportPlayer(code: Int, uri: String) {}
        override fun OnRSTSSpeechToText(
            code: Int,
            resCode: Int,
            reqId: Int,
            text: String,
            srcVoicePath: String,
            duration: Int,
            timestamp: String
        ) {
        }

        override fun OnRSTSSpeechToSpeech(
            code: Int,
            resCode: Int,
            reqId: Int,
            text: String,
            srcVoicePath: String,
            voiceUrl: String,
            duration: Int,
            timestamp: String
        ) {
        }

        // The only notification here that acts on a result: it logs, stops polling and forwards
        // the texts and duration. It does this even when the code is not 40961, in which case an
        // error is also logged.
        override fun OnRSTS(
            code: Int,
            resCode: Int,
            reqId: Int,
            srcText: String,
            targetText: String,
            targetFileID: String,
            duration: Int,
            sourceFileId: String
        ) {
            Log.d(LOG_TAG, "OnRSTS code:$code, sourceFileId:$sourceFileId targetText:$targetText")
            if (code != 40961) {
                Log.e(LOG_TAG, "OnRSTS error code:$code")
            }

            // Stops the loop started by startRecord, so polling runs only from a start until a
            // result, a pause or destroy.
            cancelPolling()

            callback?.onResult(code, srcText, targetText, duration)
        }

        override fun OnUploadFile(code: Int, filePath: String, fileID: String) {}
        override fun OnJoinRoom(code: Int, roomName: String, memberID: Int) {}
        override fun OnQuitRoom(code: Int, roomName: String) {}
        override fun OnRoleChanged(code: Int, channel: String, memberID: Int, role: Int) {}
        override fun OnEnableMagicVoice(
            code: Int,
            channel: String,
            saveOriginalVoice: Boolean
        ) {
        }

        override fun OnMagicVoiceMsg(code: Int, msg: String) {}
        override fun OnEnableRecvMagicVoice(code: Int, enable: Boolean) {}
        override fun OnPlayingData(pcmData: CharArray, count: Int) {}
        override fun OnPlayRecordedFile(code: Int, uri: String) {}
        override fun OnPlayBGMEnd() {}
        override fun OnRecording(pcmData: CharArray, count: Int) {}
        override fun OnRecordKaraokeDone(code: Int) {}
        override fun OnStreamSpeechToText(
            code: Int,
            reqId: Int,
            result: String,
            voicePath: String
        ) {
            Log.d(LOG_TAG, "OnStreamSpeechToText")
        }

        override fun OnRoomMemberInfo(
            code: Int,
            roomName: String,
            memberNum: Int,
            memberList: String
        ) {
        }

        override fun OnRoomMemberInfo(
            code: Int,
            roomName: String?,
            memberNum: Int,
            memberList: String?,
            roleList: String?
        ) {
        }

        override fun OnMemberVoice(levelArray: IntArray, memberCnt: Int) {}
        override fun OnSpeechFileTranslate(
            code: Int,
            fileID: String,
            txt: String,
            voicePath: String,
            duration: Int
        ) {
        }

        override fun OnSpeechFileToText(
            code: Int,
            fileID: String,
            txt: String,
            duration: Int
        ) {
        }

        override fun OnTextToSpeech(
            code: Int,
            text: String,
            reqId: Int,
            filePath: String
        ) {
        }

        override fun OnTextToSpeechFile(
            code: Int,
            text: String,
            reqId: Int,
            filePath: String
        ) {
        }

        override fun OnTextToStreamSpeech(
            code: Int,
            text: String,
            reqId: Int
        ) {
        }

        override fun OnEnableTranslate(code: Int, channel: String, enable: Int) {}
        override fun OnTextTranslate(
            code: Int,
            error: Int,
            srcText: String,
            destLang: Int,
            translateResult: String
        ) {
        }

        override fun OnSpeechTranslate(
            code: Int,
            fileID: String,
            txt: String,
            translateText: String,
            duration: Int
        ) {
        }

        override fun OnMicState(code: Int) {}
        override fun OnSTTReport(code: Int, text: String, fileID: String, reqText: String) {}
        override fun OnMemberVoice(uid: String, channel: String, code: Int, isPlay: Int) {}
        override fun OnMemberVoice(uid: String?, channel: String?, code: Int, isPlay: Int, saveFilePath: String?) {}
        override fun OnMemberVoice(uid: String, code: Int, isPlay: Int) {}
        override fun OnEvent(event: Int, info: String) {}
        override fun OnRealTimeTranslateText(srcText: String, srcLang: Int, destText: String, destLang: Int, info: String) {}
    }

    /**
     * Runs on handler's thread. It polls only while the shared engine exists and logs any nonzero
     * return.
     */
    private val pollTask = object:Runnable {
        override fun run() {
            if (engine != null) {
                val ret = engine!!.Poll()
                if (ret != 0) {
                    Log.d(LOG_TAG, "poll code:$ret")
                }
            }

            // Reschedules itself whether or not the engine exists; only cancelPolling ends the
            // chain.
            handler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    /**
     * Registered on the Application in init, so it receives pause and resume events for every
     * activity of the app, not just one.
     */
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = object: Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, bundle: Bundle?) { }
        override fun onActivityDestroyed(activity: Activity) { }
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }
        override fun onActivityStarted(activity: Activity) { }
        override fun onActivityStopped(activity: Activity) { }

        override fun onActivityPaused(activity: Activity) {
            pauseEngine()
        }

        override fun onActivityResumed(activity: Activity) {
            resumeEngine()
        }
    }

    private fun pauseEngine() {
        engine?.let {
            it.Pause()
            cancelPolling()
            // Dropping the callback means a result delivered after resume reaches no caller, so a
            // new startRecord is needed.
            callback = null
        }
    }

    private fun resumeEngine() {
        engine?.let {
            it.Resume()
            startPolling()
        }
    }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs this object.
     */
    private val handler = Handler()

    private fun startPolling() {
        // Removing any pending pollTask first keeps at most one poll chain alive, even when
        // startRecord and resumeEngine both start polling.
        cancelPolling()

        handler.post(pollTask)
    }

    private fun cancelPolling() {
        handler.removeCallbacks(pollTask)
    }

    /**
     * Does nothing unless init has set application, so a second call is a no-op. Detaching the
     * listener before nulling the engine stops further notifications to this object.
     */
    fun destroy() {
        Log.e(LOG_TAG, "destroy")
        application?.let {
            it.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
            application = null

            engine?.SetNotify(null)
            engine = null
            lifecycleCallbacks = null
            // Cancelled last; if a poll runs after this point, engine is null and the task skips
            // Poll.
            cancelPolling()
        }
    }

    /**
     * Returns 0 on success or the nonzero Init code. On failure setupEngine is skipped, so no
     * listener or message key is set up, while the lifecycle callbacks stay registered.
     */
    fun init(context: Application, serverInfo: String, activity: Activity?, appid: String, appkey: String, userId: String): Int {
        this.application = context
        context.registerActivityLifecycleCallbacks(lifecycleCallbacks)

        val path = String.format("/sdcard/Android/data/%s/files/rec/comment.mp3", context.packageName)
        this.recordPath = path

        // The engine is stored in the companion object, so it is shared by every instance and
        // exposed through getEngine.
        engine = GCloudVoiceEngine.getInstance()

        engine!!.SetAppInfo(appid, appkey, userId)

        (engine!! as GCloudVoiceEngineExtension).SetServerInfo(serverInfo)
        engine!!.init(context, activity)

        val initCode = engine!!.Init()
        Log.d(LOG_TAG, "initCode:$initCode")

        if (initCode != 0) {
            return initCode
        }

        setupEngine()
        return 0
    }

    /**
     * Returns -1 without recording while no message key is stored, and issues a new key request so
     * a later call can succeed. Otherwise it returns the RSTSStartRecording code.
     */
    fun startRecord(transType: Int, langType: Int, callback: RstsCallback): Int {
        if (msgKey == null) {
            Log.e(LOG_TAG, "startRecord msgKey is null, return")
            applyMsgKey()
            return -1
        }

        // Stored before recording starts so the OnRSTS for this recording can reach it.
        this.callback = callback

        // The SDK call takes an array of language types; here it holds only the single langType.
        val langTypes = IntArray(1)
        langTypes[0] = langType
        // Polling must run while recording, because OnRSTS is what ends the loop and delivers the
        // result.
        startPolling()
        val code = (engine!! as GCloudVoiceEngineExtension).RSTSStartRecording(
            transType, langTypes,
            1, 0, 10000, null
        )

        Log.d(LOG_TAG, "RSTS start code:$code")
        return code
    }

    /**
     * The nullable cast makes this a no-op when the engine is null. A non-null engine that is not
     * a GCloudVoiceEngineExtension throws ClassCastException.
     */
    fun stopRecord() {
        (engine as GCloudVoiceEngineExtension?)?.RSTSStopRecording()
    }

    companion object {
        /**
         * Shared by all instances, so destroy on any instance clears it for every other one.
         */
        private var engine: GCloudVoiceEngine? = null
        private const val POLL_INTERVAL_MS: Long = 200
        fun getEngine(): GCloudVoiceEngine? {
            return engine
        }

    }
}
