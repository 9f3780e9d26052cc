/*
 * Shared base for video encoders that take their input from a Surface: it picks an encoder codec,
 * builds the MediaFormat, configures MediaCodec and hands back the input Surface that frames are
 * drawn into. A subclass calls prepareSurfaceEncoder first. That call uses selectVideoCodec, which
 * walks MediaCodecList and relies on selectColorFormat and isRecognizedVideoFormat to accept only
 * codecs that offer COLOR_FormatSurface. After that, OnFrameGenerated counts non-key frames and
 * asks the running codec for a sync frame when too many pass. The limit for that count,
 * mReqIFrameElapse, is derived from the frame rate in prepareSurfaceEncoder.
 * signalEndOfInputStream ends surface input and marks mIsEOS.
 */
package com.rallaria.pandora.srp.media.record;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public abstract class MediaVideoEncoderBase extends MediaEncoder {
    private static final boolean DEBUG = false;
    private static final String TAG = "PSR MediaVideoEncoderBase";

    protected final int mWidth;
    protected final int mHeight;

    /**
     * Color formats a codec must offer to be chosen; only the surface format is listed, matching
     * the surface-input path. The array is static and not final, and isRecognizedVideoFormat
     * treats null as empty.
     */
    protected static int [] recognizedFormats = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
    };

    /**
     * Returns the first color format in the codec's capability list that appears in
     * recognizedFormats, or 0 when none does; callers treat 0 as failure by testing format > 0.
     */
    protected static final int selectColorFormat(final MediaCodecInfo codecInfo, final String mimeType) {
        int result = 0;
        final MediaCodecInfo.CodecCapabilities caps;
        try {
            // Priority is raised only around the capability query and is set to NORM_PRIORITY in
            // finally, even if the query throws.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            caps = codecInfo.getCapabilitiesForType(mimeType);
        } finally {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        }
        for (int i = 0; i < caps.colorFormats.length; i++) {
            final int format = caps.colorFormats[i];
            if (isRecognizedVideoFormat(format)) {
                result = format;
                break;
            }
        }
        if (result == 0) {
            LogUtil.e(TAG, "couldn't find a good color format for " + codecInfo.getName() + " / " + mimeType);
        }
        return result;
    }

    protected static final boolean isRecognizedVideoFormat(final int colorFormat) {
        final int n = recognizedFormats != null ? recognizedFormats.length : 0;
        for (int i = 0; i < n; i++) {
            if (recognizedFormats[i] == colorFormat) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first encoder, in MediaCodecList order, that lists mimeType (compared
     * case-insensitively) and offers a recognized color format; decoders are skipped, and null
     * means no codec fits.
     */
    protected static final MediaCodecInfo selectVideoCodec(final String mimeType) {
        // get the list of available codecs
        final int n = MediaCodecList.getCodecCount();
        for (int i = 0; i < n; i++) {
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder())
                continue;
            final String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    final int format = selectColorFormat(codecInfo, mimeType);
                    if (format > 0) {
                        return codecInfo;
                    }
                }
            }
        }
        return null;
    }

    protected final int mBitRate;
    /**
     * mReqIFrameElapse is how many non-key frames may pass before a sync frame is requested;
     * mReqIFrameCount counts them since the last key frame or request.
     */
    protected int mReqIFrameElapse;
    protected int mReqIFrameCount;

    /** 设置固定码率时的每帧图像像素倍率 */
    private static final float BPP = 0.25f;
    /**
     * Passed straight to MediaFormat as a key string; prepareSurfaceEncoder gives it the same
     * value as the target bitrate, so target and cap are equal.
     */
    private static final String KEY_MAX_BIT_RATE = "max-bitrate";

    public MediaVideoEncoderBase(final MediaMuxerWrapper muxer, final MediaEncoderListener listener,
                                 final int width, final int height, int bitRate) {
        super(muxer, listener);

        mWidth = width;
        mHeight = height;
        mBitRate = bitRate;

        // Stays 45 only until prepareSurfaceEncoder replaces it with a value based on the frame
        // rate.
        mReqIFrameElapse = 30 + 15;
        mReqIFrameCount = 0;
    }

    /**
     * The post-increment compares the old count, so with a limit of 45 the 46th consecutive
     * non-key frame resets the count to 0 and sends PARAMETER_KEY_REQUEST_SYNC_FRAME, while a real
     * key frame resets it with no request. mMediaCodec must already exist, since setParameters is
     * called on it.
     */
    @Override
    protected void OnFrameGenerated(boolean true_keyFrame) {
        super.OnFrameGenerated(true_keyFrame);
        if (true_keyFrame) {
            mReqIFrameCount = 0;
        } else if (mReqIFrameCount++ >= mReqIFrameElapse) {
            mReqIFrameCount = 0;
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0); // 即座にI フレームにする
            mMediaCodec.setParameters(params);
        }
    }

    /**
     * Bits per second as BPP times pixels per second, truncated to int: at 1280x720 and 30 fps,
     * 0.25*30*1280*720 = 6,912,000, logged as 6.59 because the log divides by 1024*1024.
     */
    protected int calcBitRate(int frameRate) {
        final int bitrate = (int) (BPP * frameRate * mWidth * mHeight);
        LogUtil.i(TAG, String.format("bitrate=%5.2f[Mbps]", bitrate / 1024f / 1024f));
        return bitrate;
    }

    /**
     * Resets track and EOS state, then configures mMediaCodec without starting it and returns its
     * input Surface. Throws IllegalArgumentException when no encoder fits MIME_TYPE;
     * createEncoderByType can throw IOException.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected Surface prepareSurfaceEncoder(final String MIME_TYPE, int defaultFrameRate)
            throws IOException, IllegalArgumentException {
        mTrackIndex = -1;
        mMuxerStarted = mIsEOS = false;

        final MediaCodecInfo videoCodecInfo = selectVideoCodec(MIME_TYPE);
        if (videoCodecInfo == null) {
            throw new IllegalArgumentException("Unable to find an appropriate codec for " + MIME_TYPE);
        }

        // The frame rate comes from setting KEY_CODEC_FRAME_RATE, or defaultFrameRate if it is not
        // set. At 30 fps, forced sync frames are requested every 45 frames.
        int frameRate = UserSettings.getInt(UserSettings.KEY_CODEC_FRAME_RATE, defaultFrameRate);  // 支持设置帧率
        // The limit is 1.5 times the frame rate, truncated: 25 fps gives 37.5, stored as 37.
        float maxFrameRate = frameRate * 1.5f;
        mReqIFrameElapse = (int)maxFrameRate;
        final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(KEY_MAX_BIT_RATE, mBitRate);
        // 设置帧率，并限制送入编码器的最大帧率
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            format.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, frameRate);
        }

        // KEY_I_FRAME_INTERVAL is in seconds, so the codec aims for one key frame per second;
        // OnFrameGenerated can request more as well.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        // Set the bitrate mode
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        // The capability checks below are read from this created codec, not from videoCodecInfo,
        // so they describe the instance being configured.
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);

        // Needs setting KEY_CODEC_PROFILE_HIGH_SUPPORT (default true). VBR and the highest
        // supported quality are set only if the codec reports VBR support.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && UserSettings.getBoolean(UserSettings.KEY_CODEC_PROFILE_HIGH_SUPPORT, true)) {
            MediaCodecInfo.CodecCapabilities codecCapabilities = mMediaCodec.getCodecInfo().getCapabilitiesForType(MIME_TYPE);
            MediaCodecInfo.EncoderCapabilities encoderCapabilities = codecCapabilities.getEncoderCapabilities();
            if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
                format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);

                // 编码质量取支持范围的上限
                int quality = encoderCapabilities.getQualityRange().getUpper();
                format.setInteger(MediaFormat.KEY_QUALITY, quality);
            }
            boolean autoProfileLevel = UserSettings.getBoolean(UserSettings.KEY_AUTO_PROFILE_LEVEL, true);
            MediaCodecInfo.CodecProfileLevel[] profileLevels = codecCapabilities.profileLevels;
            for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
                // Only the first High-profile entry is used. With setting KEY_AUTO_PROFILE_LEVEL
                // on, its level is capped at AVCLevel42. The profile itself is written only when
                // setting KEY_SET_KEYPROFILE allows it.
                if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) {
                    if (autoProfileLevel) {
                        int level = profileLevel.level;
                        // AVC level constants grow with the level, so Math.min keeps the lower
                        // one: a codec reporting AVCLevel51 is configured at AVCLevel42, and one
                        // reporting AVCLevel31 keeps AVCLevel31.
                        format.setInteger(MediaFormat.KEY_LEVEL, Math.min(level, MediaCodecInfo.CodecProfileLevel.AVCLevel42));
                    } else {
                        format.setInteger(MediaFormat.KEY_LEVEL, profileLevel.level);
                    }
                    // When the user has not set this, its default comes from DefaultSettings.
                    boolean supportMediaKeyProfile = UserSettings.getBoolean(UserSettings.KEY_SET_KEYPROFILE, DefaultSettings.getInstance().getSupportMediaKeyProfile());
                    if (supportMediaKeyProfile) {
                        format.setInteger(MediaFormat.KEY_PROFILE, profileLevel.profile);
                    }
                    break;
                }
            }
        } // end of if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        LogUtil.i(TAG, "format: " + format);
        // No output surface or crypto is passed; the input surface can only be created after this
        // configure call.
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // get Surface for encoder input
        // this method only can call between #configure and #start
        return mMediaCodec.createInputSurface();    // API >= 18
    }

    @Override
    protected void signalEndOfInputStream() {
        // signalEndOfInputStream is only available for video encoding with surface
        // and equivalent sending a empty buffer with BUFFER_FLAG_END_OF_STREAM flag.
        mMediaCodec.signalEndOfInputStream();    // API >= 18
        // Set only after the call returns; if signalEndOfInputStream throws, mIsEOS keeps its old
        // value.
        mIsEOS = true;
    }
}
