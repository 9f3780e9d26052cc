/*
 * Captures mono 16-bit PCM at 44100 Hz from the device microphone for the audio encoder. init
 * picks the first audio source that works, starts capture, and reports whether recording really
 * began. read copies the captured samples into the caller's buffer. stop and release end capture
 * and free the AudioRecord. The getters tell the encoder the fixed format.
 */
package com.rallaria.pandora.srp.media.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.nio.ByteBuffer;

public class SystemAudioRecord implements AudioRecorder {
    public final static int SAMPLES_PER_FRAME = 1024;
    public final static int FRAMES_PER_BUFFER = 25;
    private static final String TAG = "PSR SystemAudioRecord";
    private static final boolean DEBUG = true;
    /**
     * These sources are tried in this order during init, and the first one that reaches
     * STATE_INITIALIZED is kept.
     */
    private static final int[] AUDIO_SOURCES = new int[] {
		MediaRecorder.AudioSource.MIC,
	    MediaRecorder.AudioSource.DEFAULT,
	    MediaRecorder.AudioSource.CAMCORDER,
	    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
	    MediaRecorder.AudioSource.VOICE_RECOGNITION,
    };
    
    private AudioRecord mAudioRecord;
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_MASK = AudioFormat.CHANNEL_IN_MONO;
    private static final int CHANNEL_COUNT = 1;
    private static final int BIT_RATE = 64000;
    private static final int BITS_PER_SAMPLE = 16;
    
	@Override
	public int getBitRate() {
		return BIT_RATE;
	}

	@Override
	public int getBitsPerSample() {
		return BITS_PER_SAMPLE;
	}

	@Override
	public int getChannelCount() {
		return CHANNEL_COUNT;
	}

	@Override
	public int getChannelMask() {
		return CHANNEL_MASK;
	}

	@Override
	public int getSampleRate() {
		return SAMPLE_RATE;
	}

	@Override
	public int getSamplesPerFrame() {
		return SAMPLES_PER_FRAME;
	}

	@Override
	public void start() {
	}
	
	@Override
	public boolean init() {
		// Returns false at once when music-in-game support is on, so this recorder is never opened
		// in that mode.
		if(DefaultSettings.getInstance().getSupportMusicInGame()) return false;
		boolean result = false;
		try {
			final int min_buffer_size = AudioRecord.getMinBufferSize(
					SAMPLE_RATE, CHANNEL_MASK,
					AudioFormat.ENCODING_PCM_16BIT);
			// The default buffer is 1024 * 25 = 25600 bytes. It is only enlarged when the platform
			// minimum is bigger. For example, a minimum of 30000 gives (29 + 1) * 1024 * 2 = 61440
			// bytes.
			int buffer_size = SAMPLES_PER_FRAME * FRAMES_PER_BUFFER;
			if (buffer_size < min_buffer_size){
				buffer_size = ((min_buffer_size / SAMPLES_PER_FRAME) + 1) * SAMPLES_PER_FRAME * 2;
			}
		    // try each source until one initializes
		    for (final int source : AUDIO_SOURCES) {
		    	try {
		        	mAudioRecord = new android.media.AudioRecord(source,
		        			SAMPLE_RATE, CHANNEL_MASK,
		        				AudioFormat.ENCODING_PCM_16BIT, buffer_size);
		        	// A source that fails to initialize, or throws, leaves the field null so the
		        	// loop tries the next source.
		        	if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
		        		mAudioRecord = null;
		        	}
				} catch (final Exception e) {
					mAudioRecord = null;
				}
		    	if (mAudioRecord != null) break;
		    }
		    if (mAudioRecord != null) {
		    	mAudioRecord.startRecording();
		    	// Capture that does not enter the recording state counts as failure, but
		    	// mAudioRecord stays set, so the caller's stop and release still reach it.
		    	if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
		    		if (DEBUG) LogUtil.e(TAG, "audioRecord permission denied");
	    		}else{
		    		result = true;
	    		}
		    }
		} catch (final Exception e) {
			if (DEBUG) LogUtil.e(TAG, "Init AudioCapture", e);
		}
		return result;
	}
	

	@Override
	public int read(ByteBuffer buffer, int readSize) {
		int result = 0;
		// Returns 0 when no recorder was created. Otherwise it passes through AudioRecord's byte
		// count or its negative error code.
		if (mAudioRecord != null) {		
			result = mAudioRecord
					.read(buffer, readSize);
		}
		return result;
	}
	
	@Override
	public int read(byte[] audioBuffer, int offsetInBytes, int sizeInBytes){
		int result = 0;
		if (mAudioRecord != null) {
			result = mAudioRecord.read(audioBuffer, offsetInBytes, sizeInBytes);
		}
		return result;
	}
	
	@Override
	public void release() {
		if(mAudioRecord != null){
			mAudioRecord.release();
		}
	}

	@Override
	public void stop() {
		if(mAudioRecord != null){
	        // Errors from stop are logged and swallowed, so a following release still runs.
	        try {
	        	mAudioRecord.stop();
	        } catch (Exception e) {
	        	if (DEBUG) LogUtil.e(TAG, "Stop exception", e);
	        }
	    }
	}
}
