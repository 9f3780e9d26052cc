package com.rallaria.pandora.srp.media.record;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One MP4 file fed by the video and audio encoders of a recording. The file is started once every
 * encoder has added its track, and closed once every encoder has released.
 */
public class MediaMuxerWrapper {
    private static final String TAG = "PSR MediaMuxerWrapper";

    public interface MediaMuxerListener {
        /**
         * @param written whether the file was started, so it holds samples
         */
        void onMuxerStopped(String path, boolean written);
    }

    private final String mOutputPath;
    private final MediaMuxer mMediaMuxer;
    private final MediaMuxerListener mListener;
    private final List<MediaEncoder> mEncoders = new ArrayList<>();
    private int mStartedCount;
    private int mReleasedCount;
    private boolean mIsStarted;

    public MediaMuxerWrapper(String outputPath, MediaMuxerListener listener) throws IOException {
        mOutputPath = outputPath;
        mListener = listener;
        mMediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    void addEncoder(MediaEncoder encoder) {
        mEncoders.add(encoder);
    }

    public void prepare() throws IOException {
        for (MediaEncoder encoder : mEncoders) {
            encoder.prepare();
        }
    }

    public void startRecording() {
        for (MediaEncoder encoder : mEncoders) {
            encoder.startRecording();
        }
    }

    public void stopRecording() {
        for (MediaEncoder encoder : mEncoders) {
            encoder.stopRecording();
        }
    }

    public void pauseRecording() {
        for (MediaEncoder encoder : mEncoders) {
            encoder.pauseRecording();
        }
    }

    public void resumeRecording() {
        for (MediaEncoder encoder : mEncoders) {
            encoder.resumeRecording();
        }
    }

    synchronized boolean isStarted() {
        return mIsStarted;
    }

    synchronized int addTrack(MediaFormat format) {
        if (mIsStarted) {
            throw new IllegalStateException("muxer already started");
        }
        int track = mMediaMuxer.addTrack(format);
        LogUtil.i(TAG, "addTrack " + track + ": " + format);
        return track;
    }

    /**
     * Called by an encoder once its track is added; the file starts with the last one.
     *
     * @return whether the file has started
     */
    synchronized boolean start() {
        mStartedCount++;
        if (mStartedCount == mEncoders.size()) {
            mMediaMuxer.start();
            mIsStarted = true;
            notifyAll();
        }
        return mIsStarted;
    }

    synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        if (mIsStarted) {
            mMediaMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
        }
    }

    /**
     * Called by an encoder when it has released; with the last one the file is closed.
     */
    synchronized void onEncoderReleased() {
        mReleasedCount++;
        if (mReleasedCount < mEncoders.size()) {
            return;
        }
        boolean written = mIsStarted;
        try {
            if (mIsStarted) {
                mMediaMuxer.stop();
            }
            mMediaMuxer.release();
        } catch (Exception e) {
            LogUtil.e(TAG, "muxer stop failed: " + e.getMessage());
            written = false;
        }
        mIsStarted = false;
        notifyAll();
        if (mListener != null) {
            mListener.onMuxerStopped(mOutputPath, written);
        }
    }
}
