package com.rallaria.pandora.srp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Turns a still image into a short H.264 clip of the reference video's size, used as the header or
 * tail of a merge.
 */
public class ImageToVideoConverter {
    private static final String TAG = "PSR ImageToVideoConverter";
    private static final int FRAME_RATE = 30;
    private static final int DURATION_S = 2;
    private static final long TIMEOUT_US = 10000;

    /**
     * Converts on a worker thread; the listener gets the clip's path, or null on failure.
     */
    public void transCoder(final String imgPath, final String refVideo,
                           final VideoUtil.OnTransCodeListener listener, final boolean isHeader) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onTransResult(convert(imgPath, refVideo, isHeader));
            }
        }, "GR-ImageToVideo").start();
    }

    private String convert(String imgPath, String refVideo, boolean isHeader) {
        Bitmap image = BitmapFactory.decodeFile(imgPath);
        if (image == null) {
            LogUtil.e(TAG, "cannot decode " + imgPath);
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        try {
            Point size = VideoUtil.getRetrieverVideoWidthHeight(refVideo);
            if (size != null) {
                width = size.x;
                height = size.y;
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "reference size unknown: " + e.getMessage());
        }
        width &= ~1;
        height &= ~1;
        byte[] frame = toNV12(Bitmap.createScaledBitmap(image, width, height, true));
        String outPath = PathUtil.getVideoPathDir(5, true) + (isHeader ? "header_" : "tail_")
                + new File(imgPath).getName() + PathUtil.SUFFIX_MP4;

        MediaCodec codec = null;
        MediaMuxer muxer = null;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            int frames = FRAME_RATE * DURATION_S;
            int queued = 0;
            int track = -1;
            boolean outputDone = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!outputDone) {
                if (queued <= frames) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        long pts = queued * 1000000L / FRAME_RATE;
                        if (queued == frames) {
                            codec.queueInputBuffer(inIndex, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            ByteBuffer in = codec.getInputBuffer(inIndex);
                            in.clear();
                            int size = Math.min(frame.length, in.remaining());
                            in.put(frame, 0, size);
                            codec.queueInputBuffer(inIndex, 0, size, pts, 0);
                        }
                        queued++;
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (outIndex >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(outIndex), info);
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            return track >= 0 ? outPath : null;
        } catch (Exception e) {
            LogUtil.e(TAG, "image to video failed: " + e.getMessage());
            return null;
        } finally {
            if (codec != null) {
                codec.release();
            }
            if (muxer != null) {
                try {
                    muxer.stop();
                    muxer.release();
                } catch (Exception e) {
                    LogUtil.w(TAG, "muxer stop: " + e.getMessage());
                }
            }
        }
    }

    /** ARGB pixels to NV12 (Y plane, then interleaved U and V at quarter resolution). */
    private static byte[] toNV12(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        int uvIndex = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                yuv[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (j % 2 == 0 && i % 2 == 0) {
                    yuv[uvIndex++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uvIndex++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
