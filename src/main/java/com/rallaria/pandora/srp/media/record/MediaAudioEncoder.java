/*
 * Captures PCM audio from an AudioRecorder on its own thread and feeds it to an AAC MediaCodec
 * encoder through the base class's encode and frameAvailableSoon. Before each buffer is encoded,
 * it can mix in a looping background-music track, which is decoded from an app asset into a cached
 * PCM file. prepare must configure and start the codec before startRecording starts the recorder
 * and the AudioThread. That thread loads the music once, waits on mSync while paused, and runs the
 * read loop while capturing. It releases the recorder when capture ends. The music buffer, its
 * cursor and the mix flag are shared only between prepareBgmMix and the read loop on that thread,
 * while the channel count is static and shared by every instance.
 */
package com.rallaria.pandora.srp.media.record;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Process;
import android.text.TextUtils;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.MediaAudioUtils;
import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * 音频编码类
 */
public class MediaAudioEncoder extends MediaEncoder {

    private static final boolean DEBUG = false;
    private static final String TAG = "PSR MediaAudioEncoder";

    /**
     * AAC MIME type, used both to pick an encoder and to build the encoder's format.
     */
    private static final String MIME_TYPE = "audio/mp4a-latm";

    private static final int BGM_BYTES_PER_SAMPLE = 2;
    private static final int BGM_DEFAULT_SAMPLE_RATE = 44100;

    /**
     * Static, so every encoder instance shares it; prepareBgmMix overwrites it with the chosen
     * track's channel count, and the read loop compares it with the recorder's to choose a mix
     * branch.
     */
    private static int mBGMChannelCount = 2;
    private static final int mBGMBytesPerSample = 2;
    /**
     * Entire decoded music file held in memory; mBGMMaxPos is its byte length and bounds the
     * cursor.
     */
    private byte[] mBGMData = null;
    private int mBGMMaxPos = 0;
    /**
     * Byte cursor into mBGMData; it persists across buffers so the music continues instead of
     * restarting each read.
     */
    private int mBGPos = 0;
    /**
     * Set only after the music file has been read without an exception; while false, buffers are
     * encoded unmixed.
     */
    private boolean isAudioMixer = false;

