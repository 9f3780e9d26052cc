/*
 * Cuts time ranges out of a source video into new MP4 files by copying compressed samples from
 * MediaExtractor to MediaMuxer, without re-encoding. cutVideo opens the first entry's source and
 * starts a ClipThread, which handles each cut entry in turn: it adds every video and audio track
 * to a fresh muxer, then copies each valid range. Output timestamps are shifted so the gaps
 * between ranges are removed. The listener and start time are static, so a second cutVideo call
 * replaces the listener of any cut still running. Results arrive on the clip thread as
 * onCutSuccess with one row of times per entry, or as onCutFail.
 */
package com.rallaria.pandora.srp.media.record;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.rallaria.pandora.srp.sdk.Timestamp;
import com.rallaria.pandora.srp.sdk.VideoCutAudioInfo;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.nio.ByteBuffer;

public class MediaEditManager {

    private static String TAG = MediaEditManager.class.getSimpleName();
    private MediaExtractor mExtractor;
    /**
     * Static and shared by all instances; the clip thread reads it when it finishes, so it reports
     * to whichever listener was set last.
     */
    private static OnCutListener mListener;
    /**
     * Set by cutVideo and read by the clip thread to log elapsed time since the call.
     */
    private static long startTimeMillis;
    /**
     * Returns at once; setup failures, including an empty or null array, call onCutFail on the
     * caller's thread, and all later outcomes arrive on the clip thread.
     */
    public void cutVideo(VideoCutAudioInfo[] cutVideoInfoList, final OnCutListener listener){
        try {
            startTimeMillis = System.currentTimeMillis();
            mListener = listener;
            mExtractor = new MediaExtractor();
            // Only the first entry's source path is opened, and every entry is cut from that one
            // extractor.
            mExtractor.setDataSource(cutVideoInfoList[0].srcVideoPath);
            ClipThread mClipThread = new ClipThread(mExtractor, cutVideoInfoList);
            mClipThread.start();
        }catch (Exception e){
            LogUtil.e(TAG, e.getMessage());
            if(listener!=null){
                listener.onCutFail();
            }
        }


    }

    private static class ClipThread extends Thread{
        private MediaExtractor mediaExtractor;
        private MediaMuxer mediaMuxer;
        private VideoCutAudioInfo[] mCutInfoList;

