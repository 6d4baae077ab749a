/*
 * Draws a three-layer animated layout, built from the JSON asset batteryCharging.json, with a
 * battery image, a repeating tile and a flare image bound to its layers. Each surface change
 * deletes and regenerates the three GL textures, resizes the layout and binds each texture to its
 * layer. After that, update advances the layout's timeline and onBeforeWaterDraw draws it.
 * onSurfaceChanged must run before the first draw, because the layers get their textures only
 * there.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems;

import android.content.Context;

import com.pelderen.livewallpaper.tb_wallpaper.R;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Layout;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2LayoutFactory;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import javax.microedition.khronos.opengles.GL10;

public class GLBatteryCharging extends GLSystem
{
    protected GL2Layout mLayout;

    /**
     * Slot indexes into mGLTextures. GL_TEXTURE_COUNT sizes that array and is the count passed to
     * glDeleteTextures and glGenTextures, so a new slot needs a lower index and a larger count.
     */
    protected static int GL_TEXTURE_BATTERY    = 0;
    protected static int GL_TEXTURE_HEX_TILE   = 1;
    protected static int GL_TEXTURE_FLARE      = 2;
    protected static int GL_TEXTURE_COUNT      = 3;
    protected        int[] mGLTextures         = new int[GL_TEXTURE_COUNT];

    /**
     * Layer indexes passed to mLayout.getLayer. The JULIA layer is given the hex tile texture, not
     * a texture of its own.
     */
    protected static int LAYOUT_BATTERY        = 0;
    protected static int LAYOUT_JULIA          = 1;
    protected static int LAYOUT_FLARE          = 2;

    public GLBatteryCharging(int engineId, GL2VarPool globalVarPool, Context context)
    {
        super(engineId, globalVarPool, context);
        mLayout = GL2LayoutFactory.build(context, "gllayouts/batteryCharging.json", mGlobalVarPool);
    }


    @Override
    public void onSurfaceCreated(GL10 gl)
    {
        super.onSurfaceCreated(gl);
    }


    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        super.onSurfaceChanged(gl, width, height);

        // set textures
        gl.glDeleteTextures(GL_TEXTURE_COUNT, mGLTextures, 0);
        gl.glGenTextures(GL_TEXTURE_COUNT, mGLTextures, 0);

        fillGLTextureWithResource(gl, mGLTextures[GL_TEXTURE_BATTERY],   R.drawable.battery_charging, GL10.GL_CLAMP_TO_EDGE, GL10.GL_CLAMP_TO_EDGE);
        // Only the tile uses GL_REPEAT, so texture coordinates past 1 wrap and repeat it. The
        // battery and flare images are clamped at their edges.
        fillGLTextureWithResource(gl, mGLTextures[GL_TEXTURE_HEX_TILE],  R.drawable.hex_tile,         GL10.GL_REPEAT,        GL10.GL_REPEAT);
        fillGLTextureWithResource(gl, mGLTextures[GL_TEXTURE_FLARE],     R.drawable.hpotter_flare,     GL10.GL_CLAMP_TO_EDGE, GL10.GL_CLAMP_TO_EDGE);

        // set layout
        mLayout.onSurfaceChange(mEngineId, width, height, false, true);

        // Layers are rebound on every surface change because glGenTextures may have returned
        // different names than the last time.
        mLayout.getLayer(LAYOUT_BATTERY).glSetTexture(mGLTextures[GL_TEXTURE_BATTERY]);
        mLayout.getLayer(LAYOUT_JULIA).glSetTexture(mGLTextures[GL_TEXTURE_HEX_TILE]);
        mLayout.getLayer(LAYOUT_FLARE).glSetTexture(mGLTextures[GL_TEXTURE_FLARE]);
    }


    @Override
    public void update(GL10 glUnused, float elapsedTimeSec)
    {
        super.update(glUnused, elapsedTimeSec);
        mLayout.update(elapsedTimeSec, true);
    }


    @Override
    public void onBeforeWaterDraw(GL10 glUnused)
    {
        super.onBeforeWaterDraw(glUnused);

        mLayout.draw();
    }
}
