/*
 * Holds the shared state and result handling for screen recorders whose capture lifecycle is
 * supplied by subclasses through the abstract start, pause, resume, stop and render hooks. On top
 * of that lifecycle it does the follow-up work on recorded videos: it cuts highlight clips through
 * MMCodecSdk, merges header and tail clips or images through the native VideoMergeNdk, builds
 * covers, hashes and info JSON, and copies files into the gallery. Merge results come back through
 * dispatchResult, which matches each one by event ID against the stage that videoMergeImage
 * registered, and records which header or tail images a merged file already holds. Clip results
 * come back through the RecordCallback registered in setMMCodecSdkCallback, and handleTimeArray
 * turns them into VideoInfo JSON. initRecordEnv must run before any method that uses mAct, and
 * setRecordListener must run before any path that reports without a null check.
 */
package com.rallaria.pandora.nsr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.VirtualDisplay;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.RecorderTypeMgr;
import com.rallaria.pandora.srp.VideoEditInfo;
import com.rallaria.pandora.srp.VideoInfo;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.sdk.RecordCallback;
import com.rallaria.pandora.srp.sdk.Timestamp;
import com.rallaria.pandora.srp.sdk.VideoCutAudioInfo;
import com.rallaria.pandora.srp.sdk.VulkanRTSdk;
import com.rallaria.pandora.srp.util.GalleryUtils;
import com.rallaria.pandora.srp.util.ImageToVideoConverter;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.pandora.srp.util.PermissionUtil;
import com.rallaria.pandora.srp.util.SecurityUtil;
import com.rallaria.pandora.srp.util.Utility;
import com.rallaria.pandora.srp.util.VideoUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 录屏协议
 */
public abstract class IRecorderProtocol {
    protected final static int REQUEST_CODE_SCREEN_CAPTURE = 111;

    /**
     * Capture modes. The values equal the arguments setCaptureSource accepts, so 0, 1 and 2 map
     * straight through, and any other value falls back to system capture.
     */
    protected static final int CaptureSource_System = 0;
    protected static final int CaptureSource_Texture = 1;
    protected static final int CaptureSource_Surface = 2;

    /**
     * Static, so the value is shared by every instance of every subclass.
     */
    protected static int mRecordType;

    private static final String TAG = "PSR IRecorderProtocol";

    /**
     * Shortest segment that executeNativeGenerate keeps. A segment whose end minus start is below
     * 3000 leaves a null slot instead of a Timestamp.
     */
    private static final long DEFAULT_MIN_TIME = 1000 * 3;

    /**
     * Number of bytes that getVideoChanceToMD5 reads from each end of a file. Its sample buffer
     * holds twice this, 512 bytes.
     */
    private final static int DEFAULT_ENCRYPT_LENGTH = 256;

    /**
     * Fallback cover width and height when KEY_COVER_WIDTH or KEY_COVER_HEIGHT is not set. Frames
     * larger than this in both directions are scaled down.
     */
    private static final int DEFAULT_COVER_SIZE = 200;

    /**
     * Set by initRecordEnv and used for the content resolver, permission checks and Vulkan assets,
     * so those paths need initRecordEnv to have run first.
     */
    protected Activity mAct;

    /**
     * Set only by the one-argument constructor, and stays null with the no-argument one.
     */
    protected Activity mGameAct;

    /**
     * Receives every result. scanSavedMediaFile, the success path of generateVideoInfoJson and the
     * error path of executeNativeGenerate call it without a null check, so setRecordListener must
     * come first.
     */
    protected OnRecordListener mSRListener;

    protected MediaProjection mMediaProjection;
    protected VirtualDisplay mDisplay;

    protected long mTraceBegin = 0;

    /**
     * A value of 0 turns the free-space check off, and setMinAvailableSpaceMB clamps negative
     * input to 0.
     */
    protected int mMinAvailableSpaceMB = 0;
    protected int mCaptureSource = CaptureSource_System;

    /**
     * Also the default source for each VideoEditInfo in generateMomentVideo. executeNativeGenerate
     * clears it after handing the clips to the SDK.
     */
    protected String mVideoPathTmp;//录屏临时文件路径
    /**
     * Reported in every VideoInfo. While it is still 0, createThumbnail fills it from the first
     * cover frame it decodes, before that frame is scaled.
     */
    protected int mVideoWidth;//录屏宽度
    protected int mVideoHeight;//录屏高度

    public IRecorderProtocol() {
    }

    public IRecorderProtocol(Activity gameAct) {
        mGameAct = gameAct;
    }

    /**
     * 合并步骤的标识: 片头/片尾 + 图片路径
     */
    private static final String stageKey(boolean isHeader, String imgPath) {
        // A header stage with image /a/logo.png gives "H@/a/logo.png". The prefix keeps the same
        // image used as a header apart from the same image used as a tail.
        return (isHeader ? "H@" : "T@") + imgPath;
    }

    /**
     * One in-flight merge, kept until dispatchResult receives its event ID. tmpPath is null for a
     * first merge written straight into finalPath, and is set when an already merged file is
     * merged again into a temporary file.
     */
    private static final class MergeStageCall {
        final String finalPath;
        final String tmpPath;
        final String imgPath;
        final boolean isHeader;

        MergeStageCall(String finalPath, String tmpPath, String imgPath, boolean isHeader) {
            this.finalPath = finalPath;
            this.tmpPath = tmpPath;
            this.imgPath = imgPath;
            this.isHeader = isHeader;
        }
    }

    // 每个 eventID 的当前 merge 回调（仅 in-flight 时存在）
    private final Map<Integer, MergeStageCall> mMergeStageCalls = new ConcurrentHashMap<>();
    // finalPath -> 已参与合并的 (role|img)
    private final Map<String, Set<String>> mAppliedMergeStages = new ConcurrentHashMap<>();

