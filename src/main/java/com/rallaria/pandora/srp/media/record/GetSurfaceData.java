/*
 * Captures frames from a Surface into an OpenGL ES texture and redraws them, throttled to a
 * configured frame rate and overlaid by WaterMarkTexture, onto the encoder's input Surface. All GL
 * work runs on one Looper thread, GetDataThread, which the outer class drives only by posting
 * messages to its handler. Callers must call startGetDataThread first, then createVirtualDisplay,
 * and later release and shutdown, because getHandler throws until the thread is ready. Frame
 * callbacks from the SurfaceTexture run frameAvailableSoon, which either draws the frame or drops
 * it.
 */
package com.rallaria.pandora.srp.media.record;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.rallaria.pandora.srp.RecorderTypeMgr;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.gles.EglCore;
import com.rallaria.pandora.srp.media.gles.FullFrameRect;
import com.rallaria.pandora.srp.media.gles.OffscreenSurface;
import com.rallaria.pandora.srp.media.gles.Texture2dProgram;
import com.rallaria.pandora.srp.media.gles.WindowSurface;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.ref.WeakReference;

/**
 *
 * Surface编码器类
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GetSurfaceData {
    /**
     * Shared by every instance because the field is static, so the instance constructed last sets
     * the interval for all of them.
     */
    private static final String TAG = "PSR GetSurfaceData";

    /** 两帧之间的最小间隔（微秒） **/
    private static int mFrameRate = 30;

    /** 获取画面数据的线程 **/
    private final GetDataThread mGetDataThread;

    /**
     * Public static lock notified at the end of each createVirtualDisplay run, whether setup
     * failed or succeeded, so a waiter can proceed once the outcome is known.
     */
    public static final Object mSyncLock = new Object();

    /**
     * 编码器
     * @param width 宽
     * @param height 高
     * @param inputSurface surface
     * @param listener 编码状态回调
     */
    public GetSurfaceData(int width, int height, Surface inputSurface,MediaEncoder.MediaEncoderListener listener) {
        // The thread is only constructed here; it does not run until startGetDataThread is called.
        mGetDataThread = new GetDataThread(width, height, inputSurface,listener);
        // KEY_CODEC_FRAME_RATE: 录制帧率设置项
        int fps = UserSettings.getInt(UserSettings.KEY_CODEC_FRAME_RATE, 30);
        // Converts frames per second into a minimum gap in microseconds, for example 30 fps gives
        // 1000000 / 30 = 33333.
        mFrameRate = (1000000 / fps);
    }

    /**
     * 创建一个虚拟显示器
     */
    public void createVirtualDisplay() {
        LogUtil.i(TAG, "createVirtualDisplay");
        // getHandler throws unless startGetDataThread has already returned.
        GetDataThread.GetDataHandler handler = mGetDataThread.getHandler();
        // Setup runs asynchronously on the looper thread, so getSurface stays null until this
        // message has been handled.
        handler.sendMessage(handler.obtainMessage(GetDataThread.GetDataHandler.MSG_CREATE_VIRTUAL_DISPLAY));
    }

    /**
     * 获取Surface
     * @return Surface
     */
    public Surface getSurface() {
        if (null != mGetDataThread) {
            return mGetDataThread.getSurface();
        }

        return null;
    }

    /**
     * 释放一些资源
     */
    public void release() {
        LogUtil.i(TAG, "release");
        GetDataThread.GetDataHandler handler = mGetDataThread.getHandler();
        // Messages share one FIFO queue, so a release posted before shutdown is handled before the
        // looper quits.
        handler.sendMessage(handler.obtainMessage(GetDataThread.GetDataHandler.MSG_RELEASE));
    }

    /**
     * 退出Looper循环线程
     */
    public void shutdown() {
        LogUtil.i(TAG, "shutdown");
        GetDataThread.GetDataHandler handler = mGetDataThread.getHandler();
        handler.sendMessage(handler.obtainMessage(GetDataThread.GetDataHandler.MSG_SHUTDOWN));
        try {
            // Blocks until the looper thread leaves run; an interrupt is only logged, so the
            // thread may still be alive afterwards.
            mGetDataThread.join();
        } catch (InterruptedException ie) {
            LogUtil.w(TAG, "Encoder thread join() was interrupted", ie);
        }
    }

    public void startGetDataThread(){
        if (mGetDataThread != null){
            mGetDataThread.setName("GR-GetDataThread");
            mGetDataThread.start();
            // Blocks until run has created the handler, which makes the later getHandler calls
            // valid.
            mGetDataThread.waitUntilReady();
        }
    }

    /**
     * 处理帧数据的线程
     */
    private static class GetDataThread extends Thread {
        /** 锁对象 **/
        private final Object mLock = new Object();

        /** 线程是否准备好 **/
        private volatile boolean mReady = false;

        /** 处理线程的Handler **/
        private GetDataHandler mHandler;

        private EglCore mEglCore;

        private OffscreenSurface mOffscreenSurface;

        private FullFrameRect mFullFrameBlit;

        private WaterMarkTexture mWaterMarkTexture;

        /**
         * Reused each frame to receive the SurfaceTexture's 4x4 transform, so no array is
         * allocated per frame.
         */
        private final float[] mTmpMatrix = new float[16];

        private SurfaceTexture mSurfaceTexture;

        private Surface mSurface;

        private int mTextureId;

        private WindowSurface mEncoderSurface;

        /**
         * Microsecond time of the last frame drawn; 0 means no frame has been drawn yet.
         */
        private long mLastFrameTime = 0;

        private final int mWidth;

        private final int mHeight;

        private final Surface mInputSurface;

        private final MediaEncoder.MediaEncoderListener mListener;

        public GetDataThread(int width, int height, Surface inputSurface,
                MediaEncoder.MediaEncoderListener listener) {
            super();
            mWidth = width;
            mHeight = height;
            mInputSurface = inputSurface;
            mListener = listener;
        }

        public void createVirtualDisplay() {
            int width = mWidth;
            int height = mHeight;
            try {
                try {
                    // Builds the EGL context and an offscreen surface so that a context can be
                    // made current before any texture or program exists.
                    mEglCore = new EglCore(null, 1);
                    mOffscreenSurface = new OffscreenSurface(mEglCore, width, height);
                } catch (Exception e) {
                    mListener.onOffScreenSurfaceFail();
                    LogUtil.e(TAG, "new OffscreenSurface Exception" + e.getMessage());
                    return;
                }

                mOffscreenSurface.makeCurrent();

                // KEY_GAME_COLOR_SPACE: 录制色彩空间设置项，ColorSpace_Gamma 表示 sRGB
                int space = UserSettings.getInt(UserSettings.KEY_GAME_COLOR_SPACE, RecorderTypeMgr.ColorSpace_Gamma);

                // Only the value ColorSpace_Gamma (sRGB) uses the plain external-texture program.
                // Any other value uses the gamma-correcting program.
                if (space == RecorderTypeMgr.ColorSpace_Gamma) {
                    mFullFrameBlit = new FullFrameRect(
                            new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
                } else {

                    mFullFrameBlit = new FullFrameRect(new Texture2dProgram(
                            Texture2dProgram.ProgramType.TEXTURE_EXT_GAMMA_CORRECTION));
                }

                // The texture id backs the SurfaceTexture, which backs the Surface returned by
                // getSurface, so frames written there arrive in this texture.
                mTextureId = mFullFrameBlit.createTextureObject();
                mSurfaceTexture = new SurfaceTexture(mTextureId);
                mSurfaceTexture.setDefaultBufferSize(width, height);

                // The SurfaceTexture is created on the looper thread, so with this single-argument
                // listener the frame callbacks are delivered through that thread's Looper, where
                // the EGL context is current.
                mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        frameAvailableSoon();
                    }
                });
                mSurface = new Surface(mSurfaceTexture);
                try {
                    // Wraps the encoder's input Surface in an EGL window surface; each frame is
                    // drawn here.
                    mEncoderSurface = new WindowSurface(mEglCore, mInputSurface, false);
                    mWaterMarkTexture = new WaterMarkTexture(width, height);
                } catch (Exception e) {
                    mListener.onCreateWindowSurfaceFail();
                    LogUtil.e(TAG, "new WindowSurface Exception" + e.getMessage());
                    return;
                }
                // Reached only when every step succeeded; each failure path above reports its own
                // callback and returns early.
                mListener.onStartSuccess();
            } finally {
                synchronized (mSyncLock) {
                    try {
                        mSyncLock.notify();
                    } catch (Exception e) {
                        LogUtil.e(TAG, "syncLock error" + e.getMessage());
                    }
                }
            }

        }

        public void frameAvailableSoon() {
            // Frames can still arrive after release has nulled the texture, so they are ignored
            // here.
            if (mSurfaceTexture == null) {
                LogUtil.w(TAG, "frameAvailableSoon, released already.");
                return;
            }

            // Converts nanoseconds to microseconds so the value can be compared with mFrameRate.
            long current = System.nanoTime() / 1000;
            boolean future = false;

            if (mLastFrameTime == 0) {
                mLastFrameTime = current;
            } else {
                // With a 33333 interval, frames at 0, 20000 and 40000 microseconds give draw,
                // skip, draw, and the last drawn time becomes 40000.
                if ((current - mLastFrameTime) >= mFrameRate) {
                    mLastFrameTime = current;
                } else {
                    future = true;
                }
            }

            // Latches the buffer even for skipped frames, so the producer's buffers keep being
            // consumed.
            mSurfaceTexture.updateTexImage();

            if (!future) {
                try {
                    mSurfaceTexture.getTransformMatrix(mTmpMatrix);
                    // Switches the context from the offscreen surface to the encoder surface
                    // before drawing.
                    mEncoderSurface.makeCurrent();
                    GLES20.glViewport(0, 0, mWidth, mHeight);
                    mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);
                    mWaterMarkTexture.draw();
                    // Stamps the encoded frame with the SurfaceTexture's own timestamp, not with
                    // the throttling clock.
                    mEncoderSurface.setPresentationTime(mSurfaceTexture.getTimestamp());
                    // Submits the drawn frame to the encoder's input Surface.
                    mEncoderSurface.swapBuffers();
                } catch (Exception e) {
                    // Any drawing failure drops only this frame; the next callback tries again.
                    LogUtil.e(TAG, "frameAvailableSoon exception");
                }
            }
        }

        /**
         * Returns the GetDataHandler object's Handler instance. Call after the
         * thread is ready.
         */
        public GetDataHandler getHandler() {
            // The ready flag is checked under the lock, but the handler is read outside it.
            synchronized (mLock) {
                if (!mReady) {
                    throw new RuntimeException("not ready");
                }
            }
            return mHandler;
        }

        public Surface getSurface() {
            return mSurface;
        }

        /**
         * Frees objects in roughly the reverse order of creation, with EglCore last since the
         * others were built on it; each field is set to null, so a second call does nothing.
         */
        public void release() {
            LogUtil.i(TAG, "release");
            if (null != mWaterMarkTexture) {
                mWaterMarkTexture.release();
                mWaterMarkTexture = null;
            }

            if (null != mEncoderSurface) {
                mEncoderSurface.release();
                mEncoderSurface = null;
            }

            if (null != mSurface) {
                mSurface.release();
                mSurface = null;
            }

            if (null != mSurfaceTexture) {
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }

            // Marks that no texture object is held any longer.
            mTextureId = -1;

            if (null != mFullFrameBlit) {
                mFullFrameBlit.release(true);
                mFullFrameBlit = null;
            }

            if (null != mOffscreenSurface) {
                mOffscreenSurface.release();
                mOffscreenSurface = null;
            }

            if (null != mEglCore) {
                mEglCore.release();
                mEglCore = null;
            }
        }

        /**
         * Thread entry point.
         * <p>
         * The GetDataHandler is bound to the thread. getHandler() can be called
         * to get access to the Handler object.
         */
        @Override
        public void run() {
            LogUtil.i(TAG, "GetSurfaceDataThread start");
            // Binds a Looper to this thread so that GetDataHandler, created next, dispatches on
            // it.
            Looper.prepare();
            mHandler = new GetDataHandler(this);
            LogUtil.i(TAG, "thread ready");
            synchronized (mLock) {
                mReady = true;
                // Wakes waitUntilReady; mReady is set first so that a waiter whose wake-up came
                // for another reason keeps waiting.
                mLock.notify();
            }

            // Blocks here and handles messages until shutdown quits the looper.
            Looper.loop();

            synchronized (mLock) {
                // After the loop ends, getHandler throws again, so later calls to the outer
                // methods fail fast.
                mReady = false;
                mHandler = null;
            }
        }

        /**
         * Finishes the GetDataThread. Called from the GetDataHandler when it
         * receives an "exit" message.
         */
        void shutdown() {
            LogUtil.i(TAG, "shutdown");
            // Must run on this thread, since myLooper is the caller's Looper; the handler
            // guarantees that.
            Looper.myLooper().quit();
        }

        public void waitUntilReady() {
            synchronized (mLock) {
                // Waits in a loop because wait can return before mReady is set; interrupts are
                // swallowed and the wait continues.
                while (!mReady) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ie) {
                        // not expected
                    }
                }
            }
        }

        /**
         * 处理帧数据的Handler
         */
        private static class GetDataHandler extends Handler {
            /** 虚拟显示 **/
            public static final int MSG_CREATE_VIRTUAL_DISPLAY = 2;

            /** 释放 **/
            public static final int MSG_RELEASE = 3;

            /** 退出Looper循环 **/
            public static final int MSG_SHUTDOWN = 4;

            /** 弱引用 **/
            private final WeakReference<GetDataThread> mWeakThread;

            /**
             * 构造函数
             *
             * @param thread
             *            线程
             */
            public GetDataHandler(GetDataThread thread) {
                // A weak reference, so the queued handler does not by itself keep the thread
                // object reachable.
                mWeakThread = new WeakReference<GetDataThread>(thread);
            }

            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                GetDataThread thread = mWeakThread.get();
                // If the thread object has been collected, the message is dropped.
                if (null == thread) {
                    LogUtil.w(TAG, "handleMessage:z weak ref is null");
                    return;
                }

                switch (what) {
                    case MSG_CREATE_VIRTUAL_DISPLAY:
                        thread.createVirtualDisplay();
                        break;

                    case MSG_RELEASE:
                        thread.release();
                        break;

                    case MSG_SHUTDOWN:
                        thread.shutdown();
                        break;

                    default:
                        // Only the three message codes above are accepted; any other code fails
                        // loudly on the looper thread.
                        throw new RuntimeException("unknown message " + what);
                }
            }
        }

    }
}
