/*
 * Records what a game renders with OpenGL ES into an H.264 encoder. onPostRender must run on a
 * thread where the game's EGL context is current. On the first such call, PrepareBlitEnv saves the
 * game's EGL display, surfaces and context. It then creates a blit context that shares with the
 * game context and a window surface on the GetSurfaceData surface. Each later frame blits the
 * game's draw surface into that window surface, swaps it and restores the game's binding. A
 * capture thread started by prepare() creates GetSurfaceData, which is given the encoder's input
 * surface, and calls frameAvailableSoon on a fixed interval. When capture ends, the thread clears
 * the saved game state and tears down the blit environment under the same monitor that
 * onPostRender holds.
 */
package com.rallaria.pandora.srp.media.record;

import android.annotation.SuppressLint;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.view.Surface;

import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

@SuppressLint("NewApi")
public class MediaSurfaceEncoder extends MediaVideoEncoderBase {
	private static final String TAG = "PSR MediaSurfaceEncoder";

	private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
	private GetSurfaceData mGetSurfaceData;
	private final int mFrameRate;

	private EGLContext mGameContext = EGL14.EGL_NO_CONTEXT;
	private EGLSurface mGameDrawSurface = EGL14.EGL_NO_SURFACE, mGameReadSurface = EGL14.EGL_NO_SURFACE;
	private EGLDisplay mGameDisplay = EGL14.EGL_NO_DISPLAY, mBlitDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLSurface mBlitSurface = EGL14.EGL_NO_SURFACE;
	private EGLContext mBlitContext = EGL14.EGL_NO_CONTEXT;
	private EGLConfig mBlitConfig = null;
	private int mGameDrawWidth = 0;
	private int mGameDrawHeight = 0;
	private Surface mEncoderSurface = null;

	/**
	 * isPrepared stops PrepareBlitEnv from running again, whether the setup succeeded or failed,
	 * until destroyGLESBlitEnv clears it.
	 */
	boolean isPrepared = false;
	/**
	 * Number of upcoming rendered frames to skip, set to 5 by pauseRecording.
	 */
	int dropFrame = 0;
	/**
	 * Set on resume so the next onPostRender checks whether the game switched context or draw
	 * surface while paused.
	 */
	boolean needCheckGameEGLEnv = false;

	public MediaSurfaceEncoder(final MediaMuxerWrapper muxer, final MediaEncoder.MediaEncoderListener listener,
	                           final int width, final int height, final int videoBitrate) {
		super(muxer, listener, width, height, videoBitrate);
		mFrameRate = UserSettings.getInt(UserSettings.KEY_CODEC_FRAME_RATE, 30);
	}