    /**
     * 切片合并回调
     */
    public interface CutMergeListener {
        public void onCutMergeResult(long timestamps[][]);
    }

    /**
     * Routes every merge result to the listener. If a stage is registered for eventID, success
     * needs code 0 and a msg equal to the path that merge wrote (tmpPath, else finalPath). A tmp
     * result is then renamed onto finalPath and the stage is recorded. Example: event 7 writes
     * merging_clip.mp4 and reports code 0 with that path, the file is renamed to merge_clip.mp4,
     * and msg becomes the final path.
     */
    public void dispatchResult(int eventID, int code, String msg) {
        // The entry is removed rather than read, so each registration is consumed by one result,
        // and a second result for the same ID just passes through.
        MergeStageCall stageCall = mMergeStageCalls.remove(eventID);
        if (stageCall != null) {
            String resolvedTmp = stageCall.tmpPath != null ? stageCall.tmpPath : stageCall.finalPath;
            if (code == 0 && resolvedTmp.equals(msg)) {
                if (stageCall.tmpPath != null) {
                    //tmp -> final
                    File tmpFile = new File(stageCall.tmpPath);
                    File finalFile = new File(stageCall.finalPath);
                    if (tmpFile.renameTo(finalFile)) {
                        msg = stageCall.finalPath;
                    } else {
                        String errMsg = "rename merge result failed: " + stageCall.tmpPath + " -> " + stageCall.finalPath;
                        LogUtil.e(TAG, errMsg);
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }
                        // The listener sees -6 and the tmp path. The stage is not recorded, so a
                        // retry merges that image again.
                        msg = "rename merge result failed: " + stageCall.tmpPath;
                        code = -6;
                    }
                }
                // code 仍为成功才记账
                if (code == 0) {
                    recordAppliedStage(stageCall);
                }
            } else if (code != 0 && stageCall.tmpPath != null) {
                File failedTmp = new File(stageCall.tmpPath);
                if (failedTmp.exists()) {
                    failedTmp.delete();
                }
            }
        }
        // Results without a registered stage, such as those from videoMergeInner, are forwarded
        // unchanged.
        if (mSRListener != null) {
            mSRListener.onRecordResult(eventID, code, msg);
        }
    }

    /**
     * Adds the stage key to the set for finalPath. putIfAbsent makes two results for the same file
     * on different threads share one set instead of one overwriting the other.
     */
    private void recordAppliedStage(MergeStageCall stageCall) {
        Set<String> stages = mAppliedMergeStages.get(stageCall.finalPath);
        if (stages == null) {
            Set<String> newSet = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
            Set<String> existed = mAppliedMergeStages.putIfAbsent(stageCall.finalPath, newSet);
            stages = existed != null ? existed : newSet;
        }
        stages.add(stageKey(stageCall.isHeader, stageCall.imgPath));
    }

    /**
     * Copies a saved picture or video into the gallery album on a new thread. The Android version
     * decides whether the legacy storage permission is needed first. callback is passed on to
     * GalleryUtils, and only the gallery-unsupported and permission-denied cases report to the
     * listener here.
     */
    public void scanSavedMediaFile(final int eventID, final String path, final String albumName,
                                   final MediaScannerConnection.OnScanCompletedListener callback, final boolean isImage) {
        // 不支持相册时直接回调
        if (!DefaultSettings.getInstance().getSupportGallery()) {
            // With gallery support off, the call counts as a success: code 0 with a label naming
            // which kind of move was skipped.
            mSRListener.onRecordResult(eventID, 0, isImage ? "movePictureToAlbum" : "moveVideoToAlbum");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //Android10及以上版本，不需要检查WRITE_EXTERNAL_STORAGE权限
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isImage) {
                        //移动文件至相册
                        GalleryUtils.saveImage2Gallery(mAct, path, albumName, callback);
                    } else {
                        //移动文件至相册
                        GalleryUtils.saveVideo2Gallery(mAct, path, albumName, callback);
                    }
                }
            });
            // The method returns right after starting the thread, and completion is reported only
            // to callback.
            thread.start();
        } else if (PermissionUtil.hasPermission(mAct, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //Android10以下版本，需要检查WRITE_EXTERNAL_STORAGE权限
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isImage) {
                        //移动文件至相册
                        GalleryUtils.saveImage2Gallery(mAct, path, albumName, callback);
                    } else {
                        //移动文件至相册
                        GalleryUtils.saveVideo2Gallery(mAct, path, albumName, callback);
                    }
                }
            });
            thread.start();
        } else {
            //检查WRITE_EXTERNAL_STORAGE权限
            PermissionUtil.checkSystemPermission(mAct, new PermissionUtil.OnCheckPermissionListener() {
                @Override
                public void onResult(String permission, boolean isGranted) {
                    if (isGranted) {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (isImage) {
                                    //移动文件至相册
                                    GalleryUtils.saveImage2Gallery(mAct, path, albumName, callback);
                                } else {
                                    //移动文件至相册
                                    GalleryUtils.saveVideo2Gallery(mAct, path, albumName, callback);
                                }
                            }
                        });
                        thread.start();
                    } else {
                        // -17 marks a denied storage permission, and no copy is attempted.
                        mSRListener.onRecordResult(eventID, -17, "WRITE_EXTERNAL_STORAGE denied");
                    }
                }
            }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

    }

    /**
     * 为视频拼接片头、片尾视频
     */
    public void videoMergeInner(final int eventID, String srcPath, String headVideoPath, String tailVideoPath) {
        // Needs a source path and at least one of the header and tail videos. If either check
        // fails, the result is reported at once without touching any file.
        if (srcPath == null || srcPath.isEmpty()) {
            mSRListener.onRecordResult(eventID, -2, "src path is empty");
            return;
        }
        if ((headVideoPath == null || headVideoPath.isEmpty())
                && (tailVideoPath == null || tailVideoPath.isEmpty())) {
            mSRListener.onRecordResult(eventID, -1, "header and tail both empty");
            return;
        }
        // The output goes next to the source as merge_ plus the source file name, built from the
        // folder and name that PathUtil returns.
        String path = PathUtil.getFileDir(srcPath);
        String name = PathUtil.getFileName(srcPath);

        StringBuffer destBF = new StringBuffer();
        destBF.append(path);
        destBF.append(File.separator);
        destBF.append("merge_");
        destBF.append(name);

        File destFile = new File(destBF.toString());
        // An existing merge_ file is returned as a success without merging again, even if it was
        // built with other header or tail videos.
        if (destFile.exists()) {
            dispatchResult(eventID, 0, destFile.getAbsolutePath());
            return;
        }

        // "init" marks a transcode that has not finished yet. Both transcodes start here and each
        // callback stores its result; whichever finishes second sees the other one set and starts
        // VideoMergeNdk with both. Example: the tail finishes first, tail[0] is set while
        // header[0] is still "init", so nothing runs; the header then completes and triggers the
        // merge.
        final String[] header = {"init"};
        final String[] tail = {"init"};
        try {
            // The transcoder is looked up by reflection. If that class is missing, the exception
            // is logged, the merge is skipped and an error result is sent to the listener.
            Class extCla = Class.forName("com.rallaria.pandora.srp.ext.VideoUtilExt");
            Method method = extCla.getMethod("transCoder",
                    String.class, String.class, VideoUtil.OnTransCodeListener.class, boolean.class);
            // The boolean argument is true for the header call and false for the tail call.
            method.invoke(null, headVideoPath, srcPath, new VideoUtil.OnTransCodeListener() {
                @Override
                public void onTransResult(String result) {
                    header[0] = result;
                    if (!"init".equals(tail[0])) {
                        VideoMergeNdk(eventID, srcPath, destBF.toString(), header[0], tail[0]);
                    }
                }
            }, true);

            method.invoke(null, tailVideoPath, srcPath, new VideoUtil.OnTransCodeListener() {
                @Override
                public void onTransResult(String result) {
                    tail[0] = result;
                    if (!"init".equals(header[0])) {
                        VideoMergeNdk(eventID, srcPath, destBF.toString(), header[0], tail[0]);
                    }
                }
            }, false);
        } catch (Exception e) {
            LogUtil.e(TAG, "not found VideoUtilExt and ignore header and tail operate : " + e.getMessage());
            // The error goes through dispatchResult, but no stage is registered on this path, so
            // it simply reaches the listener.
            dispatchResult(eventID, -1, "header and tail transCode exception: " + e.getMessage());
        }
    }

    /**
     * Adds one image as a header or tail to a video through the native merge. The first call
     * writes merge_<name>. Later calls with other images merge onto that file through
     * merging_<name>, which dispatchResult renames back. Repeating an image and role pair that was
     * already applied returns the existing file without merging.
     */
    public void videoMergeImage(int eventID, String videoPath, String imagePath, boolean isHeader) {
        if (videoPath == null || videoPath.isEmpty()) {
            dispatchResult(eventID, -2, "src path is empty");
            return;
        }
        if (imagePath == null || imagePath.isEmpty()) {
            dispatchResult(eventID, -1, "img path is empty");
            return;
        }
        String path = PathUtil.getFileDir(videoPath);
        String srcName = PathUtil.getFileName(videoPath);

        // 合并结果路径: 同目录下 merge_ + 源文件名
        String finalPath = path + File.separator + "merge_" + srcName;

        // Example: clip.mp4 with no merge_clip.mp4 yet writes straight to merge_clip.mp4. Adding a
        // tail image afterwards reads merge_clip.mp4 and writes merging_clip.mp4, and on success
        // the rename replaces merge_clip.mp4.
        boolean finalExists = new File(finalPath).exists();
        String mergeSrc, mergeDest;
        if (finalExists) {
            // 已合并过的 finalPath, 判定该 (isHeader, imagePath) 是否已应用
            Set<String> stages = mAppliedMergeStages.get(finalPath);
            // A matching key means this exact image in this role is already in the file, so the
            // same path is reported as a success.
            if (stages != null && stages.contains(stageKey(isHeader, imagePath))) {
                dispatchResult(eventID, 0, finalPath);
                return;
            }
            // 在原 finalPath 上叠加: 走 tmp 路径
            mergeSrc = finalPath;
            String tmpPath = path + File.separator + "merging_" + srcName;
            File tmpFile = new File(tmpPath);
            // A leftover tmp file from an earlier run is removed so the merge starts from nothing.
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            mergeDest = tmpPath;
        } else {
            // finalPath 不存在, 首次合并: src -> finalPath，清掉可能残留的旧记录
            mergeSrc = videoPath;
            mergeDest = finalPath;
            // Stages recorded for a merge_ file that no longer exists no longer describe any file,
            // so they are dropped before the first merge.
            mAppliedMergeStages.remove(finalPath);
        }
        // Registered before the transcode starts, so any result for eventID consumes it, including
        // a transcode failure reported below. tmpPath is stored only when merging onto an existing
        // file.
        mMergeStageCalls.put(eventID, new MergeStageCall(finalPath,
                finalExists ? mergeDest : null, imagePath, isHeader));
        final String finalMergeSrc = mergeSrc;
        final String finalMergeDest = mergeDest;
        String logTag = isHeader ? "header" : "tail";
        try {
            // The converter receives the original videoPath, while the merge itself reads
            // finalMergeSrc.
            new ImageToVideoConverter().transCoder(imagePath, videoPath,
                    new VideoUtil.OnTransCodeListener() {
                        @Override
                        public void onTransResult(String result) {
                            // An empty result counts as a failed conversion, and dispatchResult
                            // then drops the registered stage and any tmp file.
                            if (result == null || result.isEmpty()) {
                                LogUtil.e(TAG, logTag + " transCode failed, result is null");
                                dispatchResult(eventID, -1, logTag + " transCode failed");
                                return;
                            }
                            // Only one side is passed to the native merge; the other stays null.
                            if (isHeader) {
                                VideoMergeNdk(eventID, finalMergeSrc, finalMergeDest, result, null);
                            } else {
                                VideoMergeNdk(eventID, finalMergeSrc, finalMergeDest, null, result);
                            }
                        }
                    }, isHeader);
        } catch (Exception e) {
            LogUtil.e(TAG, "ImageToVideoConverter.transCoder failed (" + logTag + "): " + e.getMessage());
            e.printStackTrace();
            dispatchResult(eventID, -1, logTag + " transCode exception: " + e.getMessage());
        }
    }

    // 设置录屏方式0: System / 1: Texture / 2: Surface
    public void setCaptureSource(int source) {
        // Values other than 1 and 2 select system capture. initRecordEnv resets the mode to
        // system, so this must be called after it; the Vulkan branch also needs the mAct that
        // initRecordEnv stores.
        if (source == 1) {
            mCaptureSource = CaptureSource_Texture;
            // Vulkan is loaded only in texture mode and only when setting KEY_GAME_RENDER_API is
            // ENV_Vulkan. The asset manager is passed only if that load worked.
            if (UserSettings.getInt(UserSettings.KEY_GAME_RENDER_API, RecorderTypeMgr.ENV_OpenGL) == RecorderTypeMgr.ENV_Vulkan) {
                //初始化Vulkan
                VulkanRTSdk.getInstance().systemLoadLibrary();
                if (VulkanRTSdk.getInstance().isSystemLoadSuccess()) {
                    VulkanRTSdk.getInstance().SetAssetManager(mAct.getAssets());
                }
            }

        } else if (source == 2) {
            mCaptureSource = CaptureSource_Surface;
        } else {
            mCaptureSource = CaptureSource_System;
        }
    }

    public int getCaptureSource() {
        return mCaptureSource;
    }

    /**
     * The three checks compare against the one stored mode, so exactly one of them is true.
     */
    public boolean isCaptureSystem() {
        return getCaptureSource() == CaptureSource_System;
    }

    public boolean isCaptureTexture() {
        return getCaptureSource() == CaptureSource_Texture;
    }

    public boolean isCaptureSurface() {
        return getCaptureSource() == CaptureSource_Surface;
    }

    public abstract void setShareRenderContext();

    /**
     * 初始化录屏环境
     */
    public void initRecordEnv(Activity act) {
        mAct = act;

        // This undoes any setCaptureSource call made before initRecordEnv.
        mCaptureSource = CaptureSource_System;
    }

    /*
     * 开始录屏前的准备工作
     *
     * @param eventID 事件ID
     * */
    public abstract void prepareRecordEnv(final int eventID);

    public void startRecord() {
    }

    public abstract void pauseRecord();

    public abstract void resumeRecord();

    /**
     * Attaches measured times to each clip's requested segments and reports one VideoInfo JSON
     * array. Input is one timestamps row, one actualTimestamps row and one VideoCutAudioInfo per
     * clip, all in the same order. Synchronized so that two SDK callbacks do not build and send
     * arrays at the same time.
     */
    protected synchronized void handleTimeArray(long[][] timestamps, long[][] actualTimestamps, VideoCutAudioInfo videoCutAudioInfo[]) {
        if (timestamps == null || timestamps.length <= 0) {
            LogUtil.i(TAG, "onVideoCutTime time is empty");
            return;
        }

        // If the counts differ, rows cannot be paired with clips, so nothing is reported.
        if (videoCutAudioInfo == null || videoCutAudioInfo.length != timestamps.length) {
            LogUtil.i(TAG, "onVideoCutTime video length not equals");
            return;
        }

        // clone copies only the array, so the actualTimestamps set below land on the same
        // VideoCutAudioInfo objects the SDK passed in.
        VideoCutAudioInfo infos[] = videoCutAudioInfo.clone();

        LogUtil.i(TAG, "time array : " + Arrays.deepToString(timestamps));

        for (int i = 0; i < infos.length; i++) {
            VideoCutAudioInfo info = infos[i];
            long[] stamp = timestamps[i];
            long[] actualStamp = actualTimestamps[i];
            if (info == null || stamp == null) {
                continue;
            }
            // Pairing happens only when the row has at least as many values as there are requested
            // segments. Slot j stays null where the request was null, as with the short segments
            // that executeNativeGenerate drops. Requested [A, null, B] with row [10, 20, 30] gives
            // Timestamps built from 10 and 30 at slots 0 and 2, each paired with the actualStamp
            // value at the same index.
            if (info.timestamps != null && info.timestamps.length <= stamp.length) {
                info.actualTimestamps = new Timestamp[info.timestamps.length];
                for (int j = 0; j < info.actualTimestamps.length && j < stamp.length; j++) {
                    if (info.timestamps[j] == null) {
                        continue;
                    }
                    info.actualTimestamps[j] = new Timestamp(stamp[j], actualStamp[j]);
                }
            }
        }

        // The event ID comes from the first clip only. A null first clip or an ID of -1 falls back
        // to 3, as in the other SDK and error paths.
        VideoCutAudioInfo first = infos[0];
        int event_id = 3;

        if (first != null && first.eventID != -1) {
            event_id = first.eventID;
        }
        if (mSRListener != null) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < infos.length; i++) {
                // Each clip is described from its dest path with a cover at 1 s. Clips whose info
                // cannot be built are left out of the array.
                VideoInfo info = createOneVideoInfo(infos[i]);
                if (info != null) {
                    array.put(info.toJsonObject());
                }
            }
            mSRListener.onRecordResult(event_id, 0, array.toString());
        } else {
            LogUtil.i(TAG, "listener is empty !!!");
        }
    }

    /**
     * Stays false after a failed attempt, so the next call retries loading and registration.
     */
    private boolean isSetCallbackDone = false;

    /**
     * Registers the SDK callback once per instance, loading the native library if needed. Called
     * from setRecordListener and generateMomentVideo. The callbacks read mSRListener when they
     * fire, so a listener set later is still used.
     */
    public void setMMCodecSdkCallback() {
        if (isSetCallbackDone) {
            return;
        }
        if (!MMCodecSdk.getInstance().isSystemLoadSuccess()) {
            MMCodecSdk.getInstance().systemLoadLibrary();
        }

        if (!MMCodecSdk.getInstance().isSystemLoadSuccess()) {
            LogUtil.e(TAG, "libMMCodecSdk.so is not loaded, please check the libMMCodecSdk.so is in the correct path");
            return;
        }
        try {
            MMCodecSdk.getInstance().SetCallback(RecordCallback.class, new RecordCallback() {
                @Override
                public void onStatus(int statusCode, int speed, VideoCutAudioInfo[] videoCutAudioInfo) {
                    LogUtil.i(TAG, "statusCode " + statusCode + " , speed : " + speed);
                    // The event ID follows the same first-clip rule as handleTimeArray, with 3 as
                    // the default. Example: status 1 at speed 42 sends code 1 with {"speed":42}.
                    VideoCutAudioInfo first = videoCutAudioInfo == null ? null : videoCutAudioInfo[0];
                    int event_id = 3;
                    if (first != null && first.eventID != -1) {
                        event_id = first.eventID;
                    }
                    if (mSRListener != null) {
                        mSRListener.onRecordResult(event_id, statusCode, "{\"speed\":" + speed + "}");
                    }
                }

                @Override
                public void onVideoTime(long[][] timestamps, long[][] actualTimestamps, final VideoCutAudioInfo[] videoCutAudioInfo) {
                    handleTimeArray(timestamps, actualTimestamps, videoCutAudioInfo);
                }
            });
            isSetCallbackDone = true;
            LogUtil.i(TAG, "setMMCodecSdkCallback success");
        } catch (Exception e) {
            LogUtil.e(TAG, "setMMCodecSdkCallback failed : " + e.getMessage());
        }
    }


    /**
     * 停止录屏
     *
     * @param event_id 事件ID: 用于标识本次事件的录屏操作。
     */
    public abstract void stopRecord(int event_id);

    /**
     * Opens a video, trying a content Uri first and the file path as a fallback, and can fill
     * info's duration and size. If isCover is set, it grabs a frame near timeUs, scales it to fit
     * the cover size and encodes it. It returns the encoded bytes when isFile is false, the bytes
     * of the saved image path when isFile is true, a fixed notice when isCover is false, and null
     * when no frame is found or a step throws.
     */
    public byte[] createThumbnail(String path, long timeUs, boolean isFile, VideoInfo info, boolean isCover, boolean useClosestFrame) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();

        Bitmap bitmap = null;
        FileOutputStream out = null;
        byte[] rgbPixelBuffer = null;
        String imgpath = null;
        ParcelFileDescriptor fd = null;
        try {
            long statSize;
            //优先按 Uri 打开，失败时按文件路径读取
            try {
                // A path the resolver cannot open is read directly from the file system instead,
                // and the size is then taken from the file.
                Uri uri = Uri.parse(path);
                fd = mAct.getContentResolver().openFileDescriptor(uri, "r");

                if (fd != null) {
                    media.setDataSource(fd.getFileDescriptor());
                    statSize = fd.getStatSize();
                } else {
                    media.setDataSource(path);
                    statSize = new File(path).length();
                }
            } catch (Exception e) {
                media.setDataSource(path);
                statSize = new File(path).length();
            }

            if (info != null) {
                // METADATA_KEY_DURATION is in milliseconds, so "12500" gives 12.5 seconds. A
                // missing value makes parseDouble throw, and the method then returns null.
                info.duration = Double.parseDouble(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
                info.size = statSize;
            }

            boolean needCover = isCover;
            if (needCover) {
                int coverOption = MediaMetadataRetriever.OPTION_CLOSEST_SYNC;
                // When the caller asks for the closest frame, the exact frame is taken instead of
                // the nearest sync frame. That option exists only from Android 9, so older versions
                // keep the sync option.
                if (useClosestFrame && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    coverOption = MediaMetadataRetriever.OPTION_CLOSEST;
                } else if (useClosestFrame && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    LogUtil.i(TAG, "OPTION_CLOSEST not supported on Android < 9.0 (API " + Build.VERSION.SDK_INT + "), using OPTION_CLOSEST_SYNC");
                }

                // 取不到指定时间的帧时退回首帧
                bitmap = media.getFrameAtTime(timeUs, coverOption);
                if (bitmap == null) {
                    bitmap = media.getFrameAtTime(0, coverOption);
                }
                if (bitmap == null) {
                    //暂无像素数据
                    return null;
                }

                // The cover bounds come from user settings, 200 x 200 by default, and are read as
                // floats so the ratios below are fractional.
                float coverWidth = UserSettings.getInt(UserSettings.KEY_COVER_WIDTH, DEFAULT_COVER_SIZE);
                float coverHeight = UserSettings.getInt(UserSettings.KEY_COVER_HEIGHT, DEFAULT_COVER_SIZE);

                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();

                float scaleWidth = coverWidth / bitmapWidth;
                float scaleHeight = coverHeight / bitmapHeight;

                // Records the decoded frame size, not the scaled cover, and only when no size is
                // known yet.
                if (mVideoWidth == 0) {
                    mVideoWidth = bitmapWidth;
                }
                if (mVideoHeight == 0) {
                    mVideoHeight = bitmapHeight;
                }

                // Scaling only shrinks, and only when the frame exceeds the bounds in both
                // directions; using the smaller ratio keeps the aspect. Example: 1000 x 500 with
                // 200 x 200 bounds gives ratios 0.2 and 0.4, so the cover is 200 x 100. A 150 x
                // 500 frame is left unscaled because its width ratio is above 1.
                if (scaleWidth > 0 && scaleHeight > 0 && scaleWidth < 1 && scaleHeight < 1) {
                    float minScale = Math.min(scaleWidth, scaleHeight);
                    int dstWidth = Math.round(bitmapWidth * minScale);
                    int dstHeight = Math.round(bitmapHeight * minScale);
                    bitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true/*filter 使用线性插值*/);
                }

                // A KEY_COVER_COMPRESSION of 1.0 gives 100 and a PNG file. Any other value gives
                // JPEG at that quality, so 0.8 gives 80.
                int quality = Math.round(UserSettings.getFloat(UserSettings.KEY_COVER_COMPRESSION, 1.0f) * 100);
                if (isFile) {
                    String imgPath = PathUtil.createImgPath(bitmap.getWidth(), bitmap.getHeight());
                    if (imgPath == null) {
                        LogUtil.i(TAG, "can not create thumbnail path");
                        return null;
                    }
                    File fileImage = new File(imgPath);
                    // A failed createNewFile is only logged, and the FileOutputStream below then
                    // opens the file or fails by itself.
                    if (!fileImage.exists()) {
                        if (!fileImage.createNewFile()) {
                            LogUtil.e(TAG, "can not create file " + fileImage.getAbsolutePath());
                        }
                    }
                    out = new FileOutputStream(fileImage);
                    bitmap.compress(quality == 100 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
                    imgpath = imgPath;//文件路径
                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(quality == 100 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, baos);
                    rgbPixelBuffer = baos.toByteArray();
                }
            } else {
                // Non-cover calls still return bytes, a notice text, so callers that turn the
                // result into a String get a readable message.
                rgbPixelBuffer = "cover not generated, check 'withCover' param!".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            LogUtil.i(TAG, e.getMessage());
        } finally {
            // Cleanup runs on every path, including the early null returns.
            try {
                if (fd != null) {
                    fd.close();
                }

                if (null != bitmap) {
                    bitmap.recycle();
                }

                if (null != out) {
                    out.close();
                }
                media.release();
            } catch (Exception e) {
                LogUtil.i(TAG, e.getMessage());
            }
        }

        // In file mode the result is the image path encoded with the platform charset, which
        // callers turn back into a String.
        if (rgbPixelBuffer == null && imgpath != null) {
            rgbPixelBuffer = imgpath.getBytes();
        }
        return rgbPixelBuffer;
    }

    /**
     * Runs on a new thread and answers with either covers or hashes. Input looks like
     * {"paths":[...],"timeUs":[...],"closest":true}. With isCover, each path becomes {path: saved
     * cover path} in an array; otherwise all paths go into one object mapping each path to its
     * sample hash. timeUs, when present, needs one entry per path, and closest asks for exact
     * frames rather than sync frames.
     */
    public void generatePandoraJson(final int eventID, final String json, final boolean isCover) {
        LogUtil.e(TAG, json);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject(json);
                    JSONArray paths = obj.getJSONArray("paths");
                    JSONArray timeUsArray = null;
                    boolean useClosestFrame = false;
                    if (obj.has("timeUs")) {
                        timeUsArray = obj.getJSONArray("timeUs");
                    }
                    if (obj.has("closest")) {
                        useClosestFrame = obj.getBoolean("closest");
                    }
                    JSONArray covers = new JSONArray();
                    JSONObject totalobj = null;
                    for (int i = 0; i < paths.length(); i++) {
                        String path = paths.getString(i);
                        if (isCover) {
                            // 封面
                            JSONObject eachobj = new JSONObject();
                            long timeUs = 0;
                            if (timeUsArray == null) {
                                timeUs = 0L;
                            } else {
                                timeUs = timeUsArray.getLong(i);
                            }
                            byte[] thumbnail = createThumbnail(path, timeUs, true, null, true, useClosestFrame);
                            // A null thumbnail makes new String throw, so one unreadable video
                            // fails the whole request with -1.
                            eachobj.put(path, new String(thumbnail));
                            covers.put(eachobj);
                        } else {
                            // 大视频hash
                            if (totalobj == null) {
                                totalobj = new JSONObject();
                            }
                            totalobj.put(path, getVideoChanceToMD5(path));
                        }
                    }

                    // totalobj stays null in cover mode or when paths is empty, so the covers
                    // array is sent, which may be "[]".
                    mSRListener.onRecordResult(eventID, 0, totalobj == null ? covers.toString() : totalobj.toString());

                } catch (Exception e) {
                    if (mSRListener != null) {
                        mSRListener.onRecordResult(eventID, -1, e.getMessage());
                    }
                }
            }
        }).start();

    }

    /**
     * Takes the same input format as generatePandoraJson but runs on the caller's thread and
     * returns full VideoInfo objects. Covers here always use sync frames. Videos whose info fails
     * are logged and left out, so the array can be shorter than paths.
     */
    public void generateVideoInfoJson(int eventID, String json, boolean isCover) {
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray paths = obj.getJSONArray("paths");
            JSONArray timeUsArray = null;
            if (obj.has("timeUs")) {
                timeUsArray = obj.getJSONArray("timeUs");
            }
            JSONArray infos = new JSONArray();
            for (int i = 0; i < paths.length(); i++) {
                String path = paths.getString(i);
                long timeUs = 0;
                if (timeUsArray != null) {
                    timeUs = timeUsArray.getLong(i);
                }
                VideoInfo info = createOneVideoInfo(path, null, null, timeUs, isCover);
                if (info != null) {
                    infos.put(info.toJsonObject());
                } else {
                    LogUtil.i(TAG, "create video info error : " + path);
                }
            }
            mSRListener.onRecordResult(eventID, 0, infos.toString());
        } catch (Exception e) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, -1, e.getMessage());
            }
        }
    }

    /**
     * 生成精彩事件视频并返回信息
     * @param eventID 事件ID
     * @param eventJson 视频编辑信息的 JSON 数组
     */
    public void generateMomentVideo(int eventID, String eventJson) {
        // Everything below reports through the listener, so it is required up front.
        if (mSRListener == null) {
            LogUtil.i(TAG, "please setScreenRecordListener first");
            return;
        }

        // Makes sure the SDK callback exists before clips are submitted, because clip results
        // arrive through it.
        setMMCodecSdkCallback();

        if (!MMCodecSdk.getInstance().isSystemLoadSuccess()) {
            mSRListener.onRecordResult(eventID, -911, "libMMCodecSdk.so is not loaded, please check the libMMCodecSdk.so is in the correct path");
            return;
        }
        List<VideoEditInfo> infolist = new ArrayList<>();
        try {
            // Each array entry becomes one clip. A VideoEditInfo starts from eventID and the
            // current recording temp file, and fromJson fills in the rest.
            JSONArray jsonArray = new JSONArray(eventJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject eventDetailJson = jsonArray.getJSONObject(i);
                VideoEditInfo info = new VideoEditInfo(eventID, mVideoPathTmp);
                info.fromJson(eventDetailJson);
                infolist.add(info);
            }

            // Only the first entry's source is checked. An empty array makes get(0) throw, which
            // is reported as -1 below.
            if (infolist.get(0).srcVideo == null || infolist.get(0).srcVideo.isEmpty()) {
                LogUtil.i(TAG, "please invoke startRecord first");
                // An event ID of -1 is reported as 3, here and in the error path below.
                mSRListener.onRecordResult(eventID == -1 ? 3 : eventID, -2, "please invoke startRecord first");
                return;
            }

            // Header and tail are passed empty, and the first entry's cover flag applies to every
            // clip.
            executeNativeGenerate(infolist, "", "", infolist.get(0).cover);
        } catch (Exception e) {
            mSRListener.onRecordResult(eventID == -1 ? 3 : eventID, -1, "video edit info invalid");
        }
    }

    /**
     * Converts each VideoEditInfo into a VideoCutAudioInfo and submits them all in one
     * VideoCutMerge call. This method reports only failures while building or submitting, as -911;
     * the per-clip JSON is built in handleTimeArray.
     */
    private void executeNativeGenerate(List<VideoEditInfo> infolist, String headImgPath, String tailImageUrl, boolean isCover) {
        VideoCutAudioInfo[] candidates = new VideoCutAudioInfo[infolist.size()];
        VideoEditInfo info = infolist.get(0);
        try {
            for (int i = 0; i < infolist.size(); i++) {
                VideoEditInfo videoEditInfo = infolist.get(i);

                candidates[i] = new VideoCutAudioInfo();

                String destVideo = videoEditInfo.destVideo;
                // The output path is regenerated when the event ID is -1, the dest path is empty
                // or its folder does not exist.
                if (videoEditInfo.eventID == -1 || destVideo.isEmpty() || !new File(destVideo).getAbsoluteFile().getParentFile().isDirectory()) {
                    destVideo = PathUtil.createVideoFilePath(i, 5);
                }

                candidates[i].eventID = videoEditInfo.eventID;
                candidates[i].withCover = isCover;
                candidates[i].headerVideoPath = headImgPath;
                candidates[i].tailVideoPath = tailImageUrl;
                candidates[i].speed = videoEditInfo.speed;
                candidates[i].srcVideoPath = videoEditInfo.srcVideo;
                candidates[i].destVideoPath = destVideo;
                candidates[i].srcAudioFilePath = videoEditInfo.bgmFilePath;

                // The array keeps one slot per requested segment so its indexes match the rows
                // handleTimeArray pairs them with, and short segments leave their slot null.
                // Example: 1000 to 3500 spans 2500, which is under 3000, so it is dropped; 1000 to
                // 4000 is kept.
                candidates[i].timestamps = new Timestamp[videoEditInfo.tss.length];
                for (int j = 0; j < videoEditInfo.tss.length; j++) {
                    if (videoEditInfo.tss[j].endTime - videoEditInfo.tss[j].startTime >= DEFAULT_MIN_TIME) {
                        candidates[i].timestamps[j] = new Timestamp();
                        candidates[i].timestamps[j].startTime = videoEditInfo.tss[j].startTime;
                        candidates[i].timestamps[j].endTime = videoEditInfo.tss[j].endTime;
                    } else {
                        LogUtil.e(TAG, "timestamp filtered by the limit of " + DEFAULT_MIN_TIME);
                    }
                }
            }

            MMCodecSdk.getInstance().VideoCutMerge(candidates);
            // Cleared once submitted, so a later generateMomentVideo needs a new temp file or an
            // explicit source in its JSON.
            mVideoPathTmp = null;

        } catch (Exception e) {
            String errorMsg = e.getMessage();
            LogUtil.e(TAG, errorMsg);
            int code = -911;
            int eventID = 3;
            if (info != null) {
                eventID = info.eventID == -1 ? 3 : info.eventID;
            }
            mSRListener.onRecordResult(eventID, code, errorMsg);
        }
    }

    /**
     * 设置录屏监听
     */
    public void setRecordListener(OnRecordListener listener) {
        // RecordService gets the same listener, and the SDK callback is registered here so clip
        // results can reach it.
        mSRListener = listener;
        RecordService.setRecordListener(listener);
        setMMCodecSdkCallback();
    }

    public void setMinAvailableSpaceMB(int minSpaceSizeMB) {
        // Negative values clamp to 0, which turns the check off.
        mMinAvailableSpaceMB = Math.max(0, minSpaceSizeMB);
    }

    public boolean isFreeDiskSpaceEnough() {
        if (mMinAvailableSpaceMB <= 0) {
            return true;
        }

        // Example: a 500 MB minimum with 320 MB free returns false. The space value is cast to int
        // before the comparison.
        int availableSpaceMB = (int) Utility.Space.getExternalAvailableSpaceInMB();
        return (availableSpaceMB >= mMinAvailableSpaceMB);
    }

    public abstract void setCaptureTexture(long textureId, int oesTextureWidth, int oesTextureHeight);

    public abstract void clearAllOnPostRender();

    public abstract void onPostRender();

    public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);

    public void stopServiceIfNeed() {
    }

    /**
     * Builds a fingerprint from at most 512 bytes instead of reading the whole file. It uses the
     * whole content when available() reports 512 or less, and otherwise the first 256 and last 256
     * bytes. SecurityUtil.encrypt turns that buffer into the returned string. Any failure gives an
     * empty string, and a null path gives null.
     */
    public String getVideoChanceToMD5(String path) {
        if (path == null) {
            LogUtil.e(TAG, "filePath is null");
            return null;
        }
        ParcelFileDescriptor fd = null;
        FileInputStream inputStream = null;
        String hash = "";
        try {
            Uri uri = Uri.parse(path);
            //优先按 Uri 打开，失败时按文件路径读取
            try {
                fd = mAct.getContentResolver().openFileDescriptor(uri, "r");

                if (fd != null) {
                    inputStream = new FileInputStream(fd.getFileDescriptor());
                } else {
                    inputStream = new FileInputStream(new File(path));
                }
            } catch (Exception e) {
                inputStream = new FileInputStream(new File(path));
            }

            // Unused buffer bytes stay zero, so a 100-byte file is sampled as its 100 bytes
            // followed by 412 zeros.
            byte[] encodeBytes = new byte[DEFAULT_ENCRYPT_LENGTH * 2];
            int available = inputStream.available();
            if (available <= DEFAULT_ENCRYPT_LENGTH * 2) {
                inputStream.read(encodeBytes);
            } else {
                inputStream.read(encodeBytes, 0, DEFAULT_ENCRYPT_LENGTH);
                // After the first read, available() is what remains, so skipping all but 256
                // leaves exactly the last 256. Example: with 10000 bytes, 256 are read, 9744
                // remain, 9488 are skipped, and bytes 9744 to 9999 are read.
                inputStream.skip(inputStream.available() - DEFAULT_ENCRYPT_LENGTH);
                inputStream.read(encodeBytes, DEFAULT_ENCRYPT_LENGTH, DEFAULT_ENCRYPT_LENGTH);
            }

            hash = SecurityUtil.encrypt(encodeBytes);

        } catch (Exception e) {
            LogUtil.e(TAG, "getVideoChanceToMD5 : " + e.getMessage());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (fd != null) {
                    fd.close();
                }

            } catch (Exception ignored) {
            }
        }
        return hash;
    }

    /**
     * Describes a finished clip from its dest path, with the cover taken at 1000000 microseconds,
     * 1 second in.
     */
    public VideoInfo createOneVideoInfo(VideoCutAudioInfo info) {
        if (info == null) {
            return null;
        }
        return createOneVideoInfo(info.destVideoPath, info.timestamps, info.actualTimestamps, 1000000L, info.withCover);
    }

    /**
     * Bundles cover, hash, size, duration and timestamps for one video. The cover is always
     * written to a file and uses sync frames. Any failure returns null, including a null thumbnail
     * that makes new String throw. Width and height come from mVideoWidth and mVideoHeight, not
     * from this video.
     */
    protected VideoInfo createOneVideoInfo(String videoPath, Timestamp[] timestamps, Timestamp[] actualTimestamps, long timeUs, boolean isCover) {
        VideoInfo info = new VideoInfo();
        try {
            byte[] thumbnailBytes = createThumbnail(videoPath, timeUs, true, info, isCover, false);
            info.cover = new String(thumbnailBytes);
            info.md5 = getVideoChanceToMD5(videoPath);
            info.videoWidth = mVideoWidth;
            info.videoHeight = mVideoHeight;
            info.localVideoPath = videoPath;

            info.originalTimeStamp = timestamps;
            info.trueTimeStamp = actualTimestamps;

        } catch (Exception e) {
            LogUtil.e(TAG, "createOneVideoInfo : " + e.getMessage());
            return null;
        }
        return info;
    }

    /**
     * Implemented in native code. videoMergeImage registers its stage under the same eventID
     * before calling, so dispatchResult can match the outcome.
     */
    public native void VideoMergeNdk(int eventID, String srcVideoPath, String destVideoPath, String headerVideoPath, String tailVideoPath);
}
