package com.rallaria.pandora.srp.media.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Shader program drawing one texture: 2D or external (OES), optionally with the red and blue
 * channels swapped (BGRA input), gamma-encoded (linear colour space input) or flipped vertically.
 */
public class Texture2dProgram {
    public enum ProgramType {
        TEXTURE_2D(false, false, false, false),
        TEXTURE_2D_YFLIP(false, false, false, true),
        TEXTURE_2D_GAMMA_CORRECTION(false, false, true, false),
        TEXTURE_2D_GAMMA_CORRECTION_YFLIP(false, false, true, true),
        TEXTURE_2D_BGRA(false, true, false, false),
        TEXTURE_2D_BGRA_YFLIP(false, true, false, true),
        TEXTURE_2D_BGRA_GAMMA_CORRECTION(false, true, true, false),
        TEXTURE_2D_BGRA_GAMMA_CORRECTION_YFLIP(false, true, true, true),
        TEXTURE_EXT(true, false, false, false),
        TEXTURE_EXT_GAMMA_CORRECTION(true, false, true, false);

        final boolean ext, bgra, gamma, yFlip;

        ProgramType(boolean ext, boolean bgra, boolean gamma, boolean yFlip) {
            this.ext = ext;
            this.bgra = bgra;
            this.gamma = gamma;
            this.yFlip = yFlip;
        }
    }

    private final int mTextureTarget;
    private int mProgramHandle;
    private final int muMVPMatrixLoc;
    private final int muTexMatrixLoc;
    private final int maPositionLoc;
    private final int maTextureCoordLoc;

    public Texture2dProgram(ProgramType programType) {
        mTextureTarget = programType.ext ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        String vertex = "uniform mat4 uMVPMatrix;\nuniform mat4 uTexMatrix;\n"
                + "attribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying vec2 vTextureCoord;\n"
                + "void main() {\n    gl_Position = uMVPMatrix * aPosition;\n"
                + "    vec2 tc = (uTexMatrix * aTextureCoord).xy;\n"
                + (programType.yFlip ? "    tc.y = 1.0 - tc.y;\n" : "")
                + "    vTextureCoord = tc;\n}\n";
        String fragment = (programType.ext ? "#extension GL_OES_EGL_image_external : require\n" : "")
                + "precision mediump float;\nvarying vec2 vTextureCoord;\n"
                + (programType.ext ? "uniform samplerExternalOES sTexture;\n" : "uniform sampler2D sTexture;\n")
                + "void main() {\n    vec4 c = texture2D(sTexture, vTextureCoord);\n"
                + (programType.bgra ? "    c = c.bgra;\n" : "")
                + (programType.gamma ? "    c.rgb = pow(c.rgb, vec3(1.0 / 2.2));\n" : "")
                + "    gl_FragColor = c;\n}\n";
        mProgramHandle = GlUtil.createProgram(vertex, fragment);
        maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
        muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexMatrix");
    }

    public void release() {
        GLES20.glDeleteProgram(mProgramHandle);
        mProgramHandle = -1;
    }

    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(mTextureTarget, textures[0]);
        GLES20.glTexParameterf(mTextureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(mTextureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int vertexCount, int coordsPerVertex,
                     float[] texMatrix, FloatBuffer texBuffer, int textureId) {
        GLES20.glUseProgram(mProgramHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, textureId);
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(maPositionLoc);
        GLES20.glVertexAttribPointer(maPositionLoc, coordsPerVertex, GLES20.GL_FLOAT, false,
                coordsPerVertex * 4, vertexBuffer);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        GLES20.glBindTexture(mTextureTarget, 0);
        GLES20.glUseProgram(0);
    }
}