	private void PrepareBlitEnv() {
		if (isPrepared) return;
		// Returns without setting isPrepared, so the setup is retried on each frame until the
		// capture thread has created GetSurfaceData and its surface.
		if (mGetSurfaceData == null || mGetSurfaceData.getSurface() == null) return;

		//Get Game egl environment info when current
		mGameContext = EGL14.eglGetCurrentContext();
		mGameDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
		mGameReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
		mGameDisplay = EGL14.eglGetCurrentDisplay();
		if (mGameContext == null || mGameDrawSurface == null || mGameReadSurface == null || mGameDisplay == null) {
			mListener.onGetGameEGLSurfaceFail();
			isPrepared = true;
			return;
		}

		int[] recordEglQueryValue = new int[1];
		// The game surface's size becomes the source rectangle of the blit in onPostRender.
		EGL14.eglQuerySurface(mGameDisplay, mGameDrawSurface, EGL14.EGL_WIDTH, recordEglQueryValue, 0);
		mGameDrawWidth = recordEglQueryValue[0];

		EGL14.eglQuerySurface(mGameDisplay, mGameDrawSurface, EGL14.EGL_HEIGHT, recordEglQueryValue, 0);
		mGameDrawHeight = recordEglQueryValue[0];

		mBlitDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		if (mBlitDisplay == EGL14.EGL_NO_DISPLAY) {
			mListener.onGetDefaultDisplayFail();
			isPrepared = true;
			return;
		}

		int[] version = new int[2];
		if (!EGL14.eglInitialize(mBlitDisplay, version, 0, version, 1)) {
			mListener.onInitializeDisplayFail();
			isPrepared = true;
			return;
		}

		// Tries a GLES 3 context first. Sharing with mGameContext is what ties the blit context to
		// the game's EGL state.
		EGLConfig config = getConfig(3);
		if (config != null) {
			int[] attrib_list = {
					EGLExt.EGL_CONTEXT_MAJOR_VERSION_KHR, 3,
					EGL14.EGL_NONE
			};
			EGLContext ctext = EGL14.eglCreateContext(mBlitDisplay, config, mGameContext, attrib_list, 0);
			if (EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
				mBlitConfig = config;
				mBlitContext = ctext;
			}
		}

		// Falls back to version 2 only when the version 3 attempt left no context.
		if (mBlitContext == EGL14.EGL_NO_CONTEXT) {
			config = getConfig(2);
			if (config != null) {
				int[] attrib_list = {
						EGLExt.EGL_CONTEXT_MAJOR_VERSION_KHR, 2,
						EGL14.EGL_NONE
				};
				EGLContext ctext = EGL14.eglCreateContext(mBlitDisplay, config, mGameContext, attrib_list, 0);
				if (EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
					mBlitConfig = config;
					mBlitContext = ctext;
				}
			}
		}

		if (mBlitContext == EGL14.EGL_NO_CONTEXT) {
			mListener.onCreateContextFail();
			isPrepared = true;
			return;
		}

		try {
			int[] surfaceAttribs = {
					EGL14.EGL_NONE
			};
			// Failure here is only caught if eglCreateWindowSurface throws. An EGL_NO_SURFACE
			// return falls through, and onPostRender then skips every frame.
			mBlitSurface = EGL14.eglCreateWindowSurface(mBlitDisplay, mBlitConfig, mGetSurfaceData.getSurface(), surfaceAttribs, 0);
			LogUtil.e(TAG, " BlitSurface Create Success ");
		} catch (Exception e) {
			mBlitSurface = EGL14.EGL_NO_SURFACE;
			mListener.onCreateWindowSurfaceFail();
			isPrepared = true;
			return;
		}
		isPrepared = true;
	}

	// Picks the config whose id matches the game's draw surface
	private EGLConfig getConfig(int gles_version) {
		int[] attribList = {
				EGL14.EGL_CONFIG_ID, EGL14.EGL_NONE,
				EGL14.EGL_NONE
		};

		int[] value = new int[1];
		EGL14.eglQuerySurface(mGameDisplay, mGameDrawSurface, EGL14.EGL_CONFIG_ID, value, 0);
		// Replaces the EGL_NONE placeholder at index 1 with the game draw surface's config id. The
		// blit surface then shares the game surface's config, which lets onPostRender pair them in
		// one eglMakeCurrent call.
		attribList[1] = value[0];
		EGLConfig[] configList = new EGLConfig[1];
		int[] selected = new int[1];
		// If the call succeeds but matches nothing, configList[0] keeps its default null and null
		// is returned.
		if (!EGL14.eglChooseConfig(mBlitDisplay, attribList, 0, configList, 0, 1, selected, 0))
			return null;
		return configList[0];
	}

	void destroyGLESBlitEnv() {
		try {
			if (mBlitDisplay != EGL14.EGL_NO_DISPLAY) {
				if (mBlitContext != EGL14.EGL_NO_CONTEXT) {
					// This leaves the blit display, now terminated, bound on the calling thread,
					// and callers that need the previous binding must restore it themselves.
					EGL14.eglMakeCurrent(mBlitDisplay, mBlitSurface, mBlitSurface, mBlitContext);
					EGL14.eglDestroyContext(mBlitDisplay, mBlitContext);
				}
				if (mBlitSurface != EGL14.EGL_NO_SURFACE) {
					EGL14.eglDestroySurface(mBlitDisplay, mBlitSurface);
				}
				EGL14.eglTerminate(mBlitDisplay);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage());
		} finally {
			mBlitSurface = EGL14.EGL_NO_SURFACE;
			mBlitContext = EGL14.EGL_NO_CONTEXT;
			mBlitDisplay = EGL14.EGL_NO_DISPLAY;
			mBlitConfig = null;
			// Clearing isPrepared makes the next onPostRender rebuild the blit environment from
			// whatever EGL state is current then.
			isPrepared = false;
		}
	}

