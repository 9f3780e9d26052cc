package com.rallaria.pandora.srp.media.record;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One MediaCodec encoder of a recording. Its own thread drains the codec into the muxer whenever
 * frameAvailableSoon is called, and on stop sends end of stream, drains the rest and releases.
 * Presentation times leave out the time spent paused.
 */
public abstract class MediaEncoder implements Runnable {
    private static final String TAG = "PSR MediaEncoder";
    protected static final int TIMEOUT_USEC = 10000;

    public interface MediaEncoderListener {
        void onStartSuccess();

        void onOffScreenSurfaceFail();

        void onCreateWindowSurfaceFail();

        void onCreateVulkanDisplayFail();

        void onCreateVirtualDisplayFail();

        void onGetGameEGLSurfaceFail();

        void onGetDefaultDisplayFail();

        void onInitializeDisplayFail();

        void onCreateContextFail();

        void onAudioRecordFail();
    }

    protected final Object mSync = new Object();
    protected volatile boolean mIsCapturing;
    protected volatile boolean mRequestStop;
    protected volatile boolean mRequestPause;
    protected boolean mIsEOS;
    protected boolean mMuxerStarted;
    protected int mTrackIndex;
    protected MediaCodec mMediaCodec;
    protected final MediaEncoderListener mListener;
    private final MediaMuxerWrapper mMuxer;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private int mRequestDrain;
    private long mPrevOutputPTSUs;
    private long mPauseBeginUs;
    private long mPausedTotalUs;

    public MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        mMuxer = muxer;
        mListener = listener;
        muxer.addEncoder(this);
    }

    /** Starts the drain thread and returns once it runs. */
    public void start(String threadName) {
        synchronized (mSync) {
            new Thread(this, threadName).start();
            try {
                mSync.wait();
            } catch (InterruptedException e) {
                LogUtil.w(TAG, "start interrupted");
            }
        }
    }

    /** Asks the drain thread to move the codec's output into the muxer. */
    public boolean frameAvailableSoon() {
        synchronized (mSync) {
            if (!mIsCapturing || mRequestStop) {
                return false;
            }
            mRequestDrain++;
            mSync.notifyAll();
        }
        return true;
    }

    @Override
    public void run() {
        synchronized (mSync) {
            mRequestStop = false;
            mRequestDrain = 0;
            mSync.notifyAll();
        }
        while (true) {
            boolean localRequestStop;
            boolean localRequestDrain;
            synchronized (mSync) {
                localRequestStop = mRequestStop;
                localRequestDrain = mRequestDrain > 0;
                if (localRequestDrain) {
                    mRequestDrain--;
                }
            }
            if (localRequestStop) {
                try {
                    drain();
                    signalEndOfInputStream();
                    drain();
                } catch (Exception e) {
                    LogUtil.e(TAG, "final drain failed: " + e.getMessage());
                }
                release();
                break;
            }
            if (localRequestDrain) {
                try {
                    drain();
                } catch (Exception e) {
                    LogUtil.e(TAG, "drain failed: " + e.getMessage());
                }
            } else {
                synchronized (mSync) {
                    try {
                        if (!mRequestStop && mRequestDrain == 0) {
                            mSync.wait();
                        }
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }
        synchronized (mSync) {
            mRequestStop = true;
            mIsCapturing = false;
        }
    }

    abstract void prepare() throws IOException;

    protected void startRecording() {
        synchronized (mSync) {
            mIsCapturing = true;
            mRequestStop = false;
            mSync.notifyAll();
        }
    }

    void stopRecording() {
        synchronized (mSync) {
            if (mRequestStop) {
                return;
            }
            mRequestStop = true;
            mSync.notifyAll();
        }
    }

    public void pauseRecording() {
        synchronized (mSync) {
            if (!mIsCapturing || mRequestStop || mRequestPause) {
                return;
            }
            mPauseBeginUs = System.nanoTime() / 1000;
            mRequestPause = true;
            mSync.notifyAll();
        }
    }

    public void resumeRecording() {
        synchronized (mSync) {
            if (!mRequestPause) {
                return;
            }
            mPausedTotalUs += System.nanoTime() / 1000 - mPauseBeginUs;
            mRequestPause = false;
            mSync.notifyAll();
        }
    }

    protected void release() {
        mIsCapturing = false;
        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
                mMediaCodec.release();
            } catch (Exception e) {
                LogUtil.e(TAG, "codec release failed: " + e.getMessage());
            }
            mMediaCodec = null;
        }
        mMuxer.onEncoderReleased();
    }

    protected void signalEndOfInputStream() {
        encode(null, 0, getPTSUs());
    }

    /** Queues PCM (or other raw) input; a length of 0 marks the end of stream. */
    protected void encode(ByteBuffer buffer, int length, long presentationTimeUs) {
        if (!mIsCapturing || mMediaCodec == null) {
            return;
        }
        while (mIsCapturing) {
            int inputBufferIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(inputBufferIndex);
                inputBuffer.clear();
                if (buffer != null) {
                    inputBuffer.put(buffer);
                }
                if (length <= 0) {
                    mIsEOS = true;
                    mMediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    mMediaCodec.queueInputBuffer(inputBufferIndex, 0, length, presentationTimeUs, 0);
                }
                break;
            }
        }
    }

    /**
     * Moves encoded output into the muxer. The first output format adds this encoder's track and
     * waits until every track is in.
     */
    protected void drain() {
        if (mMediaCodec == null) {
            return;
        }
        int count = 0;
        while (mIsCapturing) {
            int encoderStatus = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!mIsEOS && ++count > 5) {
                    break;
                }
                if (mIsEOS && ++count > 50) {
                    break;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (mMuxerStarted) {
                    throw new IllegalStateException("format changed twice");
                }
                MediaFormat format = mMediaCodec.getOutputFormat();
                mTrackIndex = mMuxer.addTrack(format);
                mMuxerStarted = true;
                if (!mMuxer.start()) {
                    synchronized (mMuxer) {
                        while (!mMuxer.isStarted() && !mRequestStop) {
                            try {
                                mMuxer.wait(100);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }
                }
            } else if (encoderStatus >= 0) {
                ByteBuffer encodedData = mMediaCodec.getOutputBuffer(encoderStatus);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // carried in the track format
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size != 0 && encodedData != null && mMuxerStarted) {
                    count = 0;
                    mBufferInfo.presentationTimeUs = getPTSUs();
                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                    mPrevOutputPTSUs = mBufferInfo.presentationTimeUs;
                    OnFrameGenerated((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
                }
                mMediaCodec.releaseOutputBuffer(encoderStatus, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    mIsCapturing = false;
                    break;
                }
            }
        }
    }

    /** Called for each frame written, telling whether it is a key frame. */
    protected void OnFrameGenerated(boolean keyFrame) {
    }

    /** Microseconds now, less the time paused, never below the last written frame. */
    protected long getPTSUs() {
        long result = System.nanoTime() / 1000 - mPausedTotalUs;
        if (result < mPrevOutputPTSUs) {
            result = mPrevOutputPTSUs;
        }
        return result;
    }

    public abstract void setCaptureTexture(long textureId, int width, int height);

    public abstract void clearAllOnPostRender();

    public abstract void onPostRender();
}
