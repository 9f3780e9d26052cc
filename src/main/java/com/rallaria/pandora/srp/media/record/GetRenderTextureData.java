/*
 * Passes a game's rendered texture frames to a video encoder's input Surface on one worker thread,
 * using OpenGL or Vulkan depending on the render API stored in settings. Callers put long values
 * into a static blocking queue. Values that match the three negative constants are commands:
 * create the encoder surfaces, release them, or stop the thread. Any other value is a texture id
 * to draw. The worker takes entries in order and either blits the texture through a shared EGL
 * context into a WindowSurface, or asks VulkanRTSdk to render. Expected order: construct,
 * startGetDataThread, createEncoderBlitWinSurface, onPostRender once per frame, then release and
 * shutdown.
 */
package com.rallaria.pandora.srp.media.record;

import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.rallaria.pandora.srp.RecorderTypeMgr;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.gles.EglCore;
import com.rallaria.pandora.srp.media.gles.FullFrameRect;
import com.rallaria.pandora.srp.media.gles.OffscreenSurface;
import com.rallaria.pandora.srp.media.gles.Texture2dProgram;
import com.rallaria.pandora.srp.media.gles.WindowSurface;
import com.rallaria.pandora.srp.sdk.VulkanRTSdk;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class GetRenderTextureData extends GetData {

    private static final String TAG = "PSR GetRenderTextureData";

    /**
     * Negative command codes share the queue with texture ids; setCaptureTexture removes only
     * entries >= 0, so queued commands survive a texture change.
     */
    private static final long CREATE_BIT_WIN_SURFACE = -1;
    private static final long RELEASE = -2;
    private static final long SHUT_DOWN = -3;

    /**
     * Static, so each new instance overwrites it; the static nested worker reads it to report
     * whether setup succeeded.
     */
    private static MediaEncoder.MediaEncoderListener mListener;
    /**
     * Static and shared by every instance and its worker; take() blocks the worker until a frame
     * id or command arrives.
     */
    private static final LinkedBlockingQueue<Long> mLBQ = new LinkedBlockingQueue<Long>();

    private GetDataThread mGetDataThread;
    private Surface mSurface;

    private long mTextureId = 0;
    private boolean isVulkan = false;

    public GetRenderTextureData(int width, int height , Surface surface, MediaEncoder.MediaEncoderListener listener){
        mListener = listener;

        mGetDataThread = new GetDataThread(width, height, surface);

        // 0 means no capture texture is known yet; the OpenGL path retries the lookup in
        // onPostRender.
        mTextureId = UserSettings.getLong(UserSettings.KEY_CAPTURE_TEXTURE_ID, 0);
        mSurface = surface;
        LogUtil.i(TAG , "===========mTextureId:" + mTextureId);

        // The queue is static, so entries left by an earlier instance are dropped before this
        // instance's worker starts reading.
        mLBQ.clear();

        int renderType = UserSettings.getInt(UserSettings.KEY_GAME_RENDER_API, RecorderTypeMgr.ENV_OpenGL);
        // Render type ENV_Vulkan selects the Vulkan path; any other value, including the default
        // ENV_OpenGL, uses OpenGL.
        if ( renderType == RecorderTypeMgr.ENV_Vulkan) {
            isVulkan = true;

            VulkanRTSdk.getInstance().SetCodecSurface(surface);

            int texWidth = UserSettings.getInt(UserSettings.KEY_CAPTURE_TEXTURE_WIDTH, 0);
            int texHeight = UserSettings.getInt(UserSettings.KEY_CAPTURE_TEXTURE_HEIGHT, 0);
            // The image is registered only when id, width and height are all nonzero; otherwise it
            // can still be registered later through setCaptureTexture.
            if (mTextureId != 0 && texWidth != 0 && texHeight != 0) {
                VulkanRTSdk.getInstance().SetRTVkImage(mTextureId, texWidth, texHeight);
            }else{
                LogUtil.i(TAG,"TextureId:" + mTextureId +
                              " texWidth:" +  texWidth + " texHeight:" + texHeight);
            }
        }
    }

    /**
     * A second start() on the same thread throws IllegalThreadStateException, which is caught and
     * logged here.
     */
    public void startGetDataThread(){
        try {
            if (mGetDataThread != null) {
                mGetDataThread.setName("GR-GetDataThread");
                mGetDataThread.start();
            }
        }catch (Exception e){
            LogUtil.e(TAG,e.getMessage());
        }
    }

    public void onPostRender(){
        // In Vulkan mode the id is queued even when it is 0, because the Vulkan draw ignores the
        // id and just calls Render.
        if(isVulkan) {
            mLBQ.offer(mTextureId);
        }else{

            // Reads settings again until a nonzero id appears; until then OpenGL frames are not
            // queued at all.
            if(mTextureId == 0) mTextureId = UserSettings.getLong(UserSettings.KEY_CAPTURE_TEXTURE_ID, 0);
            if (mTextureId != 0) {
                mLBQ.offer(mTextureId);
            }
        }
    }

    public void createEncoderBlitWinSurface(){
        // Queued rather than run here so the EGL objects are created on the worker thread, the
        // same thread that later makes them current and draws with them.
        mLBQ.offer(CREATE_BIT_WIN_SURFACE);
    }

    public void clearAllOnPostRender(){
        // Drops pending commands as well as pending frames.
        mLBQ.clear();
    }

    /**
     * 暂停录制
     */
    public void pause() {
        // Reads the render type from settings again instead of using isVulkan; in OpenGL mode
        // pausing does nothing here.
        int renderType = UserSettings.getInt(UserSettings.KEY_GAME_RENDER_API, RecorderTypeMgr.ENV_OpenGL);
        if ( renderType == RecorderTypeMgr.ENV_Vulkan) {
            LogUtil.e(TAG,"RenderPause");
            VulkanRTSdk.getInstance().Pause();
        }
    }

    /**
     * 恢复录制
     */
    public void resume(){

        int renderType = UserSettings.getInt(UserSettings.KEY_GAME_RENDER_API, RecorderTypeMgr.ENV_OpenGL);
        if (renderType == RecorderTypeMgr.ENV_Vulkan) {
            VulkanRTSdk.getInstance().Resume();
        }
    }

    /**
     * 停止录制
     */
    public void shutdown(){
        // SHUT_DOWN waits behind entries already queued, so those frames are drawn first. The loop
        // then exits without releasing anything, so release() must be queued before it.
        mLBQ.offer(SHUT_DOWN);
    }

    public void release(){
        // Clearing first puts RELEASE at the head, so queued frames are skipped. It also removes
        // any SHUT_DOWN already queued: a queue of [5, 5, SHUT_DOWN] becomes [RELEASE], and the
        // thread keeps running until shutdown() is called again.
        mLBQ.clear();
        mLBQ.offer(RELEASE);
    }

    public void setCaptureTexture(final long textureId,final int texWidth, final int texHeight){

        // Does nothing when the id is unchanged, so a repeat call with the same id but a new size
        // does not re-register the Vulkan image.
        if (mTextureId != textureId) {
            mTextureId = textureId;
            LogUtil.v(TAG,"changeCaptureTexture: mTextureId:" + mTextureId);
            // The queue's iterator supports remove(); ids of the old texture still waiting are
            // discarded so they are not drawn, while negative commands stay in place.
            for (Iterator<Long> it = mLBQ.iterator(); it.hasNext(); ) {
                if (it.next() >= 0) it.remove();
            }
            if (isVulkan && textureId != 0 && texWidth != 0 && texHeight != 0) {
                VulkanRTSdk.getInstance().SetRTVkImage(textureId, texWidth, texHeight);
            }
        }
    }

    /**
     * Static nested class, so it reaches the outer class only through the static queue and
     * listener. It alone owns and touches the EGL objects below.
     */
    private static class GetDataThread extends Thread{

        private EglCore mEglCore;
        private OffscreenSurface mOffscreenSurface;
        private WindowSurface mEncoderBlitWinSurface;
        private FullFrameRect mFullFrameBlit;

        int mWidth;
        int mHeight;
        Surface mEncoderSurface;
        /**
         * Stays the identity matrix, so the blit applies no texture-coordinate transform.
         */
        private final float[] mTmpMatrix = new float[16];

        private boolean isVulkan = false;


        public GetDataThread(int width, int height, Surface windowSurface){

            mWidth = width;
            mHeight = height;
            mEncoderSurface = windowSurface;//绑定到编码器的Surface

            Matrix.setIdentityM(mTmpMatrix, 0);//mTmpMatrix初始化完成

            // Read once at construction, so a later change to the setting does not switch the
            // worker's path.
            isVulkan = UserSettings.getInt(UserSettings.KEY_GAME_RENDER_API, RecorderTypeMgr.ENV_OpenGL) == RecorderTypeMgr.ENV_Vulkan;

        }

        @Override
        public void run() {

            LogUtil.i(TAG , "GetRenderTextureDataThread start");

            try {
                while (true) {
                    // Blocks until an entry is available. Only SHUT_DOWN or an interrupt ends the
                    // loop, and neither frees the GL or Vulkan resources.
                    long getValue = mLBQ.take();
                    if (getValue == CREATE_BIT_WIN_SURFACE) {
                        createEncoderBlitWinSurface();
                    } else if (getValue == RELEASE) {
                        release();
                    } else if(getValue == SHUT_DOWN){
                        break;
                    }else {
                        drawFrameToEncoderSurface(getValue);
                    }
                }
            }catch (InterruptedException e){
                LogUtil.i(TAG , "Error:" + e.getMessage());
            }
        }


        public void createEncoderBlitWinSurface(){
            if (isVulkan){
                createEncoderBlitWinSurface_Vulkan();
            }else {
                createEncoderBlitWinSurface_OpenGL();
            }
        }


        public void createEncoderBlitWinSurface_OpenGL(){

            // A repeat create command is ignored. release_OpenGL sets mEglCore back to null, so
            // creating again after a release rebuilds everything.
            if(mEglCore != null){//create once
                return;
            }

            try {
                // The game's render context, stored in settings, is shared so the game's texture
                // names can be sampled in this context.
                mEglCore = EglCore.createShared((EGLContext) UserSettings.getObject(UserSettings.KEY_SHARE_RENDER_CONTEXT), 3);
                mOffscreenSurface = new OffscreenSurface(mEglCore, mWidth , mHeight);
            }catch (Exception e) {
                mListener.onOffScreenSurfaceFail();
                LogUtil.e(TAG, e.getMessage());
                return;
            }

            try{
                // A context must be current before the blit program and its texture state are
                // created; the offscreen surface provides that before the window surface exists.
                mOffscreenSurface.makeCurrent();
                //EncoderSurface
                mFullFrameBlit = createFullFrameBlit();//创建一个绘制矩形渲染类
                mEncoderBlitWinSurface = new WindowSurface(mEglCore, mEncoderSurface, false);//创建用于编码器的WindowSurface

            }catch (Exception e){
                mListener.onCreateWindowSurfaceFail();
                return;
            }

            // Success is reported only after both the EGL stage and the surface stage have
            // finished without an exception.
            mListener.onStartSuccess();

        }

        public void createEncoderBlitWinSurface_Vulkan(){

            try{
                // Init returning false and Init throwing are reported through different listener
                // callbacks.
                if (!VulkanRTSdk.getInstance().Init()) {

                    mListener.onCreateVulkanDisplayFail();
                    return;
                }

            }catch (Exception e){
                mListener.onCreateWindowSurfaceFail();
                return;
            }
            mListener.onStartSuccess();
        }

        public void drawFrameToEncoderSurface(long capTexId) {

            if(isVulkan) drawFrameToEncoderSurface_Vulkan(capTexId);
            else drawFrameToEncoderSurface_OpenGL(capTexId);

        }

        public void drawFrameToEncoderSurface_OpenGL(long capTexId) {//绘制自定义纹理id
            // Ids <= 0 are skipped. Frames that arrive before the CREATE command, while
            // mEncoderBlitWinSurface is still null, are dropped.
            if (capTexId > 0) {
                try {
                    if (mEncoderBlitWinSurface != null) {

                        mEncoderBlitWinSurface.makeCurrent();

                        GLES20.glViewport(0, 0, mWidth, mHeight);
                        // The id travels as a long so negative commands fit in the same queue; GL
                        // texture names are ints, hence the cast.
                        mFullFrameBlit.drawFrame((int) capTexId, mTmpMatrix);

                        //设置当前帧时间戳
                        mEncoderBlitWinSurface.setPresentationTime(System.nanoTime());

                        //switch the current rendering buffer, can use swapBuffers to submit the current frame of data
                        mEncoderBlitWinSurface.swapBuffers();
                    }
                }catch (Exception e){
                    LogUtil.e(TAG,e.getMessage());
                }
            }
        }

        public void drawFrameToEncoderSurface_Vulkan(long capTexId) {//绘制自定义纹理id
            // The id is ignored; the SDK renders whatever image was last registered with
            // SetRTVkImage.
            VulkanRTSdk.getInstance().Render();
        }

        public FullFrameRect createFullFrameBlit() {
            if(mFullFrameBlit != null) return mFullFrameBlit;

            int colorFormat = UserSettings.getInt(UserSettings.KEY_GAME_COLOR_SPACE,RecorderTypeMgr.ColorSpace_Gamma);
            boolean revert = UserSettings.getBoolean(UserSettings.KEY_CAPTURE_TEXTURE_FLIP_Y,false);

            Texture2dProgram.ProgramType programType;
            // Any format other than BGRA takes the RGBA branch. For example, BGRA with a non-gamma
            // color space and flip set gives TEXTURE_2D_BGRA_GAMMA_CORRECTION_YFLIP.
            int textureFormat = UserSettings.getInt(UserSettings.KEY_CAPTURE_TEXTURE_FORMAT,RecorderTypeMgr.TYPE_CAPTURE_TEXTURE_FORMAT_RGBA);
            // Format TYPE_CAPTURE_TEXTURE_FORMAT_BGRA selects the BGRA programs, ColorSpace_Gamma
            // the plain color programs; revert picks the Y-flipped variant.
            if(textureFormat == RecorderTypeMgr.TYPE_CAPTURE_TEXTURE_FORMAT_BGRA){
                if(colorFormat == RecorderTypeMgr.ColorSpace_Gamma) {
                    programType = revert ? Texture2dProgram.ProgramType.TEXTURE_2D_BGRA_YFLIP :
                            Texture2dProgram.ProgramType.TEXTURE_2D_BGRA;

                }else {
                    programType = revert ? Texture2dProgram.ProgramType.TEXTURE_2D_BGRA_GAMMA_CORRECTION_YFLIP :
                            Texture2dProgram.ProgramType.TEXTURE_2D_BGRA_GAMMA_CORRECTION;
                }
            }else{

                if(colorFormat == RecorderTypeMgr.ColorSpace_Gamma) {
                    programType = revert ? Texture2dProgram.ProgramType.TEXTURE_2D_YFLIP :
                            Texture2dProgram.ProgramType.TEXTURE_2D;
                }else {
                    programType = revert ? Texture2dProgram.ProgramType.TEXTURE_2D_GAMMA_CORRECTION_YFLIP :
                            Texture2dProgram.ProgramType.TEXTURE_2D_GAMMA_CORRECTION;
                }
            }

            return new FullFrameRect(new Texture2dProgram(programType));
        }

        public void release() {
            if(isVulkan){
                release_Vulkan();
            } else{
                release_OpenGL();
            }
        }
        public void release_OpenGL() {

            // Surfaces and the program are released before mEglCore, which they were created with.
            // Each field is nulled so a repeat release is harmless and a later create starts over.
            if (mEncoderBlitWinSurface != null) {
                mEncoderBlitWinSurface.release();
                mEncoderBlitWinSurface = null;
            }

            if(mOffscreenSurface != null){
                mOffscreenSurface.release();
                mOffscreenSurface = null;
            }

            if (mFullFrameBlit != null) {
                mFullFrameBlit.release(true);
                mFullFrameBlit = null;
            }

            if (mEglCore != null) {
                mEglCore.release();
                mEglCore = null;
            }


        }

        public void release_Vulkan() {

            VulkanRTSdk.getInstance().CleanUp();
        }

    }

}
