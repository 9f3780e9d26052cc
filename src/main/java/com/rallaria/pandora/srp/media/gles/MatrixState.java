/*
 * Holds one process-wide set of static matrices for GLES drawing and combines them into the
 * model-view-projection matrix a shader needs. Model, view and projection start as identity.
 * Translate, rotate and scale multiply into the model matrix in place, so their effects build up,
 * while scaleM rebuilds it from identity with only the scale. setLookAtM and the two projection
 * setters replace their matrix outright.
 */
package com.rallaria.pandora.srp.media.gles;

import android.opengl.Matrix;

public class MatrixState {

    private static float[] mModelView = new float[16];

    private static float[] mViewMatrix = new float[16];

    private static float[] mProjMatrix = new float[16];

    private static float[] mMVPMatrix = new float[16];

    private static float[] indentityM = new float[16];

    static {

        Matrix.setIdentityM(mModelView, 0);

        Matrix.setIdentityM(mViewMatrix, 0);

        Matrix.setIdentityM(mProjMatrix, 0);

        Matrix.setIdentityM(indentityM, 0);

    }

    public static float[] getFinalMatrix() {
        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelView, 0);
        // Multiplying projection by view-times-model applies the model transform first, then view,
        // then projection; the array returned is the shared field, so the next call overwrites
        // what an earlier caller holds.
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);
        return mMVPMatrix;
    }

    public static void rotate(float angle, float x, float y, float z) {
        Matrix.rotateM(mModelView, 0, angle, x, y, z);
    }

    public static void scale(float x, float y, float z) {
        Matrix.scaleM(mModelView, 0, x, y, z);
    }

    public static void scaleM(float x, float y, float z) {
        Matrix.scaleM(mModelView, 0, indentityM, 0, x, y, z);
    }

    public static void setLookAtM(float ex, float ey, float ez, float cx, float cy, float cz, float ux, float uy, float uz) {
        Matrix.setLookAtM(mViewMatrix, 0, ex, ey, ez, cx, cy, cz, ux, uy, uz);
    }

    public static void setProjectFrustuM(float l, float r, float b, float t, float n, float f) {
        Matrix.frustumM(mProjMatrix, 0, l, r, b, t, n, f);
    }

    public static void setProjectOrthoM(float l, float r, float b, float t, float n, float f) {
        Matrix.orthoM(mProjMatrix, 0, l, r, b, t, n, f);
    }

    public static void translate(float x, float y, float z) {
        Matrix.translateM(mModelView, 0, x, y, z);
    }

}
