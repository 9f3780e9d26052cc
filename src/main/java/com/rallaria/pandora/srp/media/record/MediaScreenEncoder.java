/*
 * Records the device screen into an H.264 encoder through a MediaProjection virtual display.
 * prepare() creates the encoder input surface, starts the codec and a capture thread, then waits
 * for that thread to signal before it creates the virtual display. When watermarking is on, the
 * display mirrors onto a GetScreenData surface and GetScreenData.mSyncLock is the signal;
 * otherwise it mirrors straight onto the encoder surface, signalled through
 * mSyncProjectReleaseLock and mProjectReleaseSignalled. The capture thread loops while
 * mIsCapturing holds: it blocks on mSync while paused and otherwise calls frameAvailableSoon every
 * 1000/frame-rate ms. When the loop ends, it shuts down GetScreenData, releases the display and
 * stops the projection.
 */
package com.rallaria.pandora.srp.media.record;

import android.annotation.SuppressLint;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.view.Surface;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;

@SuppressLint("NewApi")
public class MediaScreenEncoder extends MediaVideoEncoderBase {
	private static final String TAG = "PSR MediaScreenEncoder";
	private static final boolean DEBUG = false;

	private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
	protected static final int FRAME_RATE = 30;

	private MediaProjection mMediaProjection;
	private Surface mSurface;

	private GetScreenData mGetScreenData;
	private VirtualDisplay mDisplay;
	private final int mDensity;

	/**
	 * Fixed once in the constructor, so the capture path cannot change for the life of this
	 * encoder.
	 */
	private boolean mIsEnableWaterMask;
	private int mFrameRate;
	/**
	 * The lock is static and shared by all instances, while the signalled flag is kept per
	 * instance.
	 */
	public static final Object mSyncProjectReleaseLock = new Object();
	private boolean mProjectReleaseSignalled;

	public MediaScreenEncoder(final MediaMuxerWrapper muxer, final MediaEncoder.MediaEncoderListener listener,
	                          final MediaProjection projection, final int width, final int height, final int density, final int videobitrate) {
		super(muxer, listener, width, height, videobitrate);
		mMediaProjection = projection;
		mDensity = density;
		String watermarkSrc = UserSettings.getString(UserSettings.KEY_WATER_MARK_SRC);
		boolean isCheck = DefaultSettings.getInstance().getEnableWaterMask();
		// A non-empty value for setting KEY_WATER_MARK_SRC, or the default watermark flag, routes
		// frames through GetScreenData instead of straight into the encoder.
		if (!watermarkSrc.isEmpty() || isCheck) {
			mIsEnableWaterMask = true;
		} else {
			mIsEnableWaterMask = false;
		}
		mFrameRate = UserSettings.getInt(UserSettings.KEY_CODEC_FRAME_RATE, FRAME_RATE);
	}

	@Override
	void prepare() throws IOException {
		// The codec is configured with the constant 30 fps, while mFrameRate from the settings
		// only sets the capture thread's polling interval.
		mSurface = prepareSurfaceEncoder(MIME_TYPE, FRAME_RATE);
		mMediaCodec.start();
		mIsCapturing = true;
		new Thread(mScreenCaptureTask, "GR-ScreenCaptureThread").start();
		if (mIsEnableWaterMask) {
			synchronized (GetScreenData.mSyncLock) {
				try {
					// This path relies on the capture thread having built mGetScreenData before
					// the lock is notified, because its surface is read right after the wait
					// returns.
					GetScreenData.mSyncLock.wait();
					mDisplay = mMediaProjection.createVirtualDisplay("Capturing Display", mWidth, mHeight,
							mDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mGetScreenData.getSurface(), null, null);
					LogUtil.i(TAG, "mediaProjection surface set");
				} catch (Exception e) {
					// A failure is reported to the listener and not thrown, so prepare() still
					// returns normally.
					mListener.onCreateVirtualDisplayFail();
					LogUtil.e(TAG, "createVirtualDisplay failed.");
				}
			}
		} else {
			synchronized (mSyncProjectReleaseLock) {
				try {
					// Blocks until the capture thread has signalled this lock. A signal sent
					// before this wait starts is kept in mProjectReleaseSignalled.
					while (!mProjectReleaseSignalled) {
						mSyncProjectReleaseLock.wait();
					}
					mDisplay = mMediaProjection.createVirtualDisplay("Capturing Display", mWidth, mHeight,
							mDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mSurface, null, null);
				} catch (Exception e) {
					mListener.onCreateVirtualDisplayFail();
				}
			}
		}

	}

	@Override
	void stopRecording() {
		super.stopRecording();
		mIsCapturing = false;
	}

	private final Runnable mScreenCaptureTask = new Runnable() {
		@Override
		public void run() {
			LogUtil.i(TAG, "ScreenCaptureThread start");
			while (mIsCapturing) {

				// While paused, the thread waits on mSync and then loops back to re-check the
				// flags; an interrupt ends capture.
				synchronized (mSync) {
					if (mIsCapturing && (!mRequestStop) && mRequestPause) {
						try {
							mSync.wait();
						} catch (InterruptedException e) {
							break;
						}
						continue;
					}
				}
				if (mIsCapturing && (!mRequestStop) && (!mRequestPause)) {
					if (mIsEnableWaterMask) {
						// GetScreenData is built lazily on the first unpaused pass and reused
						// across pause and resume.
						if (mGetScreenData == null) {
							mGetScreenData = new GetScreenData(mMediaProjection, mWidth, mHeight, mDensity, mSurface, mListener);
							mGetScreenData.startGetDataThread();
							mGetScreenData.createVirtualDisplay();
						}
					} else {
						// This lets prepare() go on to create the display before the listener
						// hears that the start succeeded.
						synchronized (mSyncProjectReleaseLock) {
							mProjectReleaseSignalled = true;
							mSyncProjectReleaseLock.notify();
						}
						mListener.onStartSuccess();
					}
					// Integer division: the default of 30 gives 33 ms between wakeups, and 60
					// gives 16 ms.
					final int intervals = 1000 / mFrameRate;
					while (mIsCapturing && !mRequestStop && !mRequestPause && !mIsEOS) {
						synchronized (mSync) {
							try {
								mSync.wait(intervals);
								frameAvailableSoon();
							} catch (Exception e) {
								break;
							}
						}
					}
					frameAvailableSoon();
					// GetScreenData is released only on stop. A pause leaves it alive for the
					// resume.
					if (mIsEnableWaterMask && mRequestStop) {
						mGetScreenData.release();
					}
				}
			}
			if (mIsEnableWaterMask && mGetScreenData != null) {
				mGetScreenData.shutdown();
			}
			try {
				if (mDisplay != null) {
					mDisplay.release();
				}
				if (mMediaProjection != null) {
					mMediaProjection.stop();
					mMediaProjection = null;
				}
			} catch (Exception e) {
				LogUtil.e(TAG, "mMediaProjection stop fail:"+e.getMessage());
			} finally {
				// Set in finally so that a prepare() still waiting on the direct path wakes even
				// if the thread exits before it ever signalled, for example when it was stopped
				// first.
				synchronized (mSyncProjectReleaseLock) {
					mProjectReleaseSignalled = true;
					mSyncProjectReleaseLock.notifyAll();
				}
			}
		}
	};

	@Override
	public void onPostRender() {
	}

	@Override
	public void clearAllOnPostRender() {
	}

	@Override
	public void setCaptureTexture(long textureId, int width, int height) {
	}
}