    private AudioThread mAudioThread = null;
    /**
     * Source of samples and of the rate, channel count, mask and bit rate used for the encoder;
     * startRecording, stopRecording and the thread check it for null.
     */
    private final AudioRecorder mAudioRecorder;

    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, AudioRecorder audioRecorder) {
        super(muxer, listener);
        this.mAudioRecorder = audioRecorder;
    }

    /**
     * Probes for an asset by opening it: a null context or empty name gives false, any IOException
     * counts as absent, and the stream is closed with close errors ignored.
     */
    private static boolean isAssetsFileExists(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            return false;
        }
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(fileName);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Each guard below returns early and leaves isAudioMixer false, so a failure at any step only
     * means recording proceeds without music.
     */
    private void prepareBgmMix() {
        final int maxBgmCount = DefaultSettings.getInstance().getBGMAudioCount(0);
        if (maxBgmCount <= 0) {
            return;
        }

        if (!UserSettings.getBoolean(UserSettings.KEY_BGM_MIX_ENABLE, false)) {
            LogUtil.i(TAG, "bgm mix settings disabled");
            return;
        }

        if (SRCommon.getContext() == null) {
            LogUtil.i(TAG, "bgm mix failed, context is null");
            return;
        }

        final Random random = new Random();
        // Picks a track at random; with a count of 3, pos is 0 to 2 and the asset is BGM1.aac to
        // BGM3.aac.
        int pos = random.nextInt(maxBgmCount);
        String srcBgmAudioPath = "BGM" + (pos + 1) + ".aac";
        if (!isAssetsFileExists(SRCommon.getContext(), srcBgmAudioPath)) {
            LogUtil.i(TAG, "src bgm file not exists, cancel mix bgm audio.");
            return;
        }

        // The format is read only for its channel count and sample rate; a zero from either is
        // treated as unknown.
        MediaFormat srcBgmAudioFormat = MediaAudioUtils.getAudioFormatByMediaExtractor(
                SRCommon.getContext(), srcBgmAudioPath);

        if (srcBgmAudioFormat == null) {
            LogUtil.i(TAG, "failed to get bgm audio format.");
            return;
        }
        int srcBgmAudioChannelCount = MediaAudioUtils.getAudioChannelCount(srcBgmAudioFormat);
        int srcBgmAudioSampleRateHz = MediaAudioUtils.getAudioSampleRate(srcBgmAudioFormat);
        if (srcBgmAudioChannelCount == 0 || srcBgmAudioSampleRateHz == 0) {
            LogUtil.i(TAG, "failed to get bgm audio channel count or sample rate.");
            return;
        }

        // a short-cut: just use bgm channel count and recorder audio sample rate.
        mBGMChannelCount = srcBgmAudioChannelCount;
        // The recorder's rate, not the music's, is passed to the decoder and put into the cache
        // file name, so each cached PCM file is keyed by track and recorder rate.
        int sampleRateHz = mAudioRecorder != null && mAudioRecorder.getSampleRate() > 0 ? mAudioRecorder.getSampleRate() : 0;

        if (sampleRateHz <= 0) {
            LogUtil.i(TAG, "failed to get recorder sample rate " + sampleRateHz);
            return;
        }

        // %5d pads to five characters, so track 1 at 44100 Hz gives BGM1-44100.pcm and at 8000 Hz
        // gives BGM1- 8000.pcm.
        String saveFileName = String.format("BGM%d-%5d.pcm", (pos + 1), sampleRateHz);
        File bgmPath = new File(SRCommon.getContext().getDir("VRecorder", Context.MODE_PRIVATE), saveFileName);
        // Decoding is skipped when the cached file already exists; existence is checked again
        // below, so mixing goes ahead only if a file is there afterwards.
        if (!bgmPath.exists()) {
            MMCodecSdk.getInstance().AudioDecode(SRCommon.getContext().getAssets(), srcBgmAudioPath,
                    sampleRateHz);
        }

        FileInputStream readFis = null;
        try {
            // Only files above 1000 KiB and below 10000 KiB, by integer division, are loaded; for
            // example, 5,000,000 bytes is 4882 KiB and passes.
            if (bgmPath.exists() && (bgmPath.length() / 1024) > 1000 && (bgmPath.length() / 1024) < 10000) {
                readFis = new FileInputStream(bgmPath);
                mBGMData = new byte[readFis.available()];
                mBGMMaxPos = mBGMData.length;
                readFis.read(mBGMData);
                isAudioMixer = true;
            }
        } catch (Exception e) {
            // A load failure is only logged, and recording continues unmixed.
            LogUtil.e(TAG, "audio mixer error",e);
        } finally {
            if (readFis != null) {
                try {
                    readFis.close();
                } catch (Exception e) {
                    LogUtil.e(TAG, "audio mixer close bgm file error.",e);
                }
            }
        }
    }

    /**
     * Inner capture loop; it returns when capture stops, a stop or pause is requested or EOS is
     * reached, and AudioThread then handles the pause wait.
     */
    private void readEncodeAudioRecordData() throws InterruptedException {
        // This value is used as a byte count: it sets the buffer capacity and the size of each
        // read, capped at 4096.
        final int audioSamplesPerFrame = Math.min(mAudioRecorder.getSamplesPerFrame(), 4096);

        final ByteBuffer buf = ByteBuffer.allocateDirect(audioSamplesPerFrame);
        int readBytes;
        while (mIsCapturing && !mRequestStop && !mRequestPause && !mIsEOS) {
            buf.clear();
            readBytes = mAudioRecorder.read(buf, audioSamplesPerFrame);
            if (readBytes > 0) {
                // Limit and position are set so encode sees exactly the bytes just read, starting
                // at 0.
                buf.limit(readBytes);
                buf.position(0);

                // Mixing applies only to 16-bit samples when the recorder's channel count equals
                // or is below the music's; any other combination is encoded unmixed.
                if (isAudioMixer && mAudioRecorder.getChannelCount() != 0) {
                    int bytesPerSample = mAudioRecorder.getBitsPerSample() / 8;
                    if (mAudioRecorder.getChannelCount() == mBGMChannelCount && bytesPerSample == 2) {
                        // With equal channel counts, each recorder 16-bit sample is averaged with
                        // the next BGM sample. mBGPos wraps to 0 at the end of the BGM data, so
                        // the music loops.
                        for (int i = 0; i + 1 < readBytes; i += 2) {
                            // Rewinds before reading so that both bytes at mBGPos and mBGPos + 1
                            // are inside the array.
                            if (mBGPos + 1 >= mBGMMaxPos) {
                                mBGPos = 0;
                            }
                            // Little-endian decode: the low byte is masked, and the shifted high
                            // byte keeps the sign. For example, bytes 0x34, 0x12 give 4660;
                            // averaging 1000 with -3000 gives -1000.
                            int rec = (short) ((buf.get(i) & 0xFF) | (buf.get(i + 1) << 8));
                            int bgm = (short) ((mBGMData[mBGPos] & 0xFF) | (mBGMData[mBGPos + 1] << 8));
                            int mixed = (rec + bgm) / 2;
                            // Absolute puts write the result back in place, low byte first,
                            // without moving the buffer position.
                            buf.put(i, (byte) mixed);
                            buf.put(i + 1, (byte) (mixed >> 8));
                            mBGPos += 2;
                        }

                    } else if (mAudioRecorder.getChannelCount() < mBGMChannelCount && bytesPerSample == 2) {
                        // down-mix the bgm channels onto the recorder's fewer channels
                        for (int i = 0; i < readBytes; i += 2) {
                            // Needs four bytes, two music samples, before reading, so the cursor
                            // rewinds when fewer remain.
                            if (mBGPos + 3 >= mBGMMaxPos) mBGPos = 0;
                            // Example: rec 1000, bgmL 2000 and bgmR -1000 give (2000 + 2000 -
                            // 1000) / 4 = 750.
                            int rec = (short) ((buf.get(i) & 0xFF) | (buf.get(i + 1) << 8));
                            int bgmL = (short) ((mBGMData[mBGPos] & 0xFF) | (mBGMData[mBGPos + 1] << 8));
                            int bgmR = (short) ((mBGMData[mBGPos + 2] & 0xFF) | (mBGMData[mBGPos + 3] << 8));
                            // The recorder sample gets weight 2 against the two BGM samples.
                            // Recorder and BGM therefore each contribute half.
                            int mixed = (rec * 2 + bgmL + bgmR) / 4;
                            buf.put(i, (byte) mixed);
                            buf.put(i + 1, (byte) (mixed >> 8));
                            // The cursor moves four bytes per recorder sample, consuming two music
                            // samples for each one recorded.
                            mBGPos += 4;
                        }
                    }
                }
                // The presentation time comes from the base class at encode time;
                // frameAvailableSoon then signals the base class that output is ready to drain.
                encode(buf, readBytes, getPTSUs());
                frameAvailableSoon();
            } else {
                // An empty read backs off for 1 ms and then retries under the same loop
                // conditions.
                Thread.sleep(1);
            }
        }
    }

    /**
     * select the first codec that match a specific MIME type
     * @param mimeType
     * @return null if no codec matched
     */
    @TargetApi(16)
    @SuppressWarnings("deprecation")
    private static final MediaCodecInfo selectAudioCodec(final String mimeType) {

        MediaCodecInfo result = null;
        // get the list of available codecs
        final int numCodecs = MediaCodecList.getCodecCount();
        // Scans codecs in MediaCodecList order and returns the first encoder listing the type,
        // compared case-insensitively.
        for (int i = 0; i < numCodecs; i++) {
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {	// skipp decoder
                continue;
            }
            // select first codec that match a specific MIME type
            final String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    result = codecInfo;
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    @TargetApi(16)
    protected void prepare() throws IOException {
        // Resets track and muxer state; if no AAC encoder exists, prepare returns after logging
        // without creating or starting a codec.
        mTrackIndex = -1;
        mIsEOS = false;
        mMuxerStarted = false;

        // prepare MediaCodec for AAC encoding of the recorder's audio data.
        final MediaCodecInfo audioCodecInfo = selectAudioCodec(MIME_TYPE);
        if (audioCodecInfo == null) {
            LogUtil.e(TAG, "Unable to find an appropriate codec for " + MIME_TYPE);
            return;
        }

        // The format mirrors the recorder, with the AAC LC profile and the recorder's bit rate and
        // channel mask, so the encoder accepts its PCM as read.
        final MediaFormat audioFormat = MediaFormat.createAudioFormat(MIME_TYPE, mAudioRecorder.getSampleRate(), mAudioRecorder.getChannelCount());
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, mAudioRecorder.getChannelMask());
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, mAudioRecorder.getBitRate());
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mAudioRecorder.getChannelCount());
        if (mAudioRecorder instanceof WwiseAudioRecorder) {
            // Only for WwiseAudioRecorder is the maximum input size set, to the samples-per-frame
            // value that also bounds each read.
            audioFormat.setLong(MediaFormat.KEY_MAX_INPUT_SIZE, mAudioRecorder.getSamplesPerFrame());
        }
        // MediaCodec requires configure before start, and encoding needs both.
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
    }

    @Override
    protected void release() {
        // Dropping the thread reference lets a later startRecording create a new AudioThread.
        mAudioThread = null;
        super.release();
    }

    @Override
    protected void startRecording() {
        super.startRecording();
        // start the recorder and the audio capturing thread
        if (mAudioRecorder != null) {
            // The recorder is started before the thread is created, and a thread is created only
            // when none is held, so a second call does not start a second reader.
            mAudioRecorder.start();
        }
        if (mAudioThread == null) {
            mAudioThread = new AudioThread();
            mAudioThread.start();
        }
    }

    @Override
    void stopRecording() {
        // Stops the recorder here; the thread also stops it on seeing mRequestStop and releases it
        // when its loop ends.
        super.stopRecording();
        // stop the recorder
        if (mAudioRecorder != null) {
            mAudioRecorder.stop();
        }
    }

    @Override
    public void setCaptureTexture(long textureId, int width, int height) {
        // empty.
    }

    @Override
    public void clearAllOnPostRender() {
        // This method is empty
    }

    @Override
    public void onPostRender() {
        // This method is empty
    }

    /**
     * Thread to read audio data from the recorder
     * and write them to the MediaCodec encoder
     */
    private class AudioThread extends Thread {
        public AudioThread() {
            super("GR-AudioThread");
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                // Music is loaded on this thread, so file decoding stays off the caller's thread
                // and the mix decision is made once per thread.
                prepareBgmMix();
                if (mAudioRecorder == null) {
                    return;
                }
                try {
                    // While paused, the thread waits on mSync until notified; an interrupt ends
                    // capture, and continue re-checks the flags after waking.
                    while (mIsCapturing) {
                        synchronized (mSync) {
                            if (mIsCapturing && !mRequestStop && mRequestPause) {
                                try {
                                    mSync.wait();
                                } catch (final InterruptedException e) {
                                    break;
                                }
                                continue;
                            }
                        }
                        if (mIsCapturing && !mRequestStop && !mRequestPause) {
                            try {
                                // Returns when a stop, pause or EOS ends the inner loop; the outer
                                // loop then waits for a resume or exits.
                                readEncodeAudioRecordData();
                                frameAvailableSoon();
                            } finally {
                                if (mRequestStop) {
                                    mAudioRecorder.stop();
                                }
                            }
                        }
                    } // while
                } finally {
                    // Runs on every exit from the loop, including exceptions, so the recorder is
                    // always released by this thread.
                    mAudioRecorder.release();
                }
            } catch (Exception e) {
                // Any exception from loading, reading or encoding is logged, and the thread ends.
                LogUtil.e(TAG, "AudioThread#run", e);
                e.printStackTrace();
            }
        }
    }

}
