/*
 * Records the device screen through MediaProjection into a muxed video file, with optional audio,
 * as either a bound Android service or a plain object created with a Context. startRecord reads
 * the settings that the manager put on the permission Intent, replaces any earlier projection,
 * then builds a MediaMuxerWrapper with a screen encoder and, when an audio recorder initialises,
 * an audio encoder. A projection callback reports outside interruption, and a one-second timer
 * counts recording time until the minimum duration is reached. All start, stop, pause and resume
 * work runs under the shared sSync lock, so these steps never interleave.
 */
package com.rallaria.pandora.srp.media.record;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.rallaria.pandora.nsr.RecordService;
import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class ScreenRecordService extends RecordService {
    private static final String TAG = "PSR "+"ScreenRecordService";
    /**
     * Kept after stopRecord and only stopped at the start of the next startRecord.
     */
    private MediaProjection mProjection;
    private MediaProjectionManager mMediaProjectionManager;
    /**
     * Stored as Object and cast back to MediaProjection.Callback wherever it is registered or
     * unregistered.
     */
    private Object mMediaProjectionCB;
    /**
     * Set when the projection is obtained; the callback compares against it to ignore an early
     * onStop.
     */
    private long mStartTime = 0;

    /**
     * Used when Android creates the service for a bind; the projection manager is then fetched in
     * onCreate.
     */
    public ScreenRecordService() {
        super();
    }
    /**
     * Used when the manager creates the service directly; onCreate is not called then, so the
     * projection manager is fetched here.
     */
    public ScreenRecordService(Context act) {
        super(act);
        LogUtil.v(TAG, "ScreenRecordService start");
        mMediaProjectionManager = (MediaProjectionManager) act.getSystemService(MEDIA_PROJECTION_SERVICE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
    }

    @Override
    public void pauseRecord() {
        synchronized (sSync) {
            if (mMuxer != null) {
                mMuxer.pauseRecording();
            }
        }
    }

    @Override
    public void resumeRecord() {
        synchronized (sSync) {
            if (mMuxer != null) {
                mMuxer.resumeRecording();
            }
        }
    }

    /**
     * Screen capture reads the display through the projection, so render-thread hooks and texture
     * input have nothing to do.
     */
    @Override
    public void onPostRender() {
        return;
    }

    @Override
    public void clearAllOnPostRender() {
        return;
    }

    @Override
    public void setCaptureTexture(long textureId, int width, int height) {
        return;
    }

    @Override
    public void startRecord(Intent intent) {
        synchronized (sSync) {
            // A notification channel is created only for targets above 28 on API 34 or later.
            if (SRCommon.getTargetSdkVer() > 28 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                super.createNotificationChannel();
            }
            // A call while a muxer already exists stops the running recording instead of starting
            // another.
            if (mMuxer == null) {
                String errorMsg = "";
                int resultCode = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_RESULT_CODE", 0);
                String outPath = intent.getStringExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FILE_PATH");
                int bitRate = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_BIT_RATE", 0);
                int gameWidth = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_WIDTH", 0);
                int gameHeight = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_HEIGHT", 0);
                // Audio source and engine type default to 1 when the manager did not add them.
                int audioSource = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_SOURCE", 
                        1);
                int engineType = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_ENGINE_TYPE", 1);
                mType = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_TYPE", -1);

                logVideoConfig(bitRate,gameWidth,gameHeight,outPath);

                try {
                    // A projection left from an earlier run is detached and stopped before a new
                    // one is obtained, so two never run at once.
                    if (mProjection != null) {
                        if (mMediaProjectionCB != null) {
                            mProjection.unregisterCallback((MediaProjection.Callback 
                                    )(mMediaProjectionCB));
                            mMediaProjectionCB = null;
                        }
                        mProjection.stop();
                        mProjection = null;
                        LogUtil.i(TAG, "mProjection is closed!");
                    }

                    mProjection = mMediaProjectionManager.getMediaProjection(
                            resultCode, intent);
                    mStartTime = System.currentTimeMillis();
                    if (mProjection != null) {
                        if (mMediaProjectionCB == null) {
                            mMediaProjectionCB = new MediaProjection.Callback() {
                                @Override
                                public void onStop() {
                                    super.onStop();
                                    // Ignore a stop that comes right after the projection was obtained
                                    if (mSRListener != null
                                        && (System.currentTimeMillis() - mStartTime) > 500) {
                                        mSRListener.onRecordResult(OnRecordListener.EVENT_ID_END_RECORD,
                                            1006,
                                            "interrupted by other recorder");
                                    }
                                }
                            };
                            mProjection.registerCallback((MediaProjection.Callback)
                                (mMediaProjectionCB), null);
                        }

                        // Screen density comes from the app context's display metrics, while the
                        // video size comes from the manager's extras.
                        final DisplayMetrics metrics = SRCommon.getContext().getResources()
                            .getDisplayMetrics(); 
                        int density = metrics.densityDpi;
                        LogUtil.v(TAG, "startRecording:");
                        mMuxer = new MediaMuxerWrapper(outPath, mMediaMuxerListener);
                        mMediaEncoder = new MediaScreenEncoder(mMuxer, mMediaEncoderListener,
                                mProjection, gameWidth, gameHeight, density, bitRate);
                        mMediaEncoder.start("GR-ScreenEncoder");
                        AudioRecorder audioRecorder = null;
                        // Wwise capture needs music-in-game support, source 2 and engine 2 all at
                        // once; otherwise the system recorder is used if setting KEY_SYSTEM_AUDIO
                        // allows it, default true.
                        if (DefaultSettings.getInstance().getSupportMusicInGame()
                                && 2 == audioSource
                                && 2 == engineType) {
                            audioRecorder = new WwiseAudioRecorder();
                            LogUtil.i(TAG, "use wwise audio recorder");
                        }

                        if (UserSettings.getBoolean(UserSettings.KEY_SYSTEM_AUDIO,
                                true)) {
                            if (audioRecorder == null) {
                                audioRecorder = new SystemAudioRecord();
                            }
                        }
                        // A recorder that fails init is stopped and released and the listener is
                        // told through onAudioRecordFail; video recording still goes on without
                        // audio.
                        if (audioRecorder != null && audioRecorder.init()) {
                            new MediaAudioEncoder(mMuxer, mMediaEncoderListener, audioRecorder).start("GR-AudioEncoder");
                        } else {
                            if (audioRecorder != null) {
                                audioRecorder.stop();
                                audioRecorder.release();
                            }
                            mMediaEncoderListener.onAudioRecordFail();
                        }

                        // Prepared only after both encoders exist, so the muxer knows every track
                        // before it starts.
                        mMuxer.prepare();
                        mMuxer.startRecording();
                        mDurationS = 0;
                        mTimer = new Timer();
                        // Counts whole seconds from one second after start; with a minimum of 5000
                        // ms the timer cancels itself after the fifth tick, leaving mDurationS at
                        // 5.
                        mTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mDurationS++;
                                if (mDurationS >= mDefaultMinDurationMS / 1000) {
                                    mTimer.cancel();
                                    mTimer = null;
                                }
                            }
                        }, 1000, 1000);
                        // Set last, so any exception above leaves it unchanged and the finally
                        // block reports and cleans up.
                        mIsMuxerSuccess = true;
                    }
                } catch (IOException ioex) {
                    errorMsg = ioex.getMessage();
                    LogUtil.e(TAG, "startScreenRecord:", ioex);
                } catch (Exception e) {
                    errorMsg = e.getMessage();
                    LogUtil.e(TAG, "mMediaProjection stop fail:" + e.getMessage());
                } catch (Throwable t) {
                    errorMsg = t.getMessage();
                } finally {
                    // Report and clean up whenever the muxer did not start
                    if (!mIsMuxerSuccess) {
                        if (mSRListener != null) {
                            mSRListener.onRecordResult(OnRecordListener.EVENT_ID_START_RECORD,
                                    1003, errorMsg);
                        }
                        stopRecord();
                    }

                }
            } else {
                stopRecord();
            }
        }
    }

    @Override
    public void stopRecord() {
        synchronized (sSync) {
            if (mProjection != null) {
                // Only the callback is detached, so stopping the recording here does not fire the
                // interruption report.
                if (mMediaProjectionCB != null) {
                    mProjection.unregisterCallback((MediaProjection.Callback)
                        (mMediaProjectionCB));
                    mMediaProjectionCB = null;
                }
            }

            if (mMuxer != null) {
                // The muxer is stopped before the references are cleared, so the encoders attached
                // to it are shut down through the muxer.
                mMuxer.stopRecording();
                mMuxer = null;
            }
            if (mMediaEncoder != null) {
                mMediaEncoder = null;
            }

            // Cancels the duration timer if it has not yet reached the minimum duration and
            // cancelled itself.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }
}
