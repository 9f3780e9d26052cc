package com.rallaria.pandora.srp.media.record;

import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

/**
 * Video encoder fed with the game's render texture: each onPostRender queues the current capture
 * texture, which GetRenderTextureData draws into the encoder surface (or Vulkan renders into it).
 */
public class MediaRenderTextureEncoder extends MediaVideoEncoderBase {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 30;

    private GetRenderTextureData mGetRenderTextureData;

    public MediaRenderTextureEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener,
                                     int width, int height, int bitrate) {
        super(muxer, listener, width, height, bitrate);
    }

    @Override
    void prepare() throws IOException {
        Surface surface = prepareSurfaceEncoder(MIME_TYPE, FRAME_RATE);
        mMediaCodec.start();
        mGetRenderTextureData = new GetRenderTextureData(mWidth, mHeight, surface, mListener);
        mGetRenderTextureData.startGetDataThread();
        mGetRenderTextureData.createEncoderBlitWinSurface();
    }

    @Override
    void stopRecording() {
        if (mGetRenderTextureData != null) {
            mGetRenderTextureData.release();
            mGetRenderTextureData.shutdown();
        }
        super.stopRecording();
    }

    @Override
    public void pauseRecording() {
        super.pauseRecording();
        if (mGetRenderTextureData != null) {
            mGetRenderTextureData.pause();
        }
    }

    @Override
    public void resumeRecording() {
        super.resumeRecording();
        if (mGetRenderTextureData != null) {
            mGetRenderTextureData.resume();
        }
    }

    @Override
    public void onPostRender() {
        if (mGetRenderTextureData != null && mIsCapturing && !mRequestPause && !mRequestStop) {
            mGetRenderTextureData.onPostRender();
            frameAvailableSoon();
        }
    }

    @Override
    public void clearAllOnPostRender() {
        if (mGetRenderTextureData != null) {
            mGetRenderTextureData.clearAllOnPostRender();
        }
    }

    @Override
    public void setCaptureTexture(long textureId, int width, int height) {
        if (mGetRenderTextureData != null) {
            mGetRenderTextureData.setCaptureTexture(textureId, width, height);
        }
    }
}
