/*
 * Exposes a static API that drives screen recording for one game Activity. initScreenRecord must
 * run first. It stores the Activity, picks one IRecorderProtocol implementation, hooks that
 * Activity's lifecycle to pause, resume or stop recording, and gives the recorder to the
 * SrpUIController singleton. Many later calls return early or do nothing while the Activity or
 * recorder is still null. Action calls such as starting, clipping, merging or moving media usually
 * check PXAuthSdk.verifyAuth first and report -1000 through the listener on failure. The many
 * setters only store values in UserSettings. Results come back through one wrapper listener, which
 * updates RecorderTypeMgr and reshapes end-of-record data before the caller's listener sees them.
 */
package com.rallaria.pandora.srp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.pelronix.PxNative;
import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.nsr.ScreenRecordMgr;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.info.VideoQuality;
import com.rallaria.pandora.srp.media.record.GetScreenData;
import com.rallaria.pandora.srp.media.record.ScreenRecordManager;
import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.sdk.PXAuthSdk;
import com.rallaria.pandora.srp.sdk.VideoCutAudioInfo;
import com.rallaria.pandora.srp.ui.SrpUIController;
import com.rallaria.pandora.srp.util.GalleryUtils;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.pandora.srp.util.PermissionUtil;
import com.rallaria.pandora.srp.util.RecordControllerActivity;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.Utility;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Objects;

import org.json.JSONObject;

/**
 * All state is held in static fields, so the class serves one game Activity at a time. A second
 * initScreenRecord replaces the stored Activity, the recorder and the listener.
 */
@SuppressWarnings({"unused", "JavadocDeclaration"})
/**
 * @brief 录屏接口.
 * @details 提供初始化、设置录像、录屏接口.
 */
public final class ScreenRecordAssistant {
    private static final String TAG = "PSR ScreenRecordAssistant";
    // Target object name and method name for UnitySendMessage. They are used when
    // setScreenRecordListener(long) was given -1 instead of a native function pointer.
    private static final String UNITY_MESSAGE_RECEIVER = "SRMessageReceiver";
    private static final String UNITY_MESSAGE_RECEIVER_METHOD = "onRecordResult";
    // Passing this value as functionHandler selects the Unity path. Any other value is treated as
    // a native function pointer and handed to nativeOnRecordResult.
    private static final long INVALID_FUNCTION_POINTER = -1;

    // Set by initScreenRecord and null until then; many methods check it before acting. It has
    // package access so StopManualMarkTask can read it at run time.
    static Activity mMainActivity;
    // Wrapper built by setScreenRecordListener(OnRecordListener). It is null before that call and
    // again after each initScreenRecord, so every place that reports through it checks for null
    // first.
    private static OnRecordListener mSRListener;
    // Chosen once per initScreenRecord. Some calls use it without a null check, among them
    // clearAllOnPostRender, startRecorder, stopRecorder and the merge methods, so they rely on
    // init having run.
    public static IRecorderProtocol mScreenRecordMgr;
    // True only after onActivityResult delivered RESULT_OK, and reset to false each time the game
    // Activity pauses.
    private static boolean mIsActivityResultReady = false;
    private static final String ANDROID_PERMISSION_PREFIX = "android.permission.";
    // Set by setLifeCycleBroadcastEnable. When true, lifecycle events are forwarded to the
    // listener, and onActivityStarted no longer reopens the record dialog by itself.
    private static boolean mIsActivityLifeCycleEnable = false;
    // Kind of the last session that started: 1 from startRecorder, 2 from showRecorderDialog. The
    // initial 6 matches neither, so the lifecycle handlers take no type-specific action until one
    // of those two succeeds.
    private static int mCurType = 6;
    // Lifecycle pause state, flipped only when interrupt support is on. Because each flip needs
    // the opposite value, a pause is undone by at most one resume and repeated events are ignored.
    private static boolean isResume = true;

    // When true, start and stop go through RecordControllerActivity.recordHandler with codes 1 and
    // 103 instead of calling the recorder directly. The field is read at call time, not at init.
    private static boolean mEnableActivityLayer = false;

    // Set by keepRecordDialogOnBackground and read only in onActivityStopped, when interrupt
    // support is off.
    private static boolean mKeepRecordDialogOnActivityStopped = false;

    private static boolean mIsReadyStartRecorder = false;
    // System.nanoTime of the last frame that isNeedToDropFrame let through; 0 means no frame has
    // been seen yet.
    private static long mLastFrameTime = 0;
    // Build values filled lazily by getDeviceInfo. Null, or 0 for mSDKInt, means the value has not
    // been read yet.
    private static String mModelName = null;
    private static int mSDKInt = 0;
    private static String mManufacture = null;
    private static String mBrand = null;

    /**
     * @brief 返回鉴权SDK版本
     *
     * @return String （sdk版本）
     */
    public static String pxaGetSdkVersion() {
        String version = PXAuthSdk.getInstance().getSDKVersion();
        LogUtil.i(TAG, "pxaGetSdkVersion version:" + version);
        return version;
    }
    /**
     * @brief 设置secret key.
     * @param key secret key
     * @return int 鉴权SDK返回码
     */
    public static int pxaSetSecretKey(String key) {
        int ret = PXAuthSdk.getInstance().setSecretKey(key);
        LogUtil.i(TAG, "pxaSetSecretKey ret:" + ret);
        return ret;
    }
    /**
     * @brief 注销鉴权
     * @return void
     */
    public static void pxaLogout() {
        // Only tells the auth SDK to end verification. The recorder, the listener and the stored
        // Activity are left as they are.
        PXAuthSdk.getInstance().verifyDestroy();
    }
    /**
     * @brief 检查是否已经获得某项权限
     *
     * @details Android 10 及以上不再检查WRITE_EXTERNAL_STORAGE权限.
     * @param permission 安卓权限,如WRITE_EXTERNAL_STORAGE,RECORD_AUDIO,不带android.permission.前缀
     * @return int （0 已经获得权限,-17 未获得权限,-1000 鉴权失败）
     */
    public static int checkSDKPermission(String permission) {
        // Checks run in a fixed order: auth, init, runtime permissions before Android 6.0 (counted
        // as granted), WRITE_EXTERNAL_STORAGE on Android 10 or later (counted as granted), then
        // the real check. Example: RECORD_AUDIO on API 30 reaches PermissionUtil as
        // android.permission.RECORD_AUDIO.
        if(!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            return -1000;
        } else {
            // Before init this reports -17, the same code as a denied permission, so callers
            // cannot tell the two apart.
            if (mMainActivity == null){
                return -17;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return 0;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && "WRITE_EXTERNAL_STORAGE".equals(permission)){
                return 0;
            }
            if (PermissionUtil.hasPermission(mMainActivity,ANDROID_PERMISSION_PREFIX+permission) == true) {
                return 0;
            } else {
                return -17;
            }
        }
    }

    /**
     * @brief 清理当前已使用的录屏目录
     * @param folderType 目录类型
     * @return void
     */
    public static void cleanWorkFolders(int folderType) {
        LogUtil.e(TAG,"cleanWorkFolders");
        PathUtil.cleanWorkFolders(folderType);
    }

    /**
     * @brief 通知录屏管理器清除所有渲染回调任务.
     * @return void
     */
    public static void clearAllOnPostRender() {
        LogUtil.i(TAG, "clearAllOnPostRender");
        // Dereferences mScreenRecordMgr without a null check, so initScreenRecord must have run
        // first.
        mScreenRecordMgr.clearAllOnPostRender();
    }

