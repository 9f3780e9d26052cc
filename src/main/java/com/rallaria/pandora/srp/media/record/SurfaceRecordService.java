/*
 * Records the game surface to a video file, with optional audio, under the shared lock sSync.
 * startRecord reads the output settings from the intent and builds a muxer, a surface video
 * encoder and, if one can be set up, an audio encoder. It then starts the muxer and runs a timer
 * that counts seconds. stopRecord undoes all of this and runs after any failed start. The muxer,
 * encoder, timer and listener fields are inherited from RecordService.
 */
package com.rallaria.pandora.srp.media.record;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.format.DateUtils;

import com.rallaria.pandora.nsr.RecordService;
import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class SurfaceRecordService extends RecordService {
	
	private static final String TAG = "PSR SurfaceRecordService";
	
	public SurfaceRecordService(){
		LogUtil.v(TAG, "SurfaceRecordService start");
		DefaultSettings settings = DefaultSettings.getInstance();
		// The timer in startRecord counts whole seconds of this value. With 2000 ms it stops after
		// mDurationS reaches 2.
		mDefaultMinDurationMS = settings.getFreeRecordMinDuration(2000) ;
	}
	
	@Override
	public void clearAllOnPostRender() {
		if(mMediaEncoder != null){
			mMediaEncoder.clearAllOnPostRender();
		}
	}
	
	@Override
	public void onPostRender() {
		if(mMediaEncoder != null){
			mMediaEncoder.onPostRender();
		}
	}
	
	@Override
	public void pauseRecord() {
		synchronized (sSync) {
			if(mMuxer != null){
				mMuxer.pauseRecording();
			}
		}
	}
	
	@Override
	public void resumeRecord() {
		synchronized (sSync) {
			if(mMuxer != null){
				mMuxer.resumeRecording();
			}
		}
	}
	
	@Override
	public void startRecord(Intent intent) {
		synchronized (sSync) {
			// A call while a muxer already exists stops the recording instead, so repeated calls
			// switch between starting and stopping.
			if (mMuxer == null) {
				String fileName  = intent.getStringExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FILE_PATH");
				int bitRate      = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_BIT_RATE", 0);
				int videoWidth   = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_WIDTH", 0);
				int videoHeight  = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_HEIGHT", 0);
				int audioSource  = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_SOURCE", 1);
				int audioEngine  = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_ENGINE_TYPE", 1);
				mType = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_TYPE", -1);
				logVideoConfig(bitRate, videoWidth, videoHeight, fileName);
				String reason = "";	
				try {					
		            LogUtil.v(TAG, "startRecording");
					mMuxer = new MediaMuxerWrapper(fileName, mMediaMuxerListener);
					// The video encoder is attached to the muxer before prepare and startRecording
					// are called on it below.
					mMediaEncoder = new MediaSurfaceEncoder(mMuxer, mMediaEncoderListener, videoWidth, videoHeight, bitRate);
					mMediaEncoder.start("GR-SurfaceEncoder");
					AudioRecorder systemAudio = null;
					// Wwise is used only when music-in-game support is on and both the audio
					// source and the engine type equal 2.
					if(DefaultSettings.getInstance().getSupportMusicInGame()
							&& (audioSource == 2)
							&& (audioEngine == 2)){
						systemAudio = new WwiseAudioRecorder();
						LogUtil.i(TAG, "use wwise audio recorder");
					}									
					// If Wwise was not chosen and setting KEY_SYSTEM_AUDIO is on (default true),
					// the system microphone recorder is tried instead.
					if(UserSettings.getBoolean(UserSettings.KEY_SYSTEM_AUDIO, true)
							&& systemAudio == null){
						systemAudio = new SystemAudioRecord();						
					}					
					// SystemAudioRecord.init returns false whenever music-in-game support is on.
					// So if that setting is on but the Wwise condition failed, this branch fails
					// too. A failed or absent recorder is stopped and released, the listener is
					// told, and recording continues with video only.
					if(systemAudio != null && systemAudio.init()){
		                new MediaAudioEncoder(mMuxer, mMediaEncoderListener, systemAudio).start("GR-AudioEncoder");
					}
					else{
						if(systemAudio != null){
							systemAudio.stop();
							systemAudio.release();						
						}
						mMediaEncoderListener.onAudioRecordFail();
					}
		            mMuxer.prepare();
		            mMuxer.startRecording();
		            // The counter restarts at zero for each recording. The task adds one each
		            // second, starting one second in, and cancels itself once the count reaches
		            // the minimum duration in whole seconds.
		            mDurationS = 0;
		            mTimer = new Timer();
					mTimer.schedule(new TimerTask() {						
						@Override
						public void run() {
							mDurationS ++;
							if (mDurationS >= (mDefaultMinDurationMS / 1000)) {
								mTimer.cancel();
								mTimer = null;
							}
						}
					}, DateUtils.SECOND_IN_MILLIS, DateUtils.SECOND_IN_MILLIS);
		            mIsMuxerSuccess = true;
				} catch (IOException e) {
					reason = e.getMessage();
					LogUtil.e(TAG, "startSurfaceRecord:", e);
				} catch (Exception e) {
					reason = e.getMessage();
					LogUtil.e(TAG, "startSurfaceRecord stop fail:" + e.getMessage());
				} catch (Throwable e) {
					reason = e.getMessage();
				}
				finally{
					// Any exception leaves mIsMuxerSuccess unset. The listener then gets error
					// 1003 with the exception message, and stopRecord tears down whatever was
					// partly built.
					if(!mIsMuxerSuccess){
						if(mSRListener != null){
							mSRListener.onRecordResult(OnRecordListener.EVENT_ID_START_RECORD, 1003, reason);
						}
						stopRecord();
					}
				}
			}
			else{
				stopRecord();
			}
		}
	}

	@Override
	public void stopRecord() {
		// Each step checks for null, so calling stopRecord again, or after a partial start, does
		// no extra work. The encoder reference is dropped without any stop call on it.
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
	public void setCaptureTexture(long textureId, int width, int height) {
	}

}
