/*
 * Records the device screen through the MediaProjection API, with the encoding done by native
 * methods. A caller first sets a listener, then calls prepareRecordEnv, which checks disk space
 * and launches the system capture-consent dialog with request code 111. The activity result must
 * be passed to handleActivityResult, which obtains the projection and a temporary video path.
 * startRecord then gets an input Surface from the native layer and mirrors the screen into it
 * through a virtual display, and stopRecord tears both down. Native callbacks reach the caller
 * through the wrapping listener built in setRecordListener, which also republishes each event code
 * to the event center.
 */
package com.rallaria.pandora.nsr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjectionManager;
import android.view.Surface;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.RecorderTypeMgr;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.event.Event;
import com.rallaria.pandora.srp.event.EventCenter;
import com.rallaria.pandora.srp.event.EventSource;
import com.rallaria.pandora.srp.media.info.MediaInfo;
import com.rallaria.pandora.srp.media.info.VideoQuality;
import com.rallaria.pandora.srp.sdk.VideoCutAudioInfo;
import com.rallaria.pandora.srp.util.NDKHelper;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * @desc android5.0 提供了 mediaprojection API，
 * 需要用户从系统弹框请求录屏权限
 */
public class ScreenRecordMgr extends IRecorderProtocol {

    private static final String TAG = "PSR MediaProjectionMgr";
    /**
     * The constructor uses this helper to pass the storage paths to the native layer.
     */
    private NDKHelper mNdkHelper;

    public ScreenRecordMgr(Activity act) {
        super(act);
        mNdkHelper = new NDKHelper(act);
        mAct = act;

        // Native paths are set only when the shared library is loaded; otherwise the constructor
        // logs and returns early, and the native side gets no paths.
        if (!NDKHelper.checkSOLoaded()) {
            LogUtil.e(TAG, "load so error");
            return;
        }
        // A non-null directory that does not exist and cannot be created is only logged and is
        // still passed on as it is; a null result makes extFileDir fall back to the internal files
        // directory, so both native paths are then the same.
        File dir = act.getExternalFilesDir("GameJoyRecorder");
        if (dir == null || (!dir.exists() && !dir.mkdir())) {
            LogUtil.e(TAG, "make sure android.permission.XXX_EXTERNAL_STORAGE declared in AndroidManifest.xml");
        }
        String fileDir = act.getFilesDir().getAbsolutePath();
        String extFileDir = fileDir;
        if (dir != null) {
            extFileDir = dir.getAbsolutePath();
        }
        LogUtil.i(TAG, "fileDir : " + fileDir + ", extFileDir : " + extFileDir);
        mNdkHelper.nativeSetSystemPath(act, fileDir, extFileDir);
    }

    /**
     * Publishes a status code to the event center under the RecordStatus source at NORMAL rank;
     * any extra args, such as the final file path, travel with it.
     */
    private void broadcastSREvent(int tips, Object... args) {
        EventCenter.notify(new EventSource("RecordStatus"), tips, Event.EventRank.NORMAL, args);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any request code other than 111, the one used in prepareRecordEnv, are
        // ignored, and so is every result when no listener is set; both cases log the same
        // message.
        if (mSRListener == null || (111 != requestCode)) {
            LogUtil.e(TAG, "please setRecordListener first !!!");
            return;
        }

        // A declined consent dialog is reported as -15 on the start-record event and leaves the
        // current projection untouched.
        if (Activity.RESULT_OK != resultCode) {
            mSRListener.onRecordResult(OnRecordListener.EVENT_ID_START_RECORD,
                    -15,
                    "user cancel permission request");
            return;
        }
        try {
            MediaProjectionManager mediaProjectionManager =
                    (MediaProjectionManager) mAct.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // An earlier projection is stopped before the new one is taken, so at most one is held
            // at a time.
            if (mMediaProjection != null) {
                mMediaProjection.stop();
                mMediaProjection = null;
            }
            // No recording starts here; startRecord depends on the projection and the temporary
            // path set in this block, so it must run only after a successful result.
            mMediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
            mVideoPathTmp = PathUtil.createVideoFilePathTmp(mRecordType);
        } catch (Exception e) {
            // Any failure in obtaining the projection or the path is reported as -911 with the
            // exception message.
            LogUtil.e(TAG, e.getMessage());
            mSRListener.onRecordResult(
                    OnRecordListener.EVENT_ID_START_RECORD,
                    -911,
                    e.getMessage());
        }
    }

    @Override
    public void prepareRecordEnv(int type) {
        // A missing listener is only logged here, and execution continues.
        if (mSRListener == null) {
            LogUtil.e(TAG, "please setRecordListener first !!!");
        }

        // Too little free disk space is reported as -19 with an empty message, and no dialog is
        // shown.
        if (!super.isFreeDiskSpaceEnough()) {
            if (null != mSRListener) {
                mSRListener.onRecordResult(OnRecordListener.EVENT_ID_START_RECORD, -19, "");
            }
            return;
        }

        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) mAct.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
        // The type is stored before the resolution checks, so it changes even when the dialog
        // cannot be shown; handleActivityResult and the listener wrapper read it later.
        mRecordType = type;
        //the result will be retrieved in Activity.onActivityResult
        if (mAct.getPackageManager().resolveActivity(captureIntent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            // if no activity to handle intent
            mSRListener.onRecordResult(OnRecordListener.EVENT_ID_START_RECORD, -17, "unknown permission deny");
            return;
        }

        //check if this startActivityForResult is valid
        if (captureIntent.resolveActivityInfo(mAct.getPackageManager(), 0) == null) {
            // This second check uses resolveActivityInfo with no flags; like the first check, a
            // failure reports -17 and no dialog is launched.
            mSRListener.onRecordResult(OnRecordListener.EVENT_ID_START_RECORD, -17, "cant pull media project permission dialog");
            return;
        }
        // Request code 111 must match the check in handleActivityResult, which receives the user's
        // answer.
        mAct.startActivityForResult(captureIntent, 111);
    }

