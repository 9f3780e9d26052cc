/*
 * Records a rendered texture to a video file, with optional audio, through the start, pause,
 * resume and stop calls it overrides. startRecord reads the output path, size, bitrate and audio
 * choices from the Intent and creates a MediaMuxerWrapper. It then starts a
 * MediaRenderTextureEncoder and, when an audio recorder initializes, a MediaAudioEncoder, and
 * finally prepares and starts the muxer. The lifecycle methods share mMuxer, mMediaEncoder and
 * mTimer under sSync, while the per-frame render calls go to the current video encoder without
 * locking. A one-second timer counts recorded seconds in mDurationS up to the minimum duration.
 */
package com.rallaria.pandora.srp.media.record;

import android.content.Intent;

import com.rallaria.pandora.nsr.RecordService;
import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class RenderTextureRecordService extends RecordService {

    private static final String TAG = "PSR RenderTextureRecordService";

    public RenderTextureRecordService() {
        // Minimum duration in milliseconds, taken from DefaultSettings with 2000 passed as the
        // argument; the timer in startRecord counts up to it in whole seconds.
        mDefaultMinDurationMS = DefaultSettings.getInstance().getFreeRecordMinDuration(2000);
    }

    @Override
    public void pauseRecord() {
        // Does nothing when no recording exists, because mMuxer is null then; resumeRecord follows
        // the same rule.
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

    @Override
    public void startRecord(Intent intent) {
        synchronized (sSync) {
            // A start while a muxer already exists acts as a stop, so repeated calls toggle
            // recording.
            if (mMuxer == null) {
                String file = intent.getStringExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FILE_PATH");
                int bitrate = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_BIT_RATE", 0);
                int width = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_WIDTH", 0);
                int height = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_HEIGHT", 0);
                // Missing extras give 0 for bitrate, width and height, 1 for audio source and
                // engine type, and -1 for mType.
                int audioSource = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_SOURCE", 1);
                int audioType = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_ENGINE_TYPE", 1);
                mType = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_TYPE", -1);
                logVideoConfig(bitrate, width, height, file);
                String errorMessage = "";
                try {
                    mMuxer = new MediaMuxerWrapper(file, mMediaMuxerListener);

                    // for video capturing
                    mMediaEncoder = new MediaRenderTextureEncoder(mMuxer, mMediaEncoderListener, width, height, bitrate);
                    mMediaEncoder.start("GR-RenderTextureEncoder");

                    // for audio capturing
                    AudioRecorder audioRecord;
                    // Game audio is used only when the device supports music in game, the source
                    // is 2 and the engine type is 2; every other combination leaves audioRecord
                    // null at this point.
                    if (DefaultSettings.getInstance().getSupportMusicInGame()
                            && audioSource == 2) {
                        if (audioType == 2) {
                            audioRecord = new WwiseAudioRecorder();
                            LogUtil.i(TAG, "use wwise audio recorder");
                        } else {
                            audioRecord = null;
                        }
                    } else {
                        // default audio source is MIC
                        audioRecord = null;
                    }
                    // If no game-audio recorder was chosen, setting KEY_SYSTEM_AUDIO (default true)
                    // falls back to SystemAudioRecord.
                    if (UserSettings.getBoolean(UserSettings.KEY_SYSTEM_AUDIO, true) && audioRecord == null) {
                        audioRecord = new SystemAudioRecord();
                    }
                    // A recorder that fails init is stopped and released and the listener is told,
                    // but video recording carries on without an audio encoder.
                    if (audioRecord != null && audioRecord.init()) {
                        new MediaAudioEncoder(mMuxer, mMediaEncoderListener, audioRecord).start("GR-AudioEncoder");
                    } else {
                        if (audioRecord != null) {
                            audioRecord.stop();
                            audioRecord.release();
                        }
                        mMediaEncoderListener.onAudioRecordFail();
                    }
                    mMuxer.prepare();
                    mMuxer.startRecording();
                    mDurationS = 0;
                    mTimer = new Timer();
                    // Ticks every second after a one-second delay; the limit is
                    // mDefaultMinDurationMS / 1000 in integer division, so 2000 or 2500 ms both
                    // stop the timer on the second tick, when mDurationS reaches 2.
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mDurationS++;
                            if (mDurationS >= mDefaultMinDurationMS / 1_000) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                        }
                    }, 1_000, 1_000);
                    // Reached only when every step above completed; any throw skips it.
                    mIsMuxerSuccess = true;
                } catch (final IOException e) {
                    errorMessage = e.getMessage();
                    LogUtil.e(TAG, "startRenderTextureRecord:", e);
                } catch (Exception e) {
                    errorMessage = e.getMessage();
                    LogUtil.e(TAG, "startRenderTextureRecord:", e);
                } catch (Throwable e) {
                    errorMessage = e.getMessage();
                }
                // On failure the listener gets code 1003 with the captured message, and stopRecord
                // tears down whatever part was already set up.
                if (!mIsMuxerSuccess) {
                    if (mSRListener != null) {
                        mSRListener.onRecordResult(OnRecordListener.EVENT_ID_START_RECORD, 1003, errorMessage);
                    }
                    stopRecord();
                }
            } else {
                stopRecord();
            }
        } // end of synchronized (sSync)
    }

    @Override
    public void stopRecord() {
        // Each step checks for null first, so repeated calls, or a call after a failed start, do
        // nothing extra.
        synchronized (sSync) {
            if (mMuxer != null) {
                mMuxer.stopRecording();
                mMuxer = null;
            }
            if (mMediaEncoder != null) {
                mMediaEncoder = null;
            }
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    @Override
    public void onPostRender() {
        // The field is read once into a local, so a concurrent stopRecord that nulls mMediaEncoder
        // without this method holding sSync cannot cause a null dereference between the check and
        // the call; the two methods below do the same.
        MediaEncoder me = mMediaEncoder;
        if (me != null) {
            me.onPostRender();
        }
    }

    @Override
    public void clearAllOnPostRender() {
        MediaEncoder me = mMediaEncoder;
        if (me != null) {
            me.clearAllOnPostRender();
        }
    }

    @Override
    public void setCaptureTexture(long textureId, int width, int height) {
        MediaEncoder me = mMediaEncoder;
        if (me != null) {
            me.setCaptureTexture(textureId, width, height);
        }
    }
}
