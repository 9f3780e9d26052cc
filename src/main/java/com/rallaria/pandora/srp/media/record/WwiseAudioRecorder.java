/*
 * Supplies game audio from the MMCodecSdk native layer as an audio source for the encoder. init
 * reads the channel count, sample rate and bit depth from the SDK, and uses defaults when any
 * value is zero. Reads take PCM from the SDK into a ByteBuffer. start, stop and release start or
 * stop SDK recording.
 */
package com.rallaria.pandora.srp.media.record;

import android.media.AudioFormat;

import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.nio.ByteBuffer;

public class WwiseAudioRecorder implements AudioRecorder{
	private static final String TAG = "PSR WwiseAudioRecorder";
	private static final boolean DEBUG = false;
	private static final int DEFAULT_SAMPLE_RATE = 48000;
    public static final int DEFAULT_SAMPLES_PER_FRAME = 1024 * 4; 
    public static final int DEFAULT_BITS_PER_SAMPLE = 16;
	private static final int DEFAULT_BIT_RATE = 128000;
	private static final int DEFAULT_CHANNEL_MASK = AudioFormat.CHANNEL_IN_STEREO;
	private static final int DEFAULT_CHANNEL_COUNT = 2;
	
	private int mChannelCount = DEFAULT_CHANNEL_COUNT;
	private int mChannelMask  = DEFAULT_CHANNEL_MASK;
	private int mSampleRate   = DEFAULT_SAMPLE_RATE;
	private int mBitsPerSample = DEFAULT_BITS_PER_SAMPLE;
	
    private boolean hasZeroValue(int[] values){
    	// A null array counts as having no zero.
    	if(values == null) return false;
    	for (int i = 0; i < values.length; i++) {
			if(values[i] == 0){
				return true;
			}
		}
    	return false;
    }
    
	@Override
	public int getBitRate() {
		return DEFAULT_BIT_RATE;
	}

	@Override
	public int getBitsPerSample() {
		return mBitsPerSample;
	}

	@Override
	public int getChannelCount() {
		return mChannelCount;
	}

	@Override
	public int getChannelMask() {
		return mChannelMask;
	}

	@Override
	public int getSampleRate() {
		return mSampleRate;
	}

	@Override
	public int getSamplesPerFrame() {
		int samples_per_frame = MMCodecSdk.getInstance().GetAudioSamplesPerFrame();
		if(samples_per_frame != 0){
			// Turns the SDK's samples per frame into bytes. For example, 1024 samples at 16 bits
			// with 2 channels gives 1024 * 2 * 2 = 4096 bytes.
			return (samples_per_frame * mBitsPerSample / 8) * mChannelCount;
		}
		return DEFAULT_SAMPLES_PER_FRAME;
	}

	@Override
	public void start() {
		MMCodecSdk.getInstance().StartRecord();
	}

	@Override
	public boolean init() {
		// config layout: channel count, sample rate, bits per sample
		int[] value = MMCodecSdk.getInstance().GetAudioConfig();
		// A null array, or one whose length is not 3, leaves the current values unchanged. A
		// channel count other than 1 or 2 keeps the previous mask. init always returns true.
		if(value != null && (value.length == 3)){
			if(hasZeroValue(value)){
				mChannelCount = DEFAULT_CHANNEL_COUNT;
				mChannelMask  = DEFAULT_CHANNEL_MASK;
				mSampleRate   = DEFAULT_SAMPLE_RATE;
				mBitsPerSample = DEFAULT_BITS_PER_SAMPLE;
			}
			else{
				mChannelCount = value[0];
				if(mChannelCount == 2){
					mChannelMask      = AudioFormat.CHANNEL_IN_STEREO;
				}
				else if(mChannelCount == 1){
					mChannelMask      = AudioFormat.CHANNEL_IN_MONO; 
				}
				mSampleRate = value[1];
				mBitsPerSample = value[2];
			}
			LogUtil.i(TAG, "init channel_count:" + mChannelCount + ", mask:"
					+ mChannelMask + ",rate:" + mSampleRate + ",bits:" + mBitsPerSample);
		}
		return true;
	}

	@Override
	public int read(ByteBuffer buffer, int readSize) {
		int result = 0;
		int bytesRead = MMCodecSdk.getInstance().ReadAudioData(buffer, readSize);
		// A zero or negative count from the SDK is reported as 0 bytes read.
		if(bytesRead > 0){
			result = bytesRead;
		}
		return result;
	}
	
	@Override
	public int read(byte[] audioBuffer, int offsetInBytes, int sizeInBytes) {
		// The byte-array read always returns 0, so audio arrives only through the ByteBuffer
		// overload.
		return 0;
	}	

	@Override
	public void release() {
		// release does the same as stop and only tells the SDK to stop recording.
		MMCodecSdk.getInstance().StopRecord();
	}

	@Override
	public void stop() {
		MMCodecSdk.getInstance().StopRecord();					
	}
}
