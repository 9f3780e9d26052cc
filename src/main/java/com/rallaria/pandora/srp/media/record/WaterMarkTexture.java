/*
 * Draws a watermark image over the recorded frame with OpenGL ES. The constructor loads the image
 * named in user settings and uploads it as a texture. It sizes and places a sprite relative to the
 * frame, and builds a pixel-unit projection. draw blends the sprite onto the current target.
 * Nothing is drawn if the image could not be loaded.
 */
package com.rallaria.pandora.srp.media.record;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.gles.Drawable2d;
import com.rallaria.pandora.srp.media.gles.GlUtil;
import com.rallaria.pandora.srp.media.gles.Sprite2d;
import com.rallaria.pandora.srp.media.gles.Texture2dProgram;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class WaterMarkTexture{
	private static final String TAG = "PSR WaterMarkTexture";
	private static final boolean DEBUG = false;

	private int mTextureHandle;
	private Sprite2d mSprite2d;
	private Texture2dProgram mTexture2dProgram;
	private float[] mDisplayProjectionMatrix = new float[16];

	public WaterMarkTexture(int width, int height) {
		String watermarkSrc = UserSettings.getString(UserSettings.KEY_WATER_MARK_SRC);
		float xPos = UserSettings.getFloat(UserSettings.KEY_WATER_MARK_X, 1.f);
		float yPos = UserSettings.getFloat(UserSettings.KEY_WATER_MARK_Y, 1.f);
		// Positions are fractions of the frame. Values outside 0 to 1 fall back to 1, the far
		// corner.
		if(xPos < 0 || xPos > 1f){
			xPos = 1f;
		}
		if(yPos < 0 || yPos > 1f){
			yPos = 1f;
		}

		Bitmap watermarkBitmap = null;
		// External storage is tried first, then the app assets.
		if(watermarkSrc != null && !watermarkSrc.isEmpty()){
			watermarkBitmap = PathUtil.getImageFromExtStorage(SRCommon.getContext(), watermarkSrc);
			if(watermarkBitmap == null){
				watermarkBitmap = PathUtil.getImageFromAsset(SRCommon.getContext(), watermarkSrc);
			}
		}
		
		// Returning early leaves mSprite2d null, so draw later does nothing.
		if(watermarkBitmap == null){
			LogUtil.e(TAG, "getBitmapFromAsset failed.");
			return ;
		}
		mTextureHandle = GlUtil.createImageTexture(watermarkBitmap);
		mTexture2dProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D);
		Drawable2d mDrawable2d = new Drawable2d(Drawable2d.Prefab.RECTANGLE);
		mSprite2d = new Sprite2d(mDrawable2d);
		LogUtil.i(TAG, "width:" + width + ", height:" + height);
		LogUtil.i(TAG, "Bitmap Size:" + watermarkBitmap.getWidth() + ", " + watermarkBitmap.getHeight());

		// scale relative to a 960-pixel-wide base
		float scale = width / 960.0f;
		// A 1920-pixel-wide frame gives a scale of 2, so a 100x50 bitmap is drawn at 200x100.
		float w = scale * watermarkBitmap.getWidth();
		float h = scale * watermarkBitmap.getHeight();
		mSprite2d.setScale(w, h);

		float absX = width * xPos;
		float absY = height * yPos;
		float half_w = w / 2f;
		float half_h = h / 2f;
		// These branches keep the sprite, which is positioned by its center, inside the frame.
		// With width 1920, xPos 1 and w 200, absX is 1920 - 100 = 1820. With xPos 0 it is 0 + 100
		// = 100.
		if(absX > half_w){
			absX = absX - half_w;
		}else{
			absX += half_w;
		}
		if(absY > half_h){
			absY = absY - half_h;
		}else{
			absY += half_h;
		}
		mSprite2d.setPosition(absX, absY);
		mSprite2d.setTexture(mTextureHandle);

		// The projection uses pixel units with the origin at the bottom left, so yPos 1 puts the
		// mark at the top.
		Matrix.orthoM(mDisplayProjectionMatrix, 0, 0, width, 0, height, -1, 1);

		// The pixels now live in the GL texture, so the bitmap can be recycled.
		watermarkBitmap.recycle();
	}

	public void draw(){
		if(mSprite2d == null){
			return;
        }
		// Uses premultiplied-alpha blending. Blending is switched off after the draw so later
		// drawing is not affected.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glEnable(GLES20.GL_BLEND);
		mSprite2d.draw(mTexture2dProgram, mDisplayProjectionMatrix);
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	public void release(){
		LogUtil.i(TAG, "release");
		if (mTexture2dProgram != null) {
			mTexture2dProgram.release();
		}
		mTexture2dProgram = null;
		mTextureHandle = -1;
	}
}
