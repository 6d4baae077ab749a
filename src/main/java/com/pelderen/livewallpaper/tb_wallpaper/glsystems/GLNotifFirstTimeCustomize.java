/*
 * Draws a pulsing bubble with a caption over the wallpaper and opens MainActivity when it is
 * tapped. The main thread sets the drawable, caption and scale range, and update on the GL thread
 * builds the texture from them the first time a text id is set, advances the layout and pulses the
 * layer's scale. setEmpty tells the GL thread to free the texture, and from then on nothing is
 * drawn and taps are ignored. onSurfaceCreated clears the texture name so a new context gets its
 * texture rebuilt on the next update, and onSurfaceChanged resizes the layout.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.MainActivity;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Layout;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2LayoutFactory;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SliceRoot;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2GlobalVarPool;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import javax.microedition.khronos.opengles.GL10;

/**
 * A pulsing "customize me" bubble shown until the user has opened the settings once. Tapping it
 * opens MainActivity.
 */
public class GLNotifFirstTimeCustomize extends GLSystem
{
    /**
     * The root name and layer index must match entries in the layout file: the root bounds taps,
     * and the layer takes the texture and scale.
     */
    protected static final String LAYOUT_ITEM_CUSTOMIZE_ME_NAME = "customizeMe";
    protected static final int    LAYOUT_LAYER_CUSTOMIZE_ME     = 0;
    // pulses per second
    protected static final float  PULSE_FREQUENCY               = 1f;

    protected GL2Layout    mLayout;
    protected GL2SliceRoot mCustomizeMeRoot;
    protected final int[]  mGLTextures = new int[1];

    // set on the main thread, turned into the texture on the GL thread
    protected volatile int mDrawableId, mTextId;
    /**
     * Volatile because it is written by setEmpty and read by update and onAfterDraw on the GL
     * thread.
     */
    protected volatile boolean mIsEmpty = false;
    /**
     * Both stay 1 until setScaleMinMax is called, so by default the bubble does not pulse.
     */
    protected float        mScaleMin = 1f, mScaleMax = 1f;

    public GLNotifFirstTimeCustomize(int engineId, GL2VarPool globalVarPool, Context context)
    {
        super(engineId, globalVarPool, context);
        // A missing or malformed layout asset makes the factory throw, so construction fails
        // instead of leaving mLayout unset.
        mLayout = GL2LayoutFactory.build(context, "gllayouts/notif_first_time_customize.json", globalVarPool);
        mCustomizeMeRoot = mLayout.getRoot(LAYOUT_ITEM_CUSTOMIZE_ME_NAME);
    }

    public void setConfig(Context context, int drawableId, int textId)
    {
        mDrawableId = drawableId;
        mTextId = textId;
    }

    public void setScaleMinMax(float min, float max)
    {
        mScaleMin = min;
        mScaleMax = max;
    }

    /**
     * Shows nothing more; the texture is freed on the GL thread's next update.
     */
    public void setEmpty()
    {
        mIsEmpty = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl)
    {
        super.onSurfaceCreated(gl);
        // A new context holds none of the old names: the texture is made again.
        mGLTextures[0] = 0;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        super.onSurfaceChanged(gl, width, height);
        // No mirroring, and flipY true because the texture comes from a bitmap uploaded top row
        // first.
        mLayout.onSurfaceChange(mEngineId, width, height, false, true);
    }

    @Override
    public void update(GL10 gl, float elapsedTimeSec)
    {
        super.update(gl, elapsedTimeSec);

        if (mIsEmpty) {
            // Deletes only once; afterwards the name is 0 and later updates just return.
            if (mGLTextures[0] != 0) {
                gl.glDeleteTextures(1, mGLTextures, 0);
                mGLTextures[0] = 0;
            }
            return;
        }

        // Built once per context, and only after setConfig has supplied a nonzero text id; until
        // then the layer keeps texture 0, which draw skips.
        if (mGLTextures[0] == 0 && mTextId != 0) {
            Bitmap bitmap = getBitmap(mDrawableId, true);
            // Decoded mutable because the caption is drawn into it before upload; text size 30 and
            // the shadow of radius 3 offset 5, 5 are in bitmap pixels.
            Utils.writeCenteredTextIntoBitmap(bitmap, 30, -1023, 3f, 5f, 5f, Color.BLACK, mContext.getString(mTextId));
            gl.glGenTextures(1, mGLTextures, 0);
            fillGLTextureWithBitmap(gl, mGLTextures[0], bitmap, GL10.GL_CLAMP_TO_EDGE, GL10.GL_CLAMP_TO_EDGE);
            mLayout.getLayer(LAYOUT_LAYER_CUSTOMIZE_ME).glSetTexture(mGLTextures[0]);
        }

        mLayout.update(elapsedTimeSec, true);
        // The phase comes from the shared pool's time, not the layout's own clock; at 1 pulse per
        // second one cycle spans a second of that time.
        double phase = 2.0 * Math.PI * PULSE_FREQUENCY * mGlobalVarPool.get(GL2GlobalVarPool.TIME);
        // 0.5 + 0.5·sin maps the phase into 0..1, so the scale swings between min and max; e.g.
        // min 1 and max 1.2 give 1.2 at a quarter second and 1 at three quarters.
        mLayout.getLayer(LAYOUT_LAYER_CUSTOMIZE_ME).setScale(mScaleMin + (mScaleMax - mScaleMin) * (float) (0.5 + 0.5 * Math.sin(phase)));
    }

    @Override
    public void onTouch(MotionEvent event)
    {
        super.onTouch(event);

        // Only a finger lifting inside the bubble counts.
        int action = event.getActionMasked();
        // The bound is the union of every layer under the root at its current scale and pan, so
        // the hit area grows and shrinks with the pulse.
        if (!mIsEmpty && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                && mCustomizeMeRoot.getExpandedBound().contains(event.getX(), event.getY())) {
            Intent intent = new Intent(mContext, MainActivity.class);
            // The context here is not an activity, so starting one needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    @Override
    public void onAfterDraw(GL10 gl)
    {
        super.onAfterDraw(gl);
        // Skipped once empty, since the texture may already have been deleted.
        if (!mIsEmpty) {
            mLayout.draw();
        }
    }
}
