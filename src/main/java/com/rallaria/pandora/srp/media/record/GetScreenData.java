/*
 * Sets up, on its own looper thread, an OES texture whose SurfaceTexture provides a static input
 * Surface. Each frame that reaches that Surface is rate-limited, drawn with a watermark into a
 * WindowSurface on the encoder's input surface, and timestamped from the SurfaceTexture. Callers
 * talk to the thread only through Handler messages. startGetDataThread blocks until the handler
 * exists, and it must come before createVirtualDisplay, release or shutdown, because getHandler
 * throws when the thread is not ready. The end of setup, on success or on failure, is signalled
 * both through the listener and by a notify on mSyncLock.
 */
package com.rallaria.pandora.srp.media.record;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.gles.EglCore;
import com.rallaria.pandora.srp.media.gles.FullFrameRect;
import com.rallaria.pandora.srp.media.gles.OffscreenSurface;
import com.rallaria.pandora.srp.media.gles.Texture2dProgram;
import com.rallaria.pandora.srp.media.gles.WindowSurface;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.ref.WeakReference;

/**
 * Screen recording function (5.0 or above)
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GetScreenData{

    private static final String TAG = "PSR GetScreenData";
    private static final boolean DEBUG = false;

    /**
     * After construction this holds the minimum gap between accepted frames in microseconds, not a
     * rate: 30 fps gives 1000000/30 = 33333. A stored rate of 0 throws ArithmeticException in the
     * constructor.
     */
    private static int mFrameRate = 30;
    /**
     * Static; it is set on the worker thread during setup and nulled by release, so getSurface
     * returns null before setup and after release.
     */
    private static Surface mSurface;

    private GetDataThread		    mGetDataThread;
    public static boolean           dropFrame;

    /**
     * notify() on this lock wakes at most one thread that is waiting on it.
     */
    public static final Object mSyncLock = new Object();

    public GetScreenData(MediaProjection mediaProjection , int width, int height, int dpi, Surface surface, MediaEncoder.MediaEncoderListener listener) {

        mGetDataThread = new GetDataThread(mediaProjection , width ,height , dpi , surface , listener);

        mFrameRate = 1000000/(UserSettings.getInt(UserSettings.KEY_CODEC_FRAME_RATE, 30));//frame interval in microseconds
    }

    public Surface getSurface(){
        return mSurface;
    }

    public void startGetDataThread(){
        if(mGetDataThread != null) {
            mGetDataThread.setName("GR-GetDataThread");
            mGetDataThread.start();
            mGetDataThread.waitUntilReady();      //wait until Handler created, not ready, can not interact with it
        }
    }

    public void createVirtualDisplay(){
        LogUtil.i(TAG,"createVirtualDisplay");
        // Throws RuntimeException("not ready") if called before startGetDataThread or after the
        // looper has quit.
        Handler handler = mGetDataThread.getHandler();
        handler.sendMessage(handler.obtainMessage(GetDataThread.GetDataHandler.MSG_CREATE_VIRTUAL_DISPLAY));
    }

    public void release(){
        LogUtil.i(TAG,"release");
        dropFrame = false;
        Handler handler = mGetDataThread.getHandler();
        // Messages run in the order they are sent, so a release sent before shutdown is handled
        // before the looper quits.
        handler.sendMessage(handler.obtainMessage(GetDataThread.GetDataHandler.MSG_RELEASE));
    }

    public void shutdown(){
        LogUtil.i(TAG,"shutdown");
        Handler handler = mGetDataThread.getHandler();
        handler.sendMessage(handler.obtainMessage(GetDataThread.GetDataHandler.MSG_SHUTDOWN));
        try {
            // Blocks until the looper quits and run() returns. Shutting down does not release
            // resources by itself.
            mGetDataThread.join();
        } catch (InterruptedException ie) {
            LogUtil.w(TAG, "Encoder thread join() was interrupted", ie);
        }
    }

    private static class GetDataThread extends Thread{

        private static final long TIME_RANGE = 20000;

        private final Object mLock = new Object();
        /**
         * Written only while mLock is held; volatile lets reads outside the lock also see the
         * latest value.
         */
        private volatile boolean mReady = false;

        private final float[] mTmpMatrix = new float[16];
        private long mLastFrameTime = 0;
        
        private EglCore mEglCore;
        private OffscreenSurface mOffscreenSurface;
        private WindowSurface mEncoderSurface;
        private FullFrameRect mFullFrameBlit;
        private WaterMarkTexture mWaterMarkTexture;

        private GetDataHandler mHandler;

        //SurfaceTexture
        private int mTextureId;
        private SurfaceTexture mSurfaceTexture;


        MediaProjection mMediaProjection;
        int 			mWidth;
        int 			mHeight;
        int 			mDensity;
        Surface 		mInputSurface;
        private VirtualDisplay		    mDisplay;
        protected final MediaEncoder.MediaEncoderListener mListener;

        public GetDataThread(MediaProjection mediaProjection , int width, int height, int dpi, Surface inputSurface, MediaEncoder.MediaEncoderListener listener) {

            mListener = listener;

            mMediaProjection = mediaProjection;

            mWidth = width;
            mHeight = height;
            mDensity = dpi;

            mInputSurface = inputSurface;
        }

        public GetDataHandler getHandler(){
            synchronized (mLock) {
                // Confirm ready state.
                if (!mReady) {
                    throw new RuntimeException("not ready");
                }
            }
            return mHandler;
        }

        public void waitUntilReady() {
            synchronized (mLock) {
                // Looping rechecks the flag after spurious wakeups; an interrupt is swallowed and
                // the wait continues.
                while (!mReady) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ie) { /* not expected */ }
                }
            }
        }

        private boolean hasDropFirst = true;

        /**
         * Runs on the looper thread. The EGL context is made current before the texture is
         * created, and the SurfaceTexture is then attached to that texture name.
         */
        public void createVirtualDisplay() {

                try{

                    try {

                        //创建OpenGL ES环境
                        mEglCore = new EglCore(null, 1);
                        mOffscreenSurface = new OffscreenSurface(mEglCore, mWidth , mHeight);

                    }catch (Exception e) {

                        mListener.onOffScreenSurfaceFail();
                        LogUtil.e(TAG, "new OffscreenSurface Exception" + e.getMessage());
                        return;
                    }

                    //生成OES纹理
                    mOffscreenSurface.makeCurrent();

                        mFullFrameBlit = new FullFrameRect(
                                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));//创建一个绘制矩形渲染类, 用于绘制OES纹理
                        // Creating the texture needs a current context, which the makeCurrent
                        // above supplies.
                        mTextureId = mFullFrameBlit.createTextureObject();

                    //创建SurfaceTexture
                    mSurfaceTexture = new SurfaceTexture(mTextureId);//创建一个SurfaceTexture
                    mSurfaceTexture.setDefaultBufferSize(mWidth, mHeight);
                    mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                        @Override
                        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                            frameAvailableSoon();
                        }
                    });

                    // Build a Surface from the SurfaceTexture
                    mSurface = new Surface(mSurfaceTexture);

                    try {
                        //create WindowSurface
                        mEncoderSurface = new WindowSurface(mEglCore, mInputSurface, false);//创建用于编码器的WindowSurface
                        mWaterMarkTexture = new WaterMarkTexture(mWidth, mHeight);
                    }catch (Exception e){

                        mListener.onCreateWindowSurfaceFail();
                        LogUtil.e(TAG, "new WindowSurface Exception" + e.getMessage());
                        return;
                    }

                    mListener.onStartSuccess();

                } finally {
                    // Runs on every path, including the early returns after a failure callback, so
                    // a thread waiting on mSyncLock wakes either way.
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
            if (mSurfaceTexture == null){
                LogUtil.w(TAG, "frameAvailableSoon, released already.");
                return;
            }

            long timestamp = System.nanoTime() / 1000;//ns -> us
            // The first frame, with mLastFrameTime at 0, is always kept. With a gap of 33333: last
            // frame at 1000000, the next at 1020000 has a gap of 20000 and is dropped; one at
            // 1040000 has a gap of 40000, is drawn, and becomes the new last time.
            boolean	drop = mLastFrameTime != 0 && (timestamp - mLastFrameTime) < mFrameRate;
            if (!drop) {
                mLastFrameTime = timestamp;//更新生成时间
            }

            // The buffer is latched even for dropped frames, so the producer's queue keeps
            // draining.
            mSurfaceTexture.updateTexImage();

            if (!drop) {
                try {
                    // The SurfaceTexture supplies the transform the blit needs to sample the OES
                    // texture correctly.
                    mSurfaceTexture.getTransformMatrix(mTmpMatrix);

                    mEncoderSurface.makeCurrent();

                    GLES20.glViewport(0, 0, mWidth , mHeight);

                    //mFullFrameBlit draw
                    mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);

                    // Drawn after the frame so the watermark sits on top of it.
                    mWaterMarkTexture.draw();

                    // Uses the SurfaceTexture's own frame timestamp, in nanoseconds, rather than
                    // the time of drawing.
                    mEncoderSurface.setPresentationTime(mSurfaceTexture.getTimestamp());//设置时间戳

                    mEncoderSurface.swapBuffers();//切换当前渲染buffer, 可用swapBuffers提交当前帧数据
                }catch (Exception e){

                    LogUtil.e(TAG,"frameAvailableSoon exception");
                    // Only this frame is lost; later callbacks try to draw again.
                    return;
                }
            }
        }

        public void release() {

            LogUtil.i(TAG,"release");

            // Objects are released before mEglCore, which they depend on, and each is nulled;
            // frameAvailableSoon returns early once mSurfaceTexture is null.
            if (mWaterMarkTexture != null) {
                mWaterMarkTexture.release();
                mWaterMarkTexture = null;
            }

            if (mDisplay != null) {
                mDisplay.release();
                mDisplay = null;
            }

            if (mEncoderSurface != null) {
                mEncoderSurface.release();
                mEncoderSurface = null;
            }

            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }

            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }

            mTextureId = -1;

            if (mFullFrameBlit != null) {
                mFullFrameBlit.release(true);//释放矩形渲染类
                mFullFrameBlit = null;
            }

            if (mOffscreenSurface != null) {
                mOffscreenSurface.release();
                mOffscreenSurface = null;

            }

            if (mEglCore != null) {
                mEglCore.release();
                mEglCore = null;
            }


        }

        @Override
        public void run() {

            LogUtil.i(TAG , "GetScreenDataThread start");

            // A Looper must be prepared on this thread before a Handler can be bound to it.
            Looper.prepare();
            //Create handler
            mHandler = new GetDataHandler(this);

            LogUtil.i(TAG,"thread ready");
            synchronized (mLock) {
                mReady = true;
                // Wakes one thread blocked in waitUntilReady.
                mLock.notify();    // signal waitUntilReady()
            }

            Looper.loop();

            synchronized (mLock) {
                // Once the looper has quit, getHandler throws again.
                mReady = false;
                mHandler = null;
            }

            LogUtil.i(TAG,"looper quit");

        }

        void shutdown() {

            LogUtil.i(TAG,"shutdown");

            // Called from handleMessage, so myLooper is this thread's looper. Messages still
            // pending after quit are discarded.
            Looper.myLooper().quit();
        }

        private static class GetDataHandler extends Handler {

            public static final int MSG_CREATE_VIRTUAL_DISPLAY = 2;
            public static final int MSG_RELEASE = 3;
            public static final int MSG_SHUTDOWN = 4;

            // This shouldn't need to be a weak ref, since we'll go away when the Looper quits,
            // but no real harm in it.
            private WeakReference<GetDataThread> mWeakThread;

            /**
             * Constructor.  Instantiate object only from within Thread.
             */
            public GetDataHandler(GetDataThread et) {
                mWeakThread = new WeakReference<GetDataThread>(et);
            }

            @Override  // runs on GetDataThread
            public void handleMessage(Message msg) {
                int what = msg.what;

                GetDataThread thread = mWeakThread.get();
                if (thread == null) {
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
                        // Any code other than the three above throws on the looper thread.
                        throw new RuntimeException("unknown message " + what);
                }
            }
        }
    }

}