    @Override
    public void startRecord() {
        // When the user settings hold no value, audio defaults to off and the quality flag
        // defaults to 2; VideoQuality maps the flag to a frame size and a quality type, and the
        // bitrate is looked up from that type.
        boolean audioEnabled = UserSettings.getBoolean(UserSettings.KEY_OPEN_AUDIO, false);
        int videoQuality = UserSettings.getInt(UserSettings.KEY_QUALITY_FLAG, 2);
        VideoQuality screenSize = new VideoQuality(videoQuality);
        int bitrate = MediaInfo.getBitRate(screenSize.mType);
        mVideoWidth = screenSize.mVideoWidth;
        mVideoHeight = screenSize.mVideoHeight;

        // The native recorder writes to the temporary path set in handleActivityResult and returns
        // the Surface it encodes from; with a null Surface no virtual display is created, so
        // nothing is captured.
        Surface surface = nativeStartRecord(mVideoWidth, mVideoHeight, bitrate, mVideoPathTmp, audioEnabled);
        if (surface == null) {
            LogUtil.e(TAG, "surface is null");
            return;
        }
        // The virtual display uses the chosen video size with the real screen density and
        // auto-mirror, so the system renders the mirrored screen straight into the encoder
        // Surface.
        int densityDpi = mAct.getResources().getDisplayMetrics().densityDpi;
        mDisplay = mMediaProjection.createVirtualDisplay("NSR_Capture_Screen",
                screenSize.mVideoWidth, screenSize.mVideoHeight, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface, null, null);
    }

    @Override
    public void generateMomentVideo(int cutTime, String srcPath) {
        // Delegates unchanged to the base implementation.
        super.generateMomentVideo(cutTime, srcPath);
    }

    @Override
    public void pauseRecord() {
        nativePauseRecord();
    }

    @Override
    public void resumeRecord() {
        nativeResumeRecord();
    }

    @Override
    public void stopRecord(int stopType) {
        // Releasing the virtual display first stops frames from flowing into the native Surface
        // before the recorder itself is stopped.
        if (mDisplay != null) {
            mDisplay.release();
        }

        // nativeStopRecord runs only while a projection is held; because the field is nulled here,
        // a repeated stop call does not reach the native layer again. stopType is not read.
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
            nativeStopRecord();
        }
    }

    @Override
    public void setRecordListener(OnRecordListener listener) {
        // Every callback is first republished to the event center by its code alone and is then
        // forwarded to the caller's listener.
        mSRListener = new OnRecordListener() {
            @Override
            public void onRecordResult(int eventType, int eventCode, String msg) {
                broadcastSREvent(eventCode);
                // Code 1000 on the end-record event carries the finished file path in msg.
                if (eventType == EVENT_ID_END_RECORD && eventCode == 1000) {
                    String dest = msg;
                    if (mRecordType == RecorderTypeMgr.TYPE_MANUAL) {
                        // Manual recordings are moved out of the TMP folder: every
                        // TMP-plus-separator segment is removed from the path, so .../TMP/a.mp4
                        // becomes .../a.mp4, and the file is renamed to that path.
                        dest = msg.replace("TMP" + File.separator, "");
                        Logger.d("fromFile:" + msg + " <<< toFile:" + dest);
                        if (!new File(msg).renameTo(new File(dest))) {
                            Logger.e("fail to modify file");
                        }
                    }
                    try {
                        // The final path is broadcast with code 1000, and the caller then receives
                        // JSON such as {"type":2,"dest":"..."} in place of the raw path; if this
                        // block throws, msg stays as the original path.
                        broadcastSREvent(1000, dest);
                        JSONObject result = new JSONObject();
                        result.put("type", mRecordType);
                        result.put("dest", dest);
                        msg = result.toString();
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                }
                listener.onRecordResult(eventType, eventCode, msg);
            }
        };
        // Registering the wrapper rather than the caller's listener makes native callbacks pass
        // through the rename and JSON steps above.
        nativeSetListener(mSRListener);
    }

    /**
     * This override and the next three are no-ops in this recorder.
     */
    @Override
    public void clearAllOnPostRender() {

    }

    @Override
    public void onPostRender() {

    }

    @Override
    public void setShareRenderContext() {

    }

    @Override
    public void setCaptureTexture(long texture, int width, int height) {

    }

    /** native for start audio & video recorder */
    private native Surface nativeStartRecord(int videoWidth, int videoHeight, int bitRate, String videoSavePath, boolean audioEnabled);

    /** native for setting java listener */
    private native void nativeSetListener(OnRecordListener listener);

    /** notify native layer to stop video audio recorder */
    private native void nativeStopRecord();

    /** notify native layer to pause audio/video recorder */
    private native void nativePauseRecord();

    /** notify native layer to resume audio/video recorder */
    private native void nativeResumeRecord();

    /** release native layer global resources */
    private native void nativeRelease();

    /** generate a moment video by using segments */
    private native int generateMomentVideo(VideoCutAudioInfo[] segments, CutMergeListener listener);
}