    /**
     * @brief 通知初始化录屏功能.
     * @param gameActivity 当前Activity.
     * @return void
     */
    public static void initScreenRecord(Activity gameActivity) {
        // A null Activity throws NullPointerException before any static state has been changed.
        if (gameActivity == null) {
            throw new NullPointerException("gameActivity must not be NULL");
        }
        // Each init drops any earlier listener, so setScreenRecordListener has to be called again
        // after initScreenRecord. That method also ignores calls made before the recorder exists.
        mSRListener = null;
        mMainActivity = gameActivity;
        SRCommon.setGameActivity(gameActivity);
        LogUtil.i(TAG, "init screen record with v7.0.4 20261016");

        // The recorder implementation is picked once, here. Setting KEY_HIGH_PERFORMANCE is the key
        // enableHighPerformance writes, so that call only has an effect if made before
        // initScreenRecord, and ScreenRecordMgr is used only above API 26.
        if (true == UserSettings.getBoolean(UserSettings.KEY_HIGH_PERFORMANCE, false) && Build.VERSION.SDK_INT > 26) {
            mScreenRecordMgr = new ScreenRecordMgr(gameActivity);
        } else {
            mScreenRecordMgr = new ScreenRecordManager(gameActivity);
        }

        // An auth failure is only logged here. Init still goes on to register the lifecycle
        // callbacks and to hand the recorder to the UI controller.
        if(!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "init auth fail");
            if (mSRListener != null) {
                mSRListener.onRecordResult(OnRecordListener.EVENT_ID_AUTH, -1000, "int auth fail");
            }
        }