	@Override
	public synchronized void onPostRender() {
		// synchronized on this encoder, the same monitor the capture thread takes for teardown, so
		// the blit environment is not destroyed mid-frame.
		if (mRequestPause || mRequestStop) return;

		if (needCheckGameEGLEnv) {
			needCheckGameEGLEnv = false;
			// If the game changed context or draw surface while paused, the old blit environment
			// is dropped. The game's current binding is saved first and rebound afterwards,
			// because destroyGLESBlitEnv changes the current binding.
			if (!mGameContext.equals(EGL14.eglGetCurrentContext()) || !mGameDrawSurface.equals(EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW))) {
				LogUtil.e(TAG, "check game eglContext");
				EGLDisplay curDisplay = EGL14.eglGetCurrentDisplay();
				EGLSurface curDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
				EGLSurface curRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
				EGLContext curContext = EGL14.eglGetCurrentContext();
				destroyGLESBlitEnv();
				EGL14.eglMakeCurrent(curDisplay, curDraw, curRead, curContext);
			}
		}

		PrepareBlitEnv();

		if (mBlitSurface == EGL14.EGL_NO_SURFACE) return;
		// Frames are not rendered into onPostRender while paused, so these drops apply to the
		// first five frames after resume.
		if (dropFrame > 0) {
			dropFrame--;
			return;
		}

		//Make Current Surface for Blit
		if (!EGL14.eglMakeCurrent(mBlitDisplay, mBlitSurface, mGameDrawSurface, mBlitContext))
			return;
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1f);
		GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT);
		// Scales with nearest filtering from the game size to the encoder size, for example from
		// 1080x2340 to 720x1560.
		GLES30.glBlitFramebuffer(0, 0,
				mGameDrawWidth, mGameDrawHeight,
				0, 0,
				mWidth, mHeight,
				GL10.GL_COLOR_BUFFER_BIT, GL10.GL_NEAREST);
		EGL14.eglSwapBuffers(mBlitDisplay, mBlitSurface);
		//Reset game current EGL Surface
		EGL14.eglMakeCurrent(mGameDisplay, mGameDrawSurface, mGameReadSurface, mGameContext);
	}

	@Override
	public void setCaptureTexture(long textureId, int width, int height) {
	}

	@Override
	public void clearAllOnPostRender() {
	}

	@Override
	public void pauseRecording() {
		super.pauseRecording();
		dropFrame=5;
	}

	@Override
	public void resumeRecording() {
		super.resumeRecording();
		needCheckGameEGLEnv = true;
		LogUtil.e(TAG, " resumeRecording ");
	}

	@Override
	void prepare() throws IOException {
		// The codec is fixed at 30 fps. Setting KEY_CODEC_FRAME_RATE only changes the polling
		// interval.
		mEncoderSurface = prepareSurfaceEncoder(MIME_TYPE, 30);
		mMediaCodec.start();
		mIsCapturing = true;
		new Thread(mSurfaceCaptureTask, "GR-ScreenCaptureThread").start();
	}

	private final Runnable mSurfaceCaptureTask = new Runnable() {
		@Override
		public void run() {
			LogUtil.i(TAG, "SurfaceCaptureThread start");
			while (mIsCapturing) {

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
					if (mGetSurfaceData == null) {
						mGetSurfaceData = new GetSurfaceData(mWidth, mHeight, mEncoderSurface, mListener);
						mGetSurfaceData.startGetDataThread();
						mGetSurfaceData.createVirtualDisplay();
					}
					// With the default of 30, frameAvailableSoon is called about every 33 ms.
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
					// Released only on stop; a pause keeps GetSurfaceData for the resume.
					if (mRequestStop) {
						mGetSurfaceData.release();
					}
				}
			}

			if (mGetSurfaceData != null) {
				mGetSurfaceData.shutdown();
			}
			// Resetting the saved game handles to EGL_NO_* before the teardown means a later
			// PrepareBlitEnv must capture them fresh.
			synchronized (MediaSurfaceEncoder.this) {
				mGameContext = EGL14.EGL_NO_CONTEXT;
				mGameDrawSurface = EGL14.EGL_NO_SURFACE;
				mGameReadSurface = EGL14.EGL_NO_SURFACE;
				mGameDisplay = EGL14.EGL_NO_DISPLAY;
				destroyGLESBlitEnv();
			}
		}
	};
}
