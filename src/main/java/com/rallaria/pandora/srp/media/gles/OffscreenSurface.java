package com.rallaria.pandora.srp.media.gles;

/**
 * Off-screen (pbuffer) EGL surface, used to have a current context before any window exists.
 */
public class OffscreenSurface extends EglSurfaceBase {
    public OffscreenSurface(EglCore eglCore, int width, int height) {
        super(eglCore);
        createOffscreenSurface(width, height);
    }

    public void release() {
        releaseEglSurface();
    }
}
