package com.rallaria.pandora.srp.media.gles;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * EGL window surface, which can be created from a {@link Surface} or a
 * {@link SurfaceTexture}.
 */
public class WindowSurface extends EglSurfaceBase {

    private Surface mSurface;
    private boolean mReleaseSurface;

    /**
     * Associates an EGL surface with the native window surface. The Surface is
     * saved so that we can release it.
     * <p>
     * Set releaseSurface to true if you want the Surface to be released when
     * release() is called. This is convenient, but can interfere with framework
     * classes that expect to manage the Surface themselves (e.g.
     * if you release a {@link android.view.SurfaceView}, its Surface is
     * destroyed too).
     *
     * @param eglCore        the {@link EglCore}
     * @param surface        the {@link Surface} to render into
     * @param releaseSurface Whether the surface will be released when
     *                       {@link #release()} is called.
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        // The base class must hold the core before createWindowSurface can build the EGL surface
        // on it.
        super(eglCore);
        createWindowSurface(surface);
        // Saved after creation so recreate() can build a new EGL surface on the same window.
        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }

    /**
     * Associates an EGL surface with the SurfaceTexture.
     */
    public WindowSurface(EglCore eglCore, SurfaceTexture surfaceTexture) {
        super(eglCore);
        // No Surface is stored here, so recreate() throws and release() frees only the EGL
        // surface.
        createWindowSurface(surfaceTexture);
    }

    /**
     * Creates a new EGL surface for the saved Surface on the given EGL core.
     *
     * @param newEglCore egl core
     */
    public void recreate(EglCore newEglCore) {
        // Only the Surface case is supported; a SurfaceTexture is not kept.
        if (mSurface == null) {
            throw new RuntimeException("not yet implemented for SurfaceTexture");
        }
        // Assumes the old EGL surface was already released; only the core reference is swapped
        // here.
        mEglCore = newEglCore; // switch to new core
        createWindowSurface(mSurface); // create new surface
    }

    public void release() {
        // The EGL surface is released before the Surface it wraps.
        releaseEglSurface();
        // Only a saved Surface is released here.
        if (mSurface != null) {
            if (mReleaseSurface) {
                mSurface.release();
            }
            // Cleared even when not released, so a second release() leaves the Surface alone.
            mSurface = null;
        }
    }
}
