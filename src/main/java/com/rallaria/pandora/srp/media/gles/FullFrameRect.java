package com.rallaria.pandora.srp.media.gles;

/**
 * Draws a texture over the whole viewport.
 */
public class FullFrameRect {
    private final Drawable2d mRectDrawable = new Drawable2d(Drawable2d.Prefab.FULL_RECTANGLE);
    private Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    /**
     * @param doEglCleanup also delete the program; needs its EGL context current
     */
    public void release(boolean doEglCleanup) {
        if (mProgram != null) {
            if (doEglCleanup) {
                mProgram.release();
            }
            mProgram = null;
        }
    }

    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        mProgram.draw(GlUtil.IDENTITY_MATRIX, mRectDrawable.mVertexArray, mRectDrawable.mVertexCount,
                mRectDrawable.mCoordsPerVertex, texMatrix, mRectDrawable.mTexCoordArray, textureId);
    }
}
