/*
 * Chooses the capture video size for a quality level (1 low, 2 mid, 3 high). The type-only
 * constructor reads the real screen size, or a user override, and bounds it by the AVC encoder's
 * limits or by the screen. compareQuality then steps down from the requested level until
 * createQuality's size fits those bounds and, when the fit-screen setting is on, the screen too.
 * The result is rounded down to multiples of 4. The three-int constructor only stores a given size
 * and type.
 */
package com.rallaria.pandora.srp.media.info;

import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.util.DisplayUtil;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class VideoQuality {

    public static final int QUALITY_LOW_VALUE = 1;
    public static final int QUALITY_MID_VALUE = 2;
    public static final int QUALITY_HIGH_VALUE = 3;

    private String TAG = "PSR VideoQuality";

    public int mVideoWidth;
    public int mVideoHeight;
    public int mType;
    /**
     * Encoder size bounds; Integer.MAX_VALUE means no limit until getCodecVideoCapability lowers
     * them.
     */
    private int mMinMaxSupportWidth = Integer.MAX_VALUE;
    private int mMinMaxSupportHeight = Integer.MAX_VALUE;
    private int mScreenWidth;
    private int mScreenHeight;

    private static final String KEY_MAX_BIT_RATE = "max-bitrate";

    /**
     * Stores the size and type as given, without reading the screen, settings or encoder.
     */
    public VideoQuality(int videoWidth, int videoHeight, int type) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        mType = type;
    }

    private Point compareQuality(int type) {
        Point point = createQuality(type);
        boolean isFitScreen = UserSettings.getBoolean(UserSettings.KEY_CHECK_SCREEN_SIZE, true);

        // A size passes when both sides are within the encoder bounds and, if
        // KEY_CHECK_SCREEN_SIZE is on (the default), within the screen too; && binds tighter than
        // ||, so turning the setting off skips only the screen test.
        if (point.x <= mMinMaxSupportWidth && point.y <= mMinMaxSupportHeight && (!isFitScreen || point.x <= mScreenWidth && point.y <= mScreenHeight)) {
            //已是最高清晰度
            return point;
        }
        // Drops one level and retries. E.g. with portrait metrics 1080x2400 and default settings,
        // level 3 gives 2400x1080, level 2 1600x720 and level 1 1200x540, and each fails because
        // its width exceeds 1080; level 0 gives 800x360, which fits.
        --type;
        // Level 0 still gets a try through createQuality's default case, which logs an error. Only
        // when that fails too does type reach -1, and then the level-0 size is returned without a
        // further check.
        if (type < 0) {
            //异常情况，默认返回最终结果
            LogUtil.e(TAG, "It's supposed to be landscape, but it looks like it's portrait,  maybe there's something wrong with the video！！！");
            return point;
        }
        return compareQuality(type);
    }

    /**
     * Setting KEY_ORIENTATION_SUPPORT picks which side w sets: value 1 keeps w as width and scales
     * height to the screen's aspect; otherwise w becomes height. E.g. 720 on a 1080x2400 screen
     * gives 1600x720.
     */
    private Point createQuality(int type) {
        int w;
        switch (type) {
            case QUALITY_LOW_VALUE:
                w = UserSettings.getInt(UserSettings.KEY_CST_QUALITY + 1, 540);
                break;
            case QUALITY_MID_VALUE:
                w = UserSettings.getInt(UserSettings.KEY_CST_QUALITY + 2, 720);
                break;
            case QUALITY_HIGH_VALUE:
                w = UserSettings.getInt(UserSettings.KEY_CST_QUALITY + 3, 1080);
                break;
            default:
                w = UserSettings.getInt(UserSettings.KEY_CST_QUALITY, 360);
                LogUtil.e(TAG, "Unexpected VideoQuality mType!");
                break;
        }

        int h;
        // Using min and max makes the ratio the same whether the screen metrics come in portrait
        // or landscape.
        int min = Math.min(mScreenWidth, mScreenHeight);
        int max = Math.max(mScreenWidth, mScreenHeight);

        if (UserSettings.getInt(UserSettings.KEY_ORIENTATION_SUPPORT, 2) == 1) {
            // Integer division truncates, e.g. 540 on a 1080x2340 screen gives 540x1170.
            h = max * w / min;
        } else {
            h = w;
            w = max * h / min;
        }
        Point point = new Point(w, h);
        LogUtil.i(TAG, "createQuality mType:" + type + ",width:" + point.x + ",height:" + point.y);
        return point;
    }

    /**
     * Sets the encoder bounds either from the encoder's reported capabilities or from the screen
     * size, depending on the branch taken; it logs and keeps going on any exception.
     */
    private void getCodecVideoCapability(int screenWidth, int screenHeight) {
        boolean useScreenMaxSize = UserSettings.getBoolean(UserSettings.KEY_USE_SCREEN_MAX_SIZE, false);
        LogUtil.i(TAG, "USE_SCREEN_MAX_SIZE:" + useScreenMaxSize);
        // Encoder limits are read only above Lollipop and when setting KEY_USE_SCREEN_MAX_SIZE is
        // off; otherwise the screen size is the limit.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && !useScreenMaxSize) {
            MediaCodec encoder = null;
            try {
                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                boolean autoProfileLevel = UserSettings.getBoolean(UserSettings.KEY_AUTO_PROFILE_LEVEL, true);
                if (!autoProfileLevel) {
                    MediaCodecInfo.CodecCapabilities capabilities = encoder.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    if (capabilities != null) {
                        MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();

                        int supportedWidths = videoCapabilities.getSupportedWidths().getUpper();
                        int supportedHeights = videoCapabilities.getSupportedHeights().getUpper();

                        if (supportedHeights < screenHeight) {
                            LogUtil.e(TAG, "supportedHeights : " + supportedHeights + " and current device height : " + screenHeight);
                        }
                        if (supportedWidths < screenWidth) {
                            LogUtil.e(TAG, "supportedWidths : " + supportedWidths + " and current device height : " + screenWidth);
                        }
                        // These checks only lower the bounds, keeping the smaller of the earlier
                        // value and this encoder's limit.
                        if (mMinMaxSupportWidth > supportedWidths) {
                            mMinMaxSupportWidth = supportedWidths;
                        }
                        if (mMinMaxSupportHeight > supportedHeights) {
                            mMinMaxSupportHeight = supportedHeights;
                        }
                    }
                } else {
                    // Capabilities for AVC High profile at Level 5.1 rather than the device
                    // encoder's own; a null result leaves the bounds at the screen size.
                    MediaCodecInfo.CodecCapabilities cap = MediaCodecInfo.CodecCapabilities.createFromProfileLevel(
                            MediaFormat.MIMETYPE_VIDEO_AVC,
                            MediaCodecInfo.CodecProfileLevel.AVCProfileHigh,
                            MediaCodecInfo.CodecProfileLevel.AVCLevel51);

                    mMinMaxSupportWidth = screenWidth;
                    mMinMaxSupportHeight = screenHeight;
                    if (cap != null) {
                        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, screenWidth, screenHeight);

                        // mType holds quality level 1–3, which getBitRate reads as the
                        // same-numbered definition level.
                        int bitRate = MediaInfo.getBitRate(mType);
                        int frameRate = UserSettings.getInt(UserSettings.KEY_CODEC_FRAME_RATE, 30);
                        format.setInteger(KEY_MAX_BIT_RATE, bitRate);
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);

                        if (!cap.isFormatSupported(format)) {
                            // Takes the tallest height allowed at the screen width and scales the
                            // width to keep the screen's ratio; e.g. a reported 1920 on a
                            // 1080x2400 screen gives bounds of 864x1920.
                            int height = cap.getVideoCapabilities().getSupportedHeightsFor(mMinMaxSupportWidth).getUpper();
                            int width = mMinMaxSupportWidth * height / mMinMaxSupportHeight;

                            mMinMaxSupportHeight = height;
                            mMinMaxSupportWidth = width;

                            format.setInteger(MediaFormat.KEY_WIDTH, mMinMaxSupportWidth);
                            format.setInteger(MediaFormat.KEY_HEIGHT, mMinMaxSupportHeight);
                        }
                    }
                }
            } catch (Exception e) {
                // If encoder creation throws before the screen size is assigned, the bounds stay
                // at Integer.MAX_VALUE, so only the screen test limits the size.
                LogUtil.e(TAG, "getCodecVideoCapability err: " + e);
            } finally {
                // In finally so the probe encoder is freed even when a capability call throws.
                if (encoder != null) {
                    encoder.release();
                }
            }
        } else {
            mMinMaxSupportWidth = screenWidth;
            mMinMaxSupportHeight = screenHeight;
        }
        LogUtil.i(TAG, "mMinMaxSupportWidth = " + mMinMaxSupportWidth + ", mMinMaxSupportHeight = " + mMinMaxSupportHeight);
    }

    private boolean isOdd(int number) {
        return (number & 1) != 0;
    }


    /**
     * Builds a full VideoQuality, with the screen read, encoder probe and settings, only to format
     * its size as width*height.
     */
    public static String getQualityByType(int type) {
        VideoQuality qb = new VideoQuality(type);
        return qb.mVideoWidth + "*" + qb.mVideoHeight;
    }

    @Override
    public String toString() {
        return "VideoQuality{" +
                "mVideoWidth=" + mVideoWidth +
                ", mVideoHeight=" + mVideoHeight +
                ", mType=" + mType +
                '}';
    }

    public VideoQuality(int type) {
        Point point = DisplayUtil.getScreenRealMetrics(SRCommon.getContext());

        int resetWidth = UserSettings.getInt(UserSettings.KEY_RESET_SCREEN_WIDTH, 0);
        int resetHeight = UserSettings.getInt(UserSettings.KEY_RESET_SCREEN_HEIGHT, 0);

        // The override applies only when both sides are positive; one set alone is ignored.
        if (resetWidth > 0 && resetHeight > 0) {
            point.x = resetWidth;
            point.y = resetHeight;

            LogUtil.i(TAG, "use reset screen resolution:(" + resetWidth + "," + resetHeight + ")");
        }

        // mType is read by the bitrate check inside getCodecVideoCapability.
        mType = type;
        getCodecVideoCapability(point.x, point.y);
        mScreenWidth = point.x;
        mScreenHeight = point.y;

        LogUtil.i(TAG, "mType:" + mType + ",ScreenWidth:" + mScreenWidth + ",ScreenHeight:" + mScreenHeight);

        // mScreenWidth and mScreenHeight must be set first, since createQuality and the fit-screen
        // test read them.
        point = compareQuality(mType);

        // round both sides down to a multiple of 4
        mVideoWidth = (point.x >> 2) << 2;
        mVideoHeight = (point.y >> 2) << 2;
    }
}