        public ClipThread(MediaExtractor mediaExtractor, VideoCutAudioInfo[] mCutInfoList){
            this.mediaExtractor = mediaExtractor;
            this.mCutInfoList = mCutInfoList;
        }
        @Override
        public void run() {
            long runStartMillis = System.currentTimeMillis();
            // There is one row per cut info and ten slots per row; a row is enlarged when its cut
            // info has more timestamps.
            long[][] resEndTimes = new long[mCutInfoList.length][10];
            try {
                // each cut info produces one output file from the same source extractor
                for (int j = 0; j < mCutInfoList.length; j++) {
                    VideoCutAudioInfo mVideoCutAudioInfo = mCutInfoList[j];
                    if (resEndTimes[j].length < mVideoCutAudioInfo.timestamps.length) {
                        resEndTimes[j] = new long[mVideoCutAudioInfo.timestamps.length];
                    }
                    // A new muxer is created for each entry and written to that entry's
                    // destination path.
                    mediaMuxer = new MediaMuxer(mVideoCutAudioInfo.destVideoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    int maxInputSize = 0;
                    long duration = 0;
                    // Maps extractor track indices to muxer track indices; tracks that are neither
                    // video nor audio are not selected, so their samples are never read.
                    int[] muxerTrackIndex = new int[mediaExtractor.getTrackCount()];
                    for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                        MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                        if (mime.startsWith("video/")) {
                            int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                            int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                            // The maximum input size and duration come from the video track; with
                            // several video tracks, the last one's values are used.
                            maxInputSize = mediaFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                            duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
                            LogUtil.i(TAG,"width and height is " + width + " " + height + ";maxInputSize is " + maxInputSize
                            +";duration is " + duration);
                            int trackIndex = mediaMuxer.addTrack(mediaFormat);
                            muxerTrackIndex[i] = trackIndex;
                            mediaExtractor.selectTrack(i);

                        } else if (mime.startsWith("audio/")) {
                            int trackIndex = mediaMuxer.addTrack(mediaFormat);
                            muxerTrackIndex[i] = trackIndex;
                            mediaExtractor.selectTrack(i);
                        }
                        LogUtil.i(TAG, "file mime is " + mime);
                    }
                    // A zero duration means no video track was seen. The thread then releases
                    // the muxer, reports failure and returns.
                    if (duration == 0) {
                        LogUtil.e(TAG, "unknown error occur while video track not found");
                        mediaMuxer.release();
                        if(mListener!=null){
                            mListener.onCutFail();
                        }
                        return;
                    }

                    // Every addTrack call must come before start, because MediaMuxer takes no
                    // tracks after it starts.
                    mediaMuxer.start();
                    LogUtil.e("ja", "耗时： " + (System.currentTimeMillis() - MediaEditManager.startTimeMillis));
                    // lastAudioDuration accumulates the skipped source time removed from output
                    // times, and lastSampleTime holds the last sample time written.
                    long lastAudioDuration = 0;
                    long lastSampleTime = 0;
                    for (int i = 0; i < mVideoCutAudioInfo.timestamps.length; i++) {
                        Timestamp mTimestamp = mVideoCutAudioInfo.timestamps[i];
                        // Range times are in milliseconds and are converted to microseconds to
                        // match the duration; 2500 ms becomes 2,500,000 µs.
                        long startTime = mTimestamp.startTime * 1000;
                        long endTime = mTimestamp.endTime * 1000;
                        // Ranges with a negative start, a start at or past the duration, or an end
                        // at or past the duration or not above zero are skipped, and their result
                        // slot stays 0.
                        if (startTime < duration && startTime >=0 && endTime>0&& endTime<duration) {
                            // Seeking to the sync sample at or before the start makes the copy
                            // begin on a decodable frame; audioDuration then holds that sample's
                            // time, not a duration.
                            mediaExtractor.seekTo(startTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                            long sampleTime = mediaExtractor.getSampleTime();
                            mediaExtractor.seekTo(sampleTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                            long audioDuration = mediaExtractor.getSampleTime();
                            // The first segment keeps its original times. Later segments are
                            // shifted back so they continue from the last written output time. For example,
                            // if the previous segment ended at 5,000,000 µs and this one starts at
                            // 12,000,000 µs, the shift is 7,000,000 µs, so output continues at
                            // 5,000,000 µs.
                            if(lastSampleTime != 0){
                                lastAudioDuration += audioDuration -lastSampleTime;
                            }
                            // One buffer sized from the video track's maximum input size is reused
                            // for samples from all selected tracks.
                            ByteBuffer buffer = ByteBuffer.allocate(maxInputSize);
                            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                            while (true) {
                                // A negative size means the stream has ended, and the range stops
                                // there even if its end time was not reached.
                                int size = mediaExtractor.readSampleData(buffer, 0);
                                if (size >= 0) {
                                    lastSampleTime = mediaExtractor.getSampleTime();
                                    bufferInfo.offset = 0;
                                    bufferInfo.size = size;
                                    bufferInfo.presentationTimeUs = lastSampleTime - lastAudioDuration;//减去片段之间跳过的时间
                                    bufferInfo.flags = mediaExtractor.getSampleFlags();
                                    // Looks up the muxer track for the extractor track the current
                                    // sample came from.
                                    int trackIndex = muxerTrackIndex[mediaExtractor.getSampleTrackIndex()];
                                    mediaMuxer.writeSampleData(trackIndex, buffer, bufferInfo);
                                    // The first sample past endTime is still written before
                                    // stopping; the recorded value is this range's starting sync
                                    // time in milliseconds.
                                    if (lastSampleTime > endTime) {
                                        resEndTimes[j][i] = audioDuration / 1000;
                                        break;
                                    }
                                    mediaExtractor.advance();
                                    buffer.clear();
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                    // Stopping finalises this entry's MP4 before the next entry starts a new
                    // muxer.
                    mediaMuxer.stop();
                    mediaMuxer.release();
                }

            }catch (Exception e){
                LogUtil.e(TAG, e.getMessage());
                if(mListener!=null){
                    // With a listener set, failure is reported and the thread returns; without
                    // one, execution falls through to the success path, which then also does
                    // nothing.
                    mListener.onCutFail();
                    return;
                }
            }
            LogUtil.e(TAG, "elapse time : " + (System.currentTimeMillis() - runStartMillis));
            if(mListener!=null){
                // Delivered on the clip thread; row j holds the values for entry j, with 0 for
                // each skipped range or any range that ran out of samples.
                mListener.onCutSuccess(resEndTimes);
            }
        }
    }

	/**
         * callback method while finished cutting video
         */
    public interface OnCutListener {
        /**
         * called when cutting complete successfully
         * @param cutTimes
         */
        void onCutSuccess(long[][] cutTimes);

        /**
         * called when error occur while cutting.
         */
        void onCutFail();
    }

}