        // The callbacks are registered on the Application, so they fire for every Activity in the
        // app; handleCallback filters them down to the Activity passed to this init.
        gameActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // 仅处理游戏Activity的回调, 开启广播时通知监听者
            private boolean handleCallback(Activity activity, int msg, String type) {
                // Only the game Activity passed to init is handled. The return value says whether
                // it matched, not whether the broadcast was sent; lifecycle events go out as event
                // EVENT_ID_LIFECYCLE with codes 1 to 4 only while the broadcast switch is on.
                if (activity == gameActivity) {
                    if (mSRListener != null && mIsActivityLifeCycleEnable) {
                        mSRListener.onRecordResult(OnRecordListener.EVENT_ID_LIFECYCLE, msg, type);
                    }
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (!handleCallback(activity, 1, "onActivityStarted")) {
                    return;
                }

                // Only a dialog session (mCurType 2) with lifecycle broadcasting off reopens the
                // dialog, at (-1, -1). Example: stopping earlier closed the dialog through
                // closeRecorderDialog(ACTIVITY_STOP), and returning to the foreground shows it
                // again if toggleVideoStart accepts.
                if (mCurType == 2 && !mIsActivityLifeCycleEnable) {
                    LogUtil.e(TAG, "OnActivityStarted");
                    showRecorderDialog(-1, -1);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (!handleCallback(activity, 2, "onActivityResumed")) {
                    return;
                }

                // With interrupt support on, a resume acts only after a matching pause has set
                // isResume to false. It then sets isResume back, resumes the recorder and updates
                // the dialog.
                if (DefaultSettings.getInstance().getSupportInterrupt()) {
                    if (!isResume) {
                        LogUtil.e(TAG, "onActivityResumed");
                        isResume = !isResume;
                        mScreenRecordMgr.resumeRecord();
                        SrpUIController.getInstance().updateRecordDialogResume();
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (!handleCallback(activity, 3, "onActivityPaused")) {
                    return;
                }

                // Cleared on every pause of the game Activity whatever the interrupt setting, so a
                // new RESULT_OK is needed to set it again.
                mIsActivityResultReady = false;
                if (DefaultSettings.getInstance().getSupportInterrupt()) {
                    // Manual marking is ended before the recorder is paused. isResume becomes
                    // false so that only the next resume undoes this pause.
                    if (isResume) {
                        LogUtil.e(TAG, "onActivityPaused");
                        SrpUIController.getInstance().forceEndManualMark();
                        isResume = !isResume;
                        mScreenRecordMgr.pauseRecord();
                        SrpUIController.getInstance().updateRecordDialogPause();
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // With interrupt support on, stopping does nothing more than the optional
                // broadcast, because onActivityPaused has already paused the recorder.
                if (!handleCallback(activity, 4, "onActivityStopped")) {
                    return;
                }

                // Without interrupt support, leaving the foreground ends recording with reason
                // TYPE_STOP_REASON_ACTIVITY_STOP. When the dialog is kept, only the recording
                // stops; otherwise a dialog session (type 2) closes the dialog too, and mCurType 6
                // does neither.
                if (!DefaultSettings.getInstance().getSupportInterrupt()) {
                    LogUtil.e(TAG, "onActivityStopped mCurType: " + mCurType);
                    if (!mKeepRecordDialogOnActivityStopped) {
                        // Example: after startRecorder (mCurType 1), stopping calls
                        // stopRecorder(ACTIVITY_STOP). After showRecorderDialog (mCurType 2), it
                        // calls closeRecorderDialog(ACTIVITY_STOP), which also dismisses the
                        // dialog unless manual-mark mode is on.
                        if (mCurType == 1) {
                            stopRecorder(RecorderTypeMgr.TYPE_STOP_REASON_ACTIVITY_STOP);
                        } else if (mCurType == 2) {
                            closeRecorderDialog(RecorderTypeMgr.TYPE_STOP_REASON_ACTIVITY_STOP);
                        }
                    } else {
                        stopRecorder(RecorderTypeMgr.TYPE_STOP_REASON_ACTIVITY_STOP);
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // Hands the recorder chosen above to the UI controller so that both act on the same
        // instance; a later init replaces it there as well.
        SrpUIController.getInstance().SetRecordManager(mScreenRecordMgr);
    }
    /**
     * @brief 开启录屏.
     * @return 是否开始录屏
     */
    public static boolean startRecorder() {
        LogUtil.e(TAG, "StartRecorder");
        // Returns true only when auth passes, init has run and RecorderTypeMgr.toggleVideoStart
        // accepts. The outcome of prepareRecordEnv or recordHandler is not part of the return
        // value.
        if(!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(OnRecordListener.EVENT_ID_START_RECORD, -1000, "auth fail");
            }
            LogUtil.e(TAG, "auth fail");
            return false;
        }

        if (null == mMainActivity) {
            return false;
        }
        if (RecorderTypeMgr.toggleVideoStart() == true) {
            // mCurType is set before the start request, so onActivityStopped treats this as a
            // plain recording and stops it instead of closing a dialog.
            mCurType = 1;
            if (mEnableActivityLayer) {
                RecordControllerActivity.recordHandler(1, mMainActivity);
            } else {
                mScreenRecordMgr.prepareRecordEnv(1);
            }
            return true;
        }
        return false;
    }
    /**
     * @brief 关闭录屏.
     * @return void
     */
    public static void stopRecorder() {
        LogUtil.e(TAG, "StopRecorder");

        // Before init the call is ignored. Manual marking is ended first, even when toggleVideoEnd
        // then refuses the stop.
        if (mMainActivity != null) {
            SrpUIController.getInstance().forceEndManualMark();
            if (RecorderTypeMgr.toggleVideoEnd() == true) {
                if (mEnableActivityLayer) {
                    RecordControllerActivity.recordHandler(103, mMainActivity);
                } else {
                    // TYPE_STOP_REASON_DEFAULT is the reason used when no reason is given.
                    mScreenRecordMgr.stopRecord(RecorderTypeMgr.TYPE_STOP_REASON_DEFAULT);
                }
            }
        }
    }

    /**
     * @brief 关闭录屏.
     * @param reason 结束原因
     * @return void
     */
    public static void stopRecorder(int reason) {
        // Same steps as stopRecorder(), but the caller's reason reaches stopRecord. With the
        // Activity layer on, recordHandler gets code 103 and the reason is not passed along.
        LogUtil.e(TAG, "StopRecorder, reason:" + reason);

        if (mMainActivity != null) {
            SrpUIController.getInstance().forceEndManualMark();
            if (RecorderTypeMgr.toggleVideoEnd() == true) {
                if (mEnableActivityLayer) {
                    RecordControllerActivity.recordHandler(103, mMainActivity);
                } else {
                    mScreenRecordMgr.stopRecord(reason);
                }
            }
        }
    }

    /**
     * @brief 结束标记(当前仅记录日志).
     * @return void
     */
    public static void stopManualMark() {
        LogUtil.e(TAG, "StopManualMark");
    }

    /**
     * @brief 获取屏幕录制源.
     * @return 录屏源, 未初始化时返回0
     */
    public static int getCaptureSource() {
        if (mScreenRecordMgr != null) {
            return mScreenRecordMgr.getCaptureSource();
        }
        return 0;
    }
    /**
     * @brief 设置录屏源.
     * @details 录屏进行中时不生效.
     * */
    public static void setCaptureSource(int source) {
        LogUtil.i(TAG, "setCaptureSource:" + source);
        // The request is dropped, not queued, while recording or before init, so it has to be made
        // again once recording has ended.
        if (mScreenRecordMgr != null && !isRecording()) {
            mScreenRecordMgr.setCaptureSource(source);
        }
    }
    /**
     * @brief 生成Moments片段.
     * @param eventID 请求ID.
     * @param videoEditJson 裁剪参数.
     */
    public static void clipVideo(int eventID, String videoEditJson) {
        LogUtil.e(TAG, "clipVideo eventID: " + eventID + " videoEditJson: " + videoEditJson);

        // An auth failure reports -1000 under the caller's eventID. Before init nothing is
        // reported at all.
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, -1000, "auth fail");
            }
        } else if (mScreenRecordMgr != null) {
            mScreenRecordMgr.generateMomentVideo(eventID, videoEditJson);
        }
    }

    /**
     * @brief 关闭悬浮窗并结束录屏
     * @details 处于手动标记模式时仅结束标记
     * @return void
     */
    public static void closeRecorderDialog() {
        LogUtil.e(TAG, "CloseRecorderDialog");
        if (mMainActivity != null) {
            // In manual-mark mode the call only ends the mark and leaves the recording and the
            // dialog alone. Otherwise toggleVideoEnd is evaluated first, and the recorder is told
            // to stop only when dismissRecordDialog also reports that the dialog exited.
            if (SrpUIController.getInstance().isManualMarkMode()) {
                SrpUIController.getInstance().forceEndManualMark();
            } else {
                if (RecorderTypeMgr.toggleVideoEnd() == true) {
                    boolean isExit = SrpUIController.getInstance().dismissRecordDialog();
                    if (isExit) {
                        if (mEnableActivityLayer) {
                            RecordControllerActivity.recordHandler(103, mMainActivity);
                        } else {
                            mScreenRecordMgr.stopRecord(RecorderTypeMgr.TYPE_STOP_REASON_DEFAULT);
                        }
                    }
                }
            }
        }
    }

    // Read only when interrupt support is off. True makes onActivityStopped call stopRecorder for
    // any mCurType, without dismissing the dialog.
    public static void keepRecordDialogOnBackground(boolean isKeep) {
        mKeepRecordDialogOnActivityStopped = isKeep;
    }

    /**
     * @brief 关闭悬浮窗并结束录屏
     * @details 处于手动标记模式时仅结束标记
     * @param reason 结束原因
     * @return void
     */
    public static void closeRecorderDialog(int reason) {
        // Same as closeRecorderDialog() except that the caller's reason reaches stopRecord.
        // onActivityStopped calls this with TYPE_STOP_REASON_ACTIVITY_STOP.
        LogUtil.e(TAG, "CloseRecorderDialog");
        if (mMainActivity != null) {
            if (SrpUIController.getInstance().isManualMarkMode()) {
                SrpUIController.getInstance().forceEndManualMark();
            } else {
                if (RecorderTypeMgr.toggleVideoEnd() == true) {
                    boolean isExit = SrpUIController.getInstance().dismissRecordDialog();
                    if (isExit) {
                        if (mEnableActivityLayer) {
                            RecordControllerActivity.recordHandler(103, mMainActivity);
                        } else {
                            mScreenRecordMgr.stopRecord(reason);
                        }
                    }
                }
            }
        }
    }

    public static void showFloatTips(String text) {
        // Fills in a 3000 ms duration.
        showFloatTips(text, 3000);
    }

    /**
     * @brief 显示浮动提示(当前仅记录日志).
     * @param text 提示内容
     * @param durationMs 持续时间
     * @return void
     */
    public static void showFloatTips(String text, int durationMs) {
        LogUtil.e(TAG, "ShowFloatTips durationMs=" + durationMs);
    }

    /**
     * @param x 悬浮窗初始位置横坐标
     * @param y 悬浮窗初始位置纵坐标
     * @return void
     * @brief 显示录制悬浮窗.
     */
    public static void showRecorderDialog(float x, float y) {
        LogUtil.e(TAG, "ShowRecorderDialog x: " + x + " y: " + y);

        // An auth failure is reported under EVENT_ID_AUTH, because there is no caller event ID. On
        // success mCurType becomes 2 and manual-mark mode is exited before the dialog is shown; if
        // toggleVideoStart refuses, nothing changes.
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null) {
                mSRListener.onRecordResult(OnRecordListener.EVENT_ID_AUTH, -1000, "auth fail");
            }
        } else {
            if (null == mMainActivity) {
                return;
            }

            if (RecorderTypeMgr.toggleVideoStart() == true) {
                mCurType = 2;
                if (mMainActivity != null) {
                    SrpUIController.getInstance().exitManualMarkMode();
                    SrpUIController.getInstance().showRecordDialog(mMainActivity, true, x, y);
                }
            }
        }
    }
    /**
     * @brief 是否正在手动标记, 当前总是返回false.
     */
    public static boolean isManualMarking() {
        return false;
    }

    /**
     * @brief 判断录屏悬浮窗是否正在展示.
     * @return 悬浮窗是否显示
     */
    public static boolean isRecorderDialogShow() {
        LogUtil.e(TAG, "IsRecorderDialogShow");
        return SrpUIController.getInstance().isShowed();
    }

    /**
     * @brief 获取当前录屏状态.
     * @return 是否正在录屏
     */
    public static boolean isRecording() {
        // The state lives in RecorderTypeMgr, which the listener wrapper updates for each event
        // through updateRecordStatus.
        return RecorderTypeMgr.isRecording();
    }

    public static boolean isUIControlStatus() {
        // Works before init, since it only asks the UI controller singleton.
        boolean isControlUI = SrpUIController.getInstance().getUIControlStatus();
        LogUtil.e(TAG, "isUIControlStatus isControlUI = " + isControlUI);
        return isControlUI;
    }

    /**
     * @brief 设置录屏结果回调.
     * @param functionHandler native回调函数指针, 为-1时通过UnitySendMessage发送结果
     * @return void
     */
    public static void setScreenRecordListener(long functionHandler) {
        // Wraps the chosen transport in an OnRecordListener and passes it to the overload below,
        // which ignores calls made before init.
        setScreenRecordListener(new OnRecordListener() {
            @Override
            public void onRecordResult(int eventID, int resultCode, String resultInfo) {
                try {
                    if (functionHandler != INVALID_FUNCTION_POINTER) {
                        nativeOnRecordResult(eventID, resultCode, resultInfo, functionHandler);
                    } else {
                        // Example: event 5 with code 0 and info "ok" becomes a JSON object with
                        // eventID 5, errorCode 0 and extraInfo "ok".
                        JSONObject json = new JSONObject();
                        json.put("eventID", eventID);
                        json.put("errorCode", resultCode);
                        json.put("extraInfo", resultInfo);

                        // UnitySendMessageFilter sees the JSON first. Only when dealMsgWithSignal
                        // returns false is UnityPlayer.UnitySendMessage looked up by reflection,
                        // so this class needs no compile-time Unity dependency.
                        if (!UnitySendMessageFilter.dealMsgWithSignal(json.toString())) {
                            Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
                            Method method = unityPlayer.getMethod("UnitySendMessage", String.class,
                                    String.class, String.class);
                            method.invoke(null, UNITY_MESSAGE_RECEIVER, UNITY_MESSAGE_RECEIVER_METHOD, json.toString());
                        }
                    }
                } catch (Exception e) {
                    // A failure anywhere in delivery, including reflection or JSON errors, is
                    // logged and that event is lost; nothing retries it.
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        });
    }

    // Implemented in native code; it receives each result together with the pointer given to
    // setScreenRecordListener(long).
    static native void nativeOnRecordResult(int eventID, int resultCode, String resultInfo, long functionHandler);
    public static int getFdFromUri(String _uri) {
        // Returns -1 before init; otherwise it returns whatever GalleryUtils.accessVideoFromUri
        // gives for the URI string.
        if (mMainActivity == null) {
            LogUtil.e(TAG, "please initial first");
            return -1;
        }
        return GalleryUtils.accessVideoFromUri(mMainActivity, _uri);
    }

    public static String getFilePathFromUri(String _uri) {
        // Returns an empty string before init.
        if (mMainActivity == null) {
            LogUtil.e(TAG, "please initial first");
            return "";
        }
        return GalleryUtils.getFilePathByUri(mMainActivity, _uri);
    }

    /**
     * @brief 将媒体Uri转换为FileProvider Uri并授权给指定应用.
     * @param eventID 请求ID
     * @param mediaUri 媒体库中的Uri
     * @param authority FileProvider的authority
     * @param packageName 目标应用包名
     */
    public static void convertUri(int eventID, String mediaUri, String authority, String packageName) {
        // Flow: check auth, read the file path from the _data column of the media URI, wrap that
        // path as a FileProvider URI under the given authority, confirm the target package can
        // handle an ACTION_SEND carrying it, then grant that package read access. Success reports
        // code 0 with the new URI; every later failure reports -20 with a short reason.
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, -1000, "auth fail");
            }
            return;
        }

        // mMainActivity is not checked here. Before init, the NullPointerException from
        // getContentResolver is caught below and reported as -20, Convert Uri FAIL.
        Context context = mMainActivity;
        String[] projection = {"_data"};
        Uri fileProviderUri;
        try {
            Cursor cursor = context.getContentResolver().query(Uri.parse(mediaUri), projection, null, null, null);
            // A null cursor or an empty result means the URI has no row. The cursor is closed
            // before the -20 report.
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                LogUtil.e(TAG, "convertUri: Get Media Path from Uri:" + mediaUri + "FAIL");
                if (mSRListener != null) {
                    mSRListener.onRecordResult(eventID, -20, "Get Media Path from Uri FAIL");
                }
                return;
            }
            String mediaPath;
            // The inner finally closes the cursor even when getColumnIndexOrThrow throws for a
            // missing _data column; that exception then reaches the outer catch.
            try {
                mediaPath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            } finally {
                cursor.close();
            }
            LogUtil.i(TAG, "convertUri: Get Media Path: " + mediaPath + ". from Uri: " + mediaUri);
            // getUriForFile throws IllegalArgumentException when the path lies outside the roots
            // configured for this authority. That case also ends in the -20 report.
            fileProviderUri = FileProvider.getUriForFile(context, authority, new File(mediaPath));
            LogUtil.i(TAG, "convertUri: Get FileProvider Uri " + fileProviderUri);
        } catch (Exception e) {
            LogUtil.e(TAG, "convertUri: Convert Uri Error " + e.getMessage());
            e.printStackTrace();
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, -20, "Convert Uri FAIL");
            }
            return;
        }

        // The intent is built only to test which activities can resolve it; it is never started
        // here.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        intent.putExtra(Intent.EXTRA_STREAM, fileProviderUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // 目标应用必须能处理该分享Intent
        boolean isSupported = false;
        // MATCH_DEFAULT_ONLY limits the search to activities that accept CATEGORY_DEFAULT. The
        // loop stops at the first match whose package equals packageName.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            if (Objects.equals(info.activityInfo.packageName, packageName)) {
                isSupported = true;
                break;
            }
        }
        if (!isSupported) {
            LogUtil.e(TAG, "convertUri: Not Supported packageName " + packageName);
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, -20, "Not Supported packageName");
            }
            return;
        }

        // Access is granted to the package directly, because the flag on an intent that is never
        // sent grants nothing.
        context.grantUriPermission(packageName, fileProviderUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (mSRListener != null) {
            mSRListener.onRecordResult(eventID, 0, fileProviderUri.toString());
        }
    }

    public static void setScreenRecordListenerForPelroNix() {
        // Like the other transports, this goes through setScreenRecordListener(OnRecordListener),
        // so it only takes effect after initScreenRecord.
        setScreenRecordListener(new OnRecordListener() {
            @Override
            public void onRecordResult(int eventID, int resultCode, String resultString) {
                try {
                    // Results are passed to PelroNix through PxNative.pxPostMessage by reflection;
                    // failures are only logged.
                    Class cls = PxNative.class;
                    Method method = cls.getMethod("pxPostMessage", int.class,int.class,String.class);
                    method.invoke(null,eventID,resultCode,resultString);
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        });
    }

    // Before init the call is ignored and the listener is not kept. Otherwise the caller's
    // listener is wrapped. The wrapper is both stored in mSRListener for this class's own reports
    // and registered with the recorder, so both sources pass through the same pre-processing.
    public static void setScreenRecordListener(OnRecordListener listener) {
        if (mScreenRecordMgr == null) {
            return;
        }
        mSRListener = new OnRecordListener() {
            @Override
            public void onRecordResult(int eventID, int resultCode, String resultInfo) {
                try {
                    LogUtil.i(TAG, "eventID : " + eventID + ", errorCode : " + resultCode + ", extraInfo : " + resultInfo);
                    // Every event updates RecorderTypeMgr first, which is where isRecording reads
                    // its state.
                    RecorderTypeMgr.updateRecordStatus(eventID, resultCode);

                    // Any end-of-record event, successful or not, ends manual marking.
                    if (eventID == OnRecordListener.EVENT_ID_END_RECORD) {
                        SrpUIController.getInstance().forceEndManualMark();
                    }

                    // On a successful EVENT_ID_END_RECORD the raw result is replaced by the video
                    // info JSON plus an "rts" field holding the wall-clock time of this callback.
                    // If parsing or building it throws, the original resultInfo is forwarded
                    // unchanged.
                    if (eventID == OnRecordListener.EVENT_ID_END_RECORD && resultCode == 1000) {
                        // Example: resultInfo {"type":1,"dest":"/a/v.mp4"} becomes the recorder's
                        // VideoInfo JSON for /a/v.mp4, with type set to 1 and rts set to the
                        // current time in milliseconds.
                        JSONObject extObj = new JSONObject(resultInfo);
                        int type = extObj.getInt("type");
                        String videoFilePath = extObj.getString("dest");
                        long recordTimeStamp = System.currentTimeMillis();
                        VideoCutAudioInfo cutInfo = new VideoCutAudioInfo(videoFilePath);
                        cutInfo.withCover = true;
                        VideoInfo videoInfo = mScreenRecordMgr.createOneVideoInfo(cutInfo);
                        videoInfo.type = type;
                        JSONObject videoInfoObj = videoInfo.toJsonObject();
                        videoInfoObj.put("rts", recordTimeStamp);
                        resultInfo = videoInfoObj.toString();
                    } else if (eventID == OnRecordListener.EVENT_ID_START_RECORD && resultCode != 1002) {
                        mScreenRecordMgr.stopServiceIfNeed();
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage());
                }

                // Called outside the try, so an exception thrown by the caller's own listener
                // propagates to whoever raised the event.
                listener.onRecordResult(eventID, resultCode, resultInfo);
            }
        };
        mScreenRecordMgr.setRecordListener(mSRListener);
    }

    public static void setCoverCompression(float compression) {
        LogUtil.e(TAG, "setCoverCompression compression: " + compression);

        // Clamped into [0.1, 1.0]: 0.05 is stored as 0.1 and 1.5 as 1.0. NaN fails both
        // comparisons and is stored unchanged.
        if (compression < 0.1f) {
            compression = 0.1f;
        }

        if (compression > 1.0f) {
            compression = 1.0f;
        }

        UserSettings.put(UserSettings.KEY_COVER_COMPRESSION, compression);
    }

    public static void setCoverSize(int width, int height) {
        LogUtil.e(TAG, "setCoverSize width: " + width + " height: " + height);

        // Both sides must be positive; otherwise nothing is stored and the earlier size stays.
        if (width <= 0 || height <= 0) {
            return;
        }

        UserSettings.put(UserSettings.KEY_COVER_HEIGHT, height);
        UserSettings.put(UserSettings.KEY_COVER_WIDTH, width);
    }

    /**
     * @brief 锁定悬浮窗位置
     */
    public static void lockRecorderPosition() {
        LogUtil.e(TAG, "LockRecorderPosition");
        // The lock is both saved in UserSettings and applied to the current dialog.
        UserSettings.put(UserSettings.KEY_LOCK_POSITION,true);
        SrpUIController.getInstance().lockManualRecorderDialog();
    }

    /**
     * @brief 获取录屏中弹窗位置
     */
    public static String getRecorderDialogPositionPercent() {
        // The string is built by concatenation; a point (0.25, 0.5) gives {"x":0.25, "y":0.5}.
        // Before init the fallback uses -1 for both values.
        if (mMainActivity != null) {
            PointF point = SrpUIController.getInstance().getRecorderCurPosition();
            return "{" + "\"x\":" + point.x + ", \"y\":" + point.y + "}";
        }

        return "{" + "\"x\":-1, \"y\": -1}";
    }

    /**
     * @brief 解锁悬浮窗位置
     */
    public static void unLockRecorderPosition() {
        LogUtil.e(TAG, "UnLockRecorderPosition");
        // The unlock is both saved and applied to the current dialog, mirroring
        // lockRecorderPosition.
        UserSettings.put(UserSettings.KEY_LOCK_POSITION,false);
        SrpUIController.getInstance().unLockManualRecorderDialog();
    }

    /**
     * @brief 更新悬浮窗的红点显示
     * @param isRedDot 是否显示红点
     */
    public static void updateRedDot(boolean isRedDot) {
        LogUtil.e(TAG, "UpdateRedDot isRedDot: " + isRedDot);
        SrpUIController.getInstance().updateRecordRedDot(isRedDot);
    }

    /**
     * @brief 通知存满
     */
    public static void notifySpaceNotEnough() {
        LogUtil.e(TAG, "NotifySpaceNotEnough");

        // The tip text comes from the app's string resources, which is why the Activity must be
        // set first.
        if (mMainActivity == null) {
            LogUtil.e(TAG, "please invoke init first");
            return ;
        }

        String tips = mMainActivity.getResources().getString(R.string.psr_space_not_enough_tips);
        SrpUIController.getInstance().updateRecordDialogWarn(tips, 3);
    }

    /**
     * @brief 设置等比例缩放系数
     */
    public static void scaleRecorderDialog(float x, float y) {
        LogUtil.e(TAG, "scaleRecorderDialog x=" + x + ", y=" + y);
        // Each factor falls back to 1 on its own: (0, 2) stores x as 1 and y as 2. Negative values
        // are treated the same as 0.
        if (x <= 0) {
            x = 1;
        }
        if (y <= 0) {
            y = 1;
        }
        UserSettings.put(UserSettings.KEY_SCALE_RECORD_DIALOG_X, x);
        UserSettings.put(UserSettings.KEY_SCALE_RECORD_DIALOG_Y, y);
    }

    /**
     * 获取当前存在的存储卡的剩余空间，单位MB
     * @return int (单位MB)
     */
    public static int getFreeDiskSpace() {
        // Auth failure returns 0, the same as a full disk, and reports -1000 under EVENT_ID_AUTH.
        // Otherwise the megabyte value from Utility is cast to int.
        if(!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null) {
                mSRListener.onRecordResult(OnRecordListener.EVENT_ID_AUTH, -1000, "auth fail");
            }
            return 0;
        } else {
            return (int) Utility.Space.getExternalAvailableSpaceInMB();
        }
    }

    /**
     * @brief 视频合并.
     * @details 将 Header + 原始视频 + Tail 合并成一个视频.
     *
     * @param eventID  请求ID.
     * @param videoPath  原始视频的路径.
     * @param headerPath  视频"头"的路径.
     * @param tailPath  视频"尾"的路径.
     * @return void
     */
    public static void videoMerge(final int eventID, final String videoPath, final String headerPath, final String tailPath) {
        LogUtil.e(TAG, "VideoMerge eventID: " + eventID + " srcPath: " + videoPath + " videoHeader: " + headerPath + " imgTail: " + tailPath);
        // The merge is posted to the UI thread, so this method returns before it starts. Before
        // init nothing is posted or reported.
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, -1000, "auth fail");
            }
        } else if (mMainActivity != null) {
            mMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mScreenRecordMgr.videoMergeInner(eventID, videoPath, headerPath, tailPath);
                }
            });
        }
    }

    /**
     * @brief 视频与图片合并.
     *
     * @param eventID  请求ID.
     * @param videoPath  原始视频的路径.
     * @param imgPath  图片的路径.
     * @param isHeader  图片合并在原始视频的"头部"还是"尾部".
     * @return void
     */
    public static void videoMergeImage(final int eventID, final String videoPath, final String imgPath, final boolean isHeader) {
        LogUtil.e(TAG, "videoMergeImage eventID: " + eventID + " srcPath: " + videoPath + " imgTail: " + imgPath + " isHeader: " + isHeader);
        // Only the Activity is checked before posting to the UI thread; this method has no auth
        // step.
        if (mMainActivity == null) {
            return;
        }

        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mScreenRecordMgr.videoMergeImage(eventID, videoPath, imgPath, isHeader);
            }
        });
    }

    /**
     * @brief 导入视频到画廊.
     * @details 推画廊中的某个 Album 中.
     *
     * @param eventID 请求ID.
     * @param albumName 相册名称.
     * @param srcPath  视频文件的路径.
     * @return void
     */
    public static void moveVideoToAlbum(final int eventID, final String albumName, final String srcPath) {
        LogUtil.e(TAG, "MoveVideoToAlbum eventID: " + eventID + " albumName: " + albumName + " srcPath: " + srcPath);
        // The recorder scans the file into the album, and the callback turns the outcome into an
        // event: 0 with the content URI on success, or -911 with the file path when the scan
        // yields no URI.
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, -1000, "auth fail");
            }
        } else if (mMainActivity != null) {
            mScreenRecordMgr.scanSavedMediaFile(eventID, srcPath, albumName, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String mediaFilePath, Uri uri) {
                    // mSRListener is read when the scan finishes, not when it starts, so a
                    // listener set in the meantime receives the result.
                    if (mSRListener == null) {
                        return;
                    }
                    if (uri != null) {
                        mSRListener.onRecordResult(eventID, 0, uri.toString());
                    } else {
                        mSRListener.onRecordResult(eventID, -911, mediaFilePath);
                    }
                }
            }, false);
        }
    }

    public static void moveImageToAlbum(final int eventID, final String albumName, final String srcPath) {
        LogUtil.e(TAG, "MovePictureToAlbum eventID: " + eventID + " albumName: " + albumName + " srcPath: " + srcPath);
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, -1000, "auth fail");
            }
        } else if (mMainActivity != null) {
            // Same flow as moveVideoToAlbum; the only difference is true as the last
            // scanSavedMediaFile argument.
            mScreenRecordMgr.scanSavedMediaFile(eventID, srcPath, albumName, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String mediaFilePath, Uri uri) {
                    if (mSRListener == null) {
                        return;
                    }
                    if (uri != null) {
                        mSRListener.onRecordResult(eventID, 0, uri.toString());
                    } else {
                        mSRListener.onRecordResult(eventID, -911, mediaFilePath);
                    }
                }
            }, true);
        }
    }

    /*
     * @brief 生成Moments视频
     */
    public static void generateMomentsVideo(final String videoPathJson) {
        // Before init nothing happens and nothing is reported.
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(OnRecordListener.EVENT_ID_GENERATE_VIDEO, -1000, "auth fail");
            }
        } else if (mScreenRecordMgr != null) {
            // Event ID -1 is passed, and an auth failure is reported as EVENT_ID_GENERATE_VIDEO.
            mScreenRecordMgr.generateMomentVideo(-1, videoPathJson);
        }
    }

    public static void setVideoResolution(int resolutionType, int resolution) {
        LogUtil.i(TAG, "SetVideoResolution type: " + resolutionType + " resolution: " + resolution);
        // Alias of setVideoQuality(int, int), so the same 10 to 4096 range check applies.
        setVideoQuality(resolutionType, resolution);
    }

    /**
     * @brief 设置录制分辨率档位.
     * @param quality 分辨率档位标识
     * @return void
     */
    public static void setVideoQuality(final int quality) {
        LogUtil.e(TAG, "SetVideoQuality qualityFlag: " + quality);
        // Selects the quality profile; getVideoQuality falls back to profile 2 when this was never
        // set.
        UserSettings.put(UserSettings.KEY_QUALITY_FLAG, quality);
    }

    /**
     * @brief 设置指定档位的录制分辨率.
     * @param qualityFlag 分辨率档位
     * @param quality 分辨率值, 取值范围 10 ~ 4096
     * @return void
     */
    public static void setVideoQuality(final int qualityFlag, final int quality) {
        LogUtil.i(TAG, "SetVideoQuality type: " + qualityFlag + " quality: " + quality);

        // Inclusive bounds: 10 and 4096 are accepted, while 9 or 4097 are logged and ignored. The
        // key combines qualityFlag with KEY_CST_QUALITY, so each flag keeps its own value.
        if (quality > 4096 || quality < 10) {
            LogUtil.e(TAG, "quality is must less than 4096 or more than 10");
            return;
        }

        LogUtil.i(TAG, "setVideoQuality type:" + qualityFlag + ",quality:" + quality);
        UserSettings.put(qualityFlag + UserSettings.KEY_CST_QUALITY, quality);
    }

    public static int[] getVideoQuality() {
        // Index 0 holds the width and index 1 the height of the VideoQuality built from the stored
        // profile flag.
        int[] array = new int[2];
        int profileID = UserSettings.getInt(UserSettings.KEY_QUALITY_FLAG, 2);
        VideoQuality videoQuality = new VideoQuality(profileID);
        array[0] = videoQuality.mVideoWidth;
        array[1] = videoQuality.mVideoHeight;
        return array;
    }

    /**
     * @brief 显示插件控制台
     * @return void
     */
    public static void showConsole() {
        // mMainActivity is passed as it is, so before init the UI controller receives null.
        SrpUIController.getInstance().showConsole(mMainActivity);
    }

    /**
     * @brief Activity Result 监听回调.
     * @param requestCode  请求码.
     * @param resultCode  结果码.
     * @param data  返回的数据.
     * @return void
     */

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host Activity has to forward its result here; before init it is ignored. The ready
        // flag records only whether resultCode equals RESULT_OK, and the recorder receives all
        // three values whatever the request code.
        if (mScreenRecordMgr != null) {
            mIsActivityResultReady = Activity.RESULT_OK == resultCode ? true : false;
            mScreenRecordMgr.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /*
     * @brief 录制视频后，生成PandoraJson.
     * @videoPath  原始视频的路径.
     */
    public static void generateVideoCover(int eventID, String videoPath) {
        // Calls generatePandoraJson with true. getVideoMd5 calls it with false and has no auth
        // check.
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, -1000, "auth fail");
            }
        } else {
            if (mScreenRecordMgr != null) {
                mScreenRecordMgr.generatePandoraJson(eventID, videoPath, true);
            }
        }
    }

    /*
     * @brief 视频录制完成之后，计算视频的md5值.
     * @videoPath  原始视频的路径.
     */
    public static void getVideoMd5(int eventID, String videoPath) {
        LogUtil.e(TAG, "GetVideoMd5 eventID: " + eventID + " videoPathJson: " + videoPath);

        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.generatePandoraJson(eventID, videoPath, false);
        }
    }

    /*
     * @brief 获取视频信息.
     * @videoPath  原始视频的路径.
     */
    public static void getVideoInfo(int eventID, String videoPath) {
        LogUtil.e(TAG, "GetVideoInfo eventID: " + eventID + " videoPathJson: " + videoPath);
        getVideoInfo(eventID, videoPath, true);
    }

    public static void getVideoInfo(int eventID, String videoPath, boolean useCurSettingsOrientation) {
        // Before init nothing is generated and nothing is reported.
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.generateVideoInfoJson(eventID, videoPath, useCurSettingsOrientation);
        }
    }

    /**
     * @brief 获取设备信息.
     * @return  json数据：SystemVersion, DeviceType, Manufacturer, Brand, SdkVersion
     */
    public static String getDeviceInfo() {
        JSONObject obj = new JSONObject();
        try {
            // Each Build field is read once and then cached. SDK_INT is at least 1 on any device,
            // so a cached 0 only ever means it has not been read yet.
            if (null == mModelName) {
                mModelName = android.os.Build.MODEL;
            }
            if (mSDKInt == 0) {
                mSDKInt = android.os.Build.VERSION.SDK_INT;
            }
            if (null == mManufacture) {
                mManufacture = android.os.Build.MANUFACTURER;
            }
            if(null == mBrand) {
                mBrand = android.os.Build.BRAND;
            }

            obj.put("SystemVersion", mSDKInt);
            obj.put("DeviceType", mModelName);
            obj.put("Manufacturer", mManufacture);
            obj.put("Brand", mBrand);
            // Same literal that getSDKVersion returns; the two have to be changed together.
            obj.put("SdkVersion", "7.0.4");

        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
        // If a put throws, the exception is logged and the fields added so far are still returned.
        return obj.toString();
    }

    /*
     * @brief 获取sdk版本号
     * @return  String版本号
     */
    public static String getSDKVersion() {
        LogUtil.e(TAG, "getSDKVersion:7.0.4");
        return "7.0.4";
    }

    /*
     * @brief 删除相册中录制的视频.
     * @albumName  相册名称.
     * @videoPath  原始视频的路径.
     */
    public static void deleteVideoByAlbum(int eventID, String albumName, String videoPath) {
        LogUtil.e(TAG, "DeleteVideoByAlbum eventID: " + eventID + " albumName: " + albumName + " srcPath: " + videoPath);

        // Before init nothing is reported. Without gallery support the call reports success (0)
        // without deleting anything; otherwise -1 from GalleryUtils becomes event code -1 and any
        // other value becomes 0.
        if (mMainActivity == null) {
            return;
        }

        if(!DefaultSettings.getInstance().getSupportGallery()) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, 0, "deleteVideoByAlbum");
            }
            return;
        }

        if(GalleryUtils.deleteVideoWithUri(mMainActivity, videoPath) != -1){
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, 0, "deleteVideoByAlbum");
            }
        } else if (mSRListener != null) {
            mSRListener.onRecordResult(eventID, -1,"deleteVideoByAlbum");
        }
    }

    /**
     * @brief SDK请求系统权限.
     * @permission  不带前缀的安卓权限名, 例如
     *              WRITE_EXTERNAL_STORAGE 写文件权限
     *              RECORD_AUDIO 录音
     *
     */
    public static void requestSDKPermission(final int eventID, final String permission) {
        // Result info is filled into the format string below. Example: RECORD_AUDIO denied gives
        // {"permission" :"RECORD_AUDIO", "isGrant": false } with code -17, and granted gives code
        // 0. Unlike checkSDKPermission, WRITE_EXTERNAL_STORAGE on Android 10 or later still goes
        // to the system check.
        if(!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, -1000, "auth fail");
            }
        } else {
            final String warning = "{\"permission\" :\"" + permission + "\", \"isGrant\": %s }";
            if (mMainActivity != null) {
                // under android 6.0, permission will not request from system
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (mSRListener != null) {
                        mSRListener.onRecordResult(eventID, 0, String.format(warning, true));
                    }
                    return;
                }

                // The answer may arrive later through onRequestPermissionsResult, which the host
                // Activity must forward for PermissionUtil to dispatch.
                PermissionUtil.checkSystemPermission(mMainActivity, new PermissionUtil.OnCheckPermissionListener() {
                    @Override
                    public void onResult(String permissionName, boolean isGranted) {
                        if (mSRListener != null) {
                            mSRListener.onRecordResult(eventID, isGranted ? 0 : -17, String.format(warning, isGranted));
                        }
                    }
                }, ANDROID_PERMISSION_PREFIX + permission);
            }
        }
    }

    /**
     * @brief dispatch 安卓权限动态申请的结果
     * @api Activity的回调
     * @requestCode
     * @permissions  permissions
     * @grantResults grantResults
     *
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the arguments on unchanged; call it from the host Activity's own
        // onRequestPermissionsResult.
        PermissionUtil.dispatchPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * @brief 通知 SDK 捕捉纹理.
     * @param srcTex 纹理ID
     * @param srcTexW 纹理宽
     * @param srcTexH 纹理高
     */
    public static void setCaptureTexture(long srcTex, int srcTexW, int srcTexH) {
        // The ID and size are stored in UserSettings in every case, and the recorder is told
        // directly only while recording. The log line fires only when the stored ID was 0 and the
        // new ID is non-zero.
        long oldSrcTex = UserSettings.getLong(UserSettings.KEY_CAPTURE_TEXTURE_ID, 0);
        if (oldSrcTex == 0 && oldSrcTex != srcTex) {
            LogUtil.i(TAG, "setCaptureTexture: textureId=" + srcTex + " width=" + srcTexW + " height=" + srcTexH);
        }
        UserSettings.put(UserSettings.KEY_CAPTURE_TEXTURE_ID, srcTex);
        UserSettings.put(UserSettings.KEY_CAPTURE_TEXTURE_WIDTH, srcTexW);
        UserSettings.put(UserSettings.KEY_CAPTURE_TEXTURE_HEIGHT, srcTexH);

        if (isRecording()) {
            mScreenRecordMgr.setCaptureTexture(srcTex, srcTexW, srcTexH);
        }
    }

    public static void updateTexture(long texSRC, long texDST, long methodPtr) {
    }

    public static void updateTexture(long texSRC, long texDST, ITextureReleasable callback) {
    }

    public static void onPostRender() {
        // Does nothing before init.
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.onPostRender();
        }
    }

    public static void onRecorderTrigger(boolean isStart) {

    }

    public static void setAlbumName(final String album) {

    }

    public static void enableCodecHighProfile(boolean enable){
        // Only stores the flag in UserSettings; nothing is pushed to the recorder here.
        LogUtil.i(TAG, "EnableCodecHighProfile " + enable);
        UserSettings.put(UserSettings.KEY_CODEC_PROFILE_HIGH_SUPPORT,enable);
    }


    public static void enableMediaKeyProfile(boolean enable) {
        LogUtil.i(TAG, "EnableMediaKeyProfile:" + enable);
        UserSettings.put(UserSettings.KEY_SET_KEYPROFILE, enable);
    }

    public static void enableMediaPermissionCache(boolean enable) {
        LogUtil.i(TAG, "EnableMediaPermissionCache " + enable);
        UserSettings.put(UserSettings.KEY_REUSE_PROJECTION_PERM, enable);
    }

    public static void enableInGameAudio(boolean enable) {
        LogUtil.e(TAG, "EnableInGameAudio enable: " + enable);
        UserSettings.put(UserSettings.KEY_OPEN_AUDIO, enable);
    }

    public static void enableBgmMix(boolean enable) {
        UserSettings.put(UserSettings.KEY_BGM_MIX_ENABLE, enable);
    }

    public static void enableHighPerformance(boolean enable) {
        UserSettings.put(UserSettings.KEY_HIGH_PERFORMANCE, enable);
    }

    public static void setScreenResolution(int width, int height) {
        LogUtil.i(TAG, "SetScreenResolution width: " + width + " height: " + height);

        // Both sides must be positive; otherwise neither value is stored.
        if (width <= 0 || height <= 0) {
            return;
        }

        UserSettings.put(UserSettings.KEY_RESET_SCREEN_WIDTH, width);
        UserSettings.put(UserSettings.KEY_RESET_SCREEN_HEIGHT, height);
    }

    public static void setVideoOrientation( int orientation) {
        // Ignored, not deferred, while a recording is in progress.
        if (!isRecording()) {
            LogUtil.i(TAG, "setVideoOrientation:" + orientation);
            UserSettings.put(UserSettings.KEY_ORIENTATION_SUPPORT, orientation);
        }
    }

    /**
     * @brief 设置录屏丢帧.
     * @param isDropFrame true为丢帧，false反之。
     */
    public static void setScreenDrawFrameStatus(boolean isDropFrame) {
        LogUtil.i(TAG, "setScreenDrawFrameStatus " + isDropFrame);
        // Writes the static field on GetScreenData directly instead of going through UserSettings.
        GetScreenData.dropFrame = isDropFrame;
    }

    /**
     * @brief 按约30帧每秒的间隔判断当前帧是否需要丢弃.
     * @param frameRate 未使用
     * @return 是否丢弃当前帧
     */
    public static boolean isNeedToDropFrame(int frameRate) {
        // Example: frames at 0, 20 and 40 ms. The first is kept and sets the mark, 20 ms is
        // dropped as under 33 ms, and 40 ms is kept and becomes the new mark. Dropped frames do
        // not move the mark, so a 60 fps source keeps about every other frame.
        long now = System.nanoTime();
        if (mLastFrameTime == 0) {
            mLastFrameTime = now;
            return false;
        }
        // 33ms 帧间隔(纳秒)
        if (now - mLastFrameTime < 33000000L) {
            return true;
        }
        mLastFrameTime = now;
        return false;
    }

    /**
     * @brief 设置共享渲染上下文.
     */
    public static void setShareRenderContext() {
        LogUtil.i(TAG, "setShareRenderContext");
        if(mScreenRecordMgr != null) {
            mScreenRecordMgr.setShareRenderContext();
        }
    }

    public static void setVideoBitrate(int type, int bitrate) {
        LogUtil.i(TAG, "SetVideoBitrate type: " + type + " bitrate: " + bitrate);

        // The accepted range is 1,000,000 to 20,000,000 inclusive. The key is KEY_CST_BITRATE plus
        // type, so type 3 writes 101203.
        if (bitrate > 20000000 || bitrate < 1000000) {
            // Example: 8,000,000 is stored, while 500,000 is rejected and any earlier bitrate for
            // this type stays.
            LogUtil.e(TAG, "bitrate is must less than 20000000 or more than 1000000");
            return;
        }

        LogUtil.i(TAG, "setVideoBitrate type:" + type + ",quality:" + bitrate);
        UserSettings.put(UserSettings.KEY_CST_BITRATE + type, bitrate);
    }

    /**
     * @brief 设置游戏使用的颜色空间.
     * @param srgnbColorSpace 颜色空间标识, 0 或 1
     */
    public static void setGameUseColorSpace(int srgnbColorSpace) {
        LogUtil.i(TAG, "setGameUseColorSpace:" + srgnbColorSpace);
        // Only 0 (Gamma) and 1 (Linear) are mapped; any other value leaves the stored color space
        // unchanged.
        if (srgnbColorSpace == 0) {
            UserSettings.put(UserSettings.KEY_GAME_COLOR_SPACE, RecorderTypeMgr.ColorSpace_Gamma);
        } else if (srgnbColorSpace == 1) {
            UserSettings.put(UserSettings.KEY_GAME_COLOR_SPACE, RecorderTypeMgr.ColorSpace_Linear);
        }
    }

    /**
     * @brief 设置捕获纹理是否上下翻转.
     * @param flipYData true为翻转，false不需要
     */
    public static void setCaptureTextureFlipY(boolean flipYData) {
        LogUtil.i(TAG, "setCaptureTextureFlipY:" + flipYData);
        UserSettings.put(UserSettings.KEY_CAPTURE_TEXTURE_FLIP_Y, flipYData);
    }

    /**
     * @brief 设置游戏使用的渲染API.
     * @param renderAPIData 渲染API标识, 0 或 1
     */
    public static void setGameUseRenderAPI(int renderAPIData) {
        // Values other than 0 and 1 are logged and leave the stored render API unchanged.
        LogUtil.i(TAG, "setGameUseRenderAPI:" + renderAPIData);
        // Here 1 maps to ENV_OpenGL and 0 to ENV_Vulkan, the reverse of the order the other setters
        // use.
        if (renderAPIData == 1) {
            UserSettings.put(UserSettings.KEY_GAME_RENDER_API, RecorderTypeMgr.ENV_OpenGL);
        } else if (renderAPIData == 0) {
            UserSettings.put(UserSettings.KEY_GAME_RENDER_API, RecorderTypeMgr.ENV_Vulkan);
        }
    }

    /**
     * @brief 设置捕获纹理的格式.
     * @param textureFormatData 纹理格式标识, 0 或 1
     */
    public static void setCaptureTextureFormat(int textureFormatData) {
        LogUtil.i(TAG, "setCaptureTextureFormat:" + textureFormatData);
        // 0 maps to RGBA and 1 to BGRA; any other value leaves the stored format unchanged.
        if (textureFormatData == 0) {
            UserSettings.put(UserSettings.KEY_CAPTURE_TEXTURE_FORMAT, RecorderTypeMgr.TYPE_CAPTURE_TEXTURE_FORMAT_RGBA);
        } else if (textureFormatData == 1) {
            UserSettings.put(UserSettings.KEY_CAPTURE_TEXTURE_FORMAT, RecorderTypeMgr.TYPE_CAPTURE_TEXTURE_FORMAT_BGRA);
        }
    }

    /**
     * @brief 录屏帧率限制.
     * @param frameRate  25<=frameRate<=120.
     */
    public static void setFrameRate(int frameRate) {
        LogUtil.i(TAG, "SetFrameRate frameRate: " + frameRate);

        // Inclusive bounds: 24 or 121 is logged and dropped, while 60 is stored.
        if (frameRate > 120 || frameRate < 25) {
            LogUtil.e(TAG, "bitrate is must less than 120 or more than 25");
            return;
        }
        LogUtil.i(TAG, "setFrameRate frameRate:" + frameRate);
        UserSettings.put(UserSettings.KEY_CODEC_FRAME_RATE,frameRate);
    }

    /**
     * @brief 设置是否使用屏幕最大尺寸
     * @param isOrigin 是否使用屏幕最大尺寸
     */
    public static void setUseScreenMaxSize(boolean isOrigin) {
        LogUtil.i(TAG, "SetUseScreenMaxSize" + isOrigin);

        UserSettings.put(UserSettings.KEY_USE_SCREEN_MAX_SIZE, isOrigin);
    }

    public static void setSystemAudioEnable(boolean isEnable){
        LogUtil.i(TAG, "SetSystemAudioEnable " + isEnable);
        UserSettings.put(UserSettings.KEY_SYSTEM_AUDIO,isEnable);
    }

    public static void setAutoDetectedTimestamp(int duration, int firstFT, int secondFT, int thirdFT) {
        if (firstFT < secondFT && secondFT < thirdFT && thirdFT <= duration) {

        }else{
            LogUtil.e(TAG, "no meet the requirement : duration >= thirdFT > secondFT > firstFT");
            return;
        }
    }

    /**
     * @brief 设置是否自动选择编码Profile级别
     * @param isEnable 是否开启
     */
    public static void setAutoProfileLevel(boolean isEnable) {
        UserSettings.put(UserSettings.KEY_AUTO_PROFILE_LEVEL, isEnable);
    }

    /**
     * @brief 设置是否检查屏幕尺寸.
     * @param isCheck 是否检查
     */
    public static void setScreenSizeCheckEnabled(boolean isCheck) {
        UserSettings.put(UserSettings.KEY_CHECK_SCREEN_SIZE, isCheck);
    }

    public static void enableVariableIsRecording(boolean enable) {
        MMCodecSdk.getInstance().EnableVariableIsRecording(enable);
    }

    public static void setWwiseListenerStatus(boolean enable) {
        MMCodecSdk.getInstance().SetWwiseListenerStatus(enable);
    }

    public static void setLoggerLevel(int level) {
        // Applies one level to both the Java LogUtil and the codec SDK logger.
        LogUtil.setTraceLevel(level);
        MMCodecSdk.getInstance().SetLogLevel(level);
    }

    /**
     * @brief 设置水印.
     * @param watermark 水印
     * @param x 水印横向位置
     * @param y 水印纵向位置
     */
    public static void setWatermark(String watermark, float x, float y) {
        // The three values are stored as given, with no range or null checks.
        UserSettings.put(UserSettings.KEY_WATER_MARK_SRC, watermark);
        UserSettings.put(UserSettings.KEY_WATER_MARK_X, x);
        UserSettings.put(UserSettings.KEY_WATER_MARK_Y, y);
    }

    /**
     * @brief 通知上层 SDK Android 活动生命周期的广播开关.
     * @param enable 是否开启生命周期广播
     */
    public static void setLifeCycleBroadcastEnable(boolean enable) {
        LogUtil.i(TAG, "SetLifeCycleBroadcastEnable " + enable);
        // Affects two places: whether handleCallback forwards lifecycle events, and whether
        // onActivityStarted reopens the dialog for a dialog session.
        mIsActivityLifeCycleEnable = enable;
    }

    public static void enableActivityLayer(boolean enable) {
        LogUtil.i(TAG, "EnableActivityLayer:" + enable);
        // Stored both in UserSettings and in mEnableActivityLayer. Start and stop read the field
        // at call time, so changing it during a recording sends the stop through a different path
        // than the start.
        UserSettings.put(UserSettings.KEY_ACTIVITY_LAYER_SUPPORT, enable);
        mEnableActivityLayer = enable;
    }

    /**
     * @brief 设置录屏最小可用储存空间大小.
     * @param spaceLeftMB 最小可用空间, 单位MB
     */
    public static void setMinAvailableSpaceMB(int spaceLeftMB){
        LogUtil.i(TAG, "SetMinAvailableSpaceMB " + spaceLeftMB);
        // Before init the value is dropped instead of being stored, unlike the UserSettings
        // setters.
        if (null != mScreenRecordMgr) {
            mScreenRecordMgr.setMinAvailableSpaceMB(spaceLeftMB);
        }
    }
}
