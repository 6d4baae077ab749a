package com.pelderen.livewallpaper.tb_wallpaper.glsystems;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLUtils;
import android.view.MotionEvent;

import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import javax.microedition.khronos.opengles.GL10;

/**
 * Base of the GL overlay systems an engine lays over the native scene. Every hook is called on
 * the GL thread and does nothing here.
 */
public class GLSystem
{
    protected int        mEngineId;
    protected GL2VarPool mGlobalVarPool;
    protected Context    mContext;

    public GLSystem(int engineId, GL2VarPool globalVarPool, Context context)
    {
        mEngineId = engineId;
        mGlobalVarPool = globalVarPool;
        mContext = context;
    }

    public void onSurfaceCreated(GL10 gl) {}
    public void onSurfaceChanged(GL10 gl, int width, int height) {}
    public void update(GL10 gl, float elapsedTimeSec) {}
    public void onTouch(MotionEvent event) {}
    public void onAfterBkgDraw(GL10 gl) {}
    public void onBeforeWaterDraw(GL10 gl) {}
    public void onAfterWaterDraw(GL10 gl) {}
    public void onAfterDraw(GL10 gl) {}

    /**
     * Decodes a drawable at its own size.
     */
    protected Bitmap getBitmap(int resId, boolean mutable)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inMutable = mutable;
        return BitmapFactory.decodeResource(mContext.getResources(), resId, options);
    }

    protected void fillGLTextureWithResource(GL10 gl, int texture, int resId, int wrapS, int wrapT)
    {
        // GL keeps its own copy, so the decoded bitmap is freed at once, as SlideshowCachedImages does.
        Bitmap bitmap = getBitmap(resId, false);
        fillGLTextureWithBitmap(gl, texture, bitmap, wrapS, wrapT);
        bitmap.recycle();
    }

    /**
     * Uploads a bitmap into a texture name with linear filters and the given wraps.
     */
    public static void fillGLTextureWithBitmap(GL10 gl, int texture, Bitmap bitmap, int wrapS, int wrapT)
    {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, wrapS);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, wrapT);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    protected void fillGLTextureWithWhite(GL10 gl, int texture)
    {
        Bitmap white = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        fillGLTextureWithBitmap(gl, texture, white, GL10.GL_CLAMP_TO_EDGE, GL10.GL_CLAMP_TO_EDGE);
    }
}
