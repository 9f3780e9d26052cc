/*
 * Starts and stops recording through one of three RecordService types, chosen by capture mode: a
 * texture or surface recorder for in-game capture, or a MediaProjection screen recorder for system
 * capture. prepareRecordEnv picks and creates the service, then either asks the user for
 * screen-capture permission (request code 111) or feeds a result straight into
 * handleActivityResult. handleActivityResult turns user settings into video size, bit rate, output
 * path and audio extras on the Intent and hands it to the service. On targets and systems above
 * API 28 the screen recorder runs as a bound service, so mService is only set once
 * mServiceConnection connects. The permission Intent is kept in mData so a later start can reuse
 * it without asking again.
 */
package com.rallaria.pandora.srp.media.record;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.opengl.EGL14;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.nsr.RecordService;
import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.info.AudioSource;
import com.rallaria.pandora.srp.media.info.MediaInfo;
import com.rallaria.pandora.srp.media.info.VideoQuality;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenRecordManager extends IRecorderProtocol {
    private static String TAG = "PSR " + "ScreenRecordManager";
    private RecordService mService;
    /**
     * Plain API levels compared with targetSdkVersion and Build.VERSION.SDK_INT; the bound-service
     * path needs both above 28.
     */
    private static final int ANDROID_P= 28;
    private final int ANDROID_UPSIDE_DOWN_CAKE = 34;
    /**
     * Static, so every manager in the process shares the target SDK read by the most recent
     * initRecordEnv.
     */
    private static int mTargetSdkVer;
    /**
     * The last permission result Intent, already carrying the recording extras; it is kept only
     * while reuse of the projection permission is enabled.
     */
    private Intent mData;
    private boolean mIsReuseScreenPermission;

    public ScreenRecordManager(Activity act) {
        super(act);
        initRecordEnv(act);
    }

    @Override
    public void initRecordEnv(Activity act) {
        // If the package lookup throws, mTargetSdkVer keeps its previous value (0 at first), which
        // turns off the bound-service path.
        super.initRecordEnv(act);
        try {
            PackageManager pm = mAct.getPackageManager();
            PackageInfo info = pm.getPackageInfo(mAct.getPackageName(), 0);
            mTargetSdkVer = info.applicationInfo.targetSdkVersion;
        }catch (Exception e) {
            return;
        }

    }

    @SuppressLint("NewApi")
    @Override
    public void prepareRecordEnv(int recordType) {
        LogUtil.i(TAG, "prepareRecordEnv start");

        // Refuses to start with code -19 when the disk-space check fails, before any service is
        // created or permission requested.
        if(!super.isFreeDiskSpaceEnough()) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(OnRecordListener.EVENT_ID_START_RECORD, -19, "");
            }
            
            return;
        }

        mRecordType = recordType;
        
        // In-game capture needs no projection permission, so a successful result with an empty
        // Intent is fed straight to handleActivityResult on the UI thread.
        if (false == isCaptureSystem()) {
            // An existing service is kept, so a second prepare reuses the same texture or surface
            // recorder.
            if (mService == null ) {
                if (isCaptureTexture()) {
                    mService = new RenderTextureRecordService();

                } else if (isCaptureSurface()) {
                    mService = new SurfaceRecordService();
                }
            }

            mGameAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent data = new Intent();
                    handleActivityResult(111, Activity.RESULT_OK, data);
                }
            });

            return;
        }

        mIsReuseScreenPermission = UserSettings.getBoolean(UserSettings.KEY_REUSE_PROJECTION_PERM,
                false);
        // Dropping mData forces a fresh permission request further down.
        if (!mIsReuseScreenPermission) {
            mData = null;
        }
        // Newer targets on newer systems run the capture inside a bound service
        if (mTargetSdkVer > ANDROID_P && Build.VERSION.SDK_INT > ANDROID_P) {
            Intent intent = new Intent();
            intent.setClass(mGameAct, ScreenRecordService.class);
            // Binding is asynchronous: mService stays null until onServiceConnected runs, which
            // also replays a reused permission result.
            mGameAct.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        } else {
            if (mService == null) {
                mService = new ScreenRecordService(mGameAct);
            }
            // On the in-process path a saved result is replayed at once, so no permission dialog
            // appears.
            if (mIsReuseScreenPermission && mData != null) {
                mGameAct.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleActivityResult(111, Activity.RESULT_OK, mData);
                    }
                });
                return;
            }
        }

        // Reached on the bound path and whenever no saved result exists; the result arrives later
        // through handleActivityResult with request code 111.
        if (mData == null) {
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) mAct.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (mediaProjectionManager != null) {
                Intent permissionIntent;
                // From API 34 the request is tied to the default display through
                // MediaProjectionConfig.
                if (Build.VERSION.SDK_INT >= ANDROID_UPSIDE_DOWN_CAKE) {
                    MediaProjectionConfig config = MediaProjectionConfig.createConfigForDefaultDisplay();
                    permissionIntent = mediaProjectionManager.createScreenCaptureIntent(config);
                } else {
                    permissionIntent = mediaProjectionManager.createScreenCaptureIntent();
                }

                ResolveInfo info = mAct.getPackageManager().resolveActivity(permissionIntent, PackageManager.MATCH_DEFAULT_ONLY);
                // No activity can handle the capture Intent, so code -17 is reported instead of
                // starting an activity that would fail.
                if (info == null) {
                    mSRListener.onRecordResult(OnRecordListener.EVENT_ID_START_RECORD, -17, "");
                    return;
                }

                ActivityInfo activityInfo = permissionIntent.resolveActivityInfo(mAct.getPackageManager(), 0);
                if (activityInfo != null) {
                    mAct.startActivityForResult(permissionIntent, 111);
                } else {
                    mSRListener.onRecordResult(OnRecordListener.EVENT_ID_START_RECORD, -17, "");
                }
                LogUtil.i(TAG, "prepareRecordEnv end");
            } else {
                mSRListener.onRecordResult(OnRecordListener.EVENT_ID_START_RECORD, -17,
                        "cant get MediaProjectionManager");
            }
        }
    }

    @Override
    public void stopRecord(int reason) {
        if (mService != null) {
            mService.stopRecord();
            // Set after the service is told to stop; the static field is shared by all
            // RecordService instances.
            RecordService.stopReason = reason;
        }
        if (isCaptureSystem()) {
            if (!mIsReuseScreenPermission) {
                mData = null;
            }
            stopServiceIfNeed();
            // Waits up to 100 ms for the encoder to notify on its release lock before continuing;
            // a timeout or interrupt is ignored.
            synchronized (MediaScreenEncoder.mSyncProjectReleaseLock) {
                try {
                    MediaScreenEncoder.mSyncProjectReleaseLock.wait(100);
                } catch (Exception e) {

                }
            }
        }

        // Cleared even after stopServiceIfNeed, so the in-process path also creates a new service
        // on the next prepare.
        mService = null;
        UserSettings.put(UserSettings.KEY_CAPTURE_TEXTURE_ID, 0);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.v(TAG,"onActivityResult:resultCode="+resultCode+",data="+data);
        // Only the request code used by prepareRecordEnv is handled; other activity results pass
        // through.
        if (111 != requestCode){
            return;
        }

        if (Activity.RESULT_OK == resultCode) {
            try {
                if (mRecordType == -1) {
                    mSRListener.onRecordResult(OnRecordListener.EVENT_ID_START_RECORD,
                            1003, "type is -1");
                    return;
                }
                int quality = UserSettings.getInt(UserSettings.KEY_QUALITY_FLAG,
                        2);
                VideoQuality vQuality = new VideoQuality(quality);
                mVideoPathTmp = PathUtil.createVideoFilePathTmp(mRecordType);

                int bitRate = MediaInfo.getBitRate(vQuality.mType);
                
                // Orientation setting 2 (the default) gives landscape: a 1280x720 quality in
                // either order yields width 1280 and height 720; any other value swaps them to
                // 720x1280.
                if (UserSettings.getInt(UserSettings.KEY_ORIENTATION_SUPPORT, 
                        2) == 2) {
                    mVideoWidth = Math.max(vQuality.mVideoWidth, vQuality.mVideoHeight);
                    mVideoHeight = Math.min(vQuality.mVideoWidth, vQuality.mVideoHeight);
                } else {
                    mVideoWidth = Math.min(vQuality.mVideoWidth, vQuality.mVideoHeight);
                    mVideoHeight = Math.max(vQuality.mVideoWidth, vQuality.mVideoHeight);
                }

                LogUtil.i(TAG, "handleActivityResult start");

                // The extras are read back by the service's startRecord under the same keys, so
                // the names must match on both sides.
                data.putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_RESULT_CODE", resultCode);
                data.putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FILE_PATH", mVideoPathTmp);
                data.putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_BIT_RATE", bitRate);
                data.putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_WIDTH", mVideoWidth);
                data.putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_HEIGHT", mVideoHeight);
                data.putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_TYPE", mRecordType);

                if (DefaultSettings.getInstance().getSupportMusicInGame()) {
                    AudioSource audioSource = new AudioSource(UserSettings.getBoolean(
                            UserSettings.KEY_OPEN_AUDIO, false));
                    data.putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_SOURCE", audioSource.type);
                    // The Wwise engine flag is added only for audio source type 2 and an engine
                    // name matching "wwise" in any letter case.
                    if (2 == audioSource.type
                            && TextUtils.equals("Wwise".toLowerCase(),
                            DefaultSettings.getInstance().getMusicEngineInGame().toLowerCase())) {
                        data.putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_ENGINE_TYPE", 2);
                    }
                }
                // On the bound path the service may not be connected yet, in which case nothing
                // starts here; mData is still saved below.
                if (mService != null) {
                    mService.startRecord(data);
                }
                // Saved after the extras are added, so a replayed result carries the same path,
                // size and audio settings.
                mData = data;
                LogUtil.i(TAG, "handleActivityResult end");
            } catch (Exception ex) {
                LogUtil.e(TAG, ex.getMessage());
                mSRListener.onRecordResult(OnRecordListener.EVENT_ID_START_RECORD, -7,
                        "");
            }
        } else if (mSRListener != null) {
            mSRListener.onRecordResult(OnRecordListener.EVENT_ID_START_RECORD, -15,
                    "permission request cancel by user");
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Connection events are ignored unless system capture is selected, so a late
            // connection cannot replace a texture or surface recorder.
            if (isCaptureSystem()) {
                RecordService.RecordBinder binder = (RecordService.RecordBinder) service;
                mService = (ScreenRecordService) binder.getService();
                if (mIsReuseScreenPermission && mData != null) {
                    // Completes a prepare that skipped the permission dialog because a saved
                    // result was available.
                    handleActivityResult(111, Activity.RESULT_OK, mData);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (isCaptureSystem()) {
                mService = null;
            }
        }
    };

    @Override
    public void stopServiceIfNeed() {
        if (mService != null) {
            // Only the bound service is stopped and unbound; an in-process ScreenRecordService is
            // dropped by stopRecord setting mService to null.
            if (mTargetSdkVer > ANDROID_P && Build.VERSION.SDK_INT > ANDROID_P) {
                mService.stopSelf();
                mGameAct.unbindService(mServiceConnection);
                mService = null;
            }
        }
    }

    @Override
    public void onPostRender() {
        if (mService != null) {
            mService.onPostRender();
        }
    }

    @Override
    public void clearAllOnPostRender() {
        if (mService != null) {
            mService.clearAllOnPostRender();
        }
    }

    @Override
    public void pauseRecord() {
        if (mService != null) {
            mService.pauseRecord();
        }
    }

    @Override
    public void resumeRecord() {
        if (mService != null) {
            mService.resumeRecord();
        }
    }

     @Override
    public void setShareRenderContext() {
        // EGL14.eglGetCurrentContext returns the context current on the calling thread, so this
        // must run on the game's GL thread to share its render context.
        UserSettings.put(UserSettings.KEY_SHARE_RENDER_CONTEXT, EGL14.eglGetCurrentContext());
    }
     @Override
    public void setCaptureTexture(long textureId, int width, int height) {
        if (mService != null) {
            mService.setCaptureTexture(textureId, width, height);
        }
    }
}
