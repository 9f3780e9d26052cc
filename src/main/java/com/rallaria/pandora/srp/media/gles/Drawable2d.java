package com.rallaria.pandora.srp.media.gles;

import java.nio.FloatBuffer;

/**
 * Vertex and texture coordinates of a 2D shape drawn as a triangle strip.
 */
public class Drawable2d {
    public enum Prefab {
        RECTANGLE, FULL_RECTANGLE
    }

    private static final float[] RECTANGLE_COORDS = {-0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f};
    private static final float[] FULL_RECTANGLE_COORDS = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    private static final float[] TEX_COORDS = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};

    final FloatBuffer mVertexArray;
    final FloatBuffer mTexCoordArray = GlUtil.createFloatBuffer(TEX_COORDS);
    final int mVertexCount = 4;
    final int mCoordsPerVertex = 2;

    public Drawable2d(Prefab shape) {
        mVertexArray = GlUtil.createFloatBuffer(shape == Prefab.RECTANGLE ? RECTANGLE_COORDS : FULL_RECTANGLE_COORDS);
    }
}
