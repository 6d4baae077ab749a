/*
 * Holds the layers of one layout file, a layout clock and a horizontal pan, and draws the layers
 * with a small GLES20 program. The factory fills it through addSlice, which also groups layers by
 * root name. onSurfaceChange must run in the GL context before draw, because it records the
 * surface size and builds the program. update advances the layout time that drives each layer's
 * alpha and eases the pan back toward zero while no finger is down; draw reads the shared pool's
 * time to scroll textures.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout;

import android.opengl.GLES20;
import android.view.MotionEvent;

import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2Bound2;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2GlobalVarPool;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Layers read from a layout file, drawn with GLES20 as alpha-blended textured quads. A touch
 * controller pans the layers that declare a parallax factor.
 */
public class GL2Layout
{
    /**
     * Positions arrive already in clip space, so the vertex shader only passes them on; the
     * fragment shader scales the texel's alpha by the layer's alpha.
     */
    protected static final String VERTEX_SHADER =
            "attribute vec2 aPos; attribute vec2 aUv; varying vec2 vUv;"
          + "void main() { vUv = aUv; gl_Position = vec4(aPos, 0.0, 1.0); }";
    protected static final String FRAGMENT_SHADER =
            "precision mediump float; uniform sampler2D uTex; uniform float uAlpha; varying vec2 vUv;"
          + "void main() { vec4 c = texture2D(uTex, vUv); gl_FragColor = vec4(c.rgb, c.a * uAlpha); }";

    // share of the pan given back per second once the finger is up
    protected static final float  PAN_EASE_PER_SEC = 4f;

    /**
     * The shared pool whose time scrolls textures, separate from mTime, which drives the alpha
     * keys.
     */
    protected final GL2VarPool    mVarPool;
    // seconds; 0 for a layout whose time animation never ends
    protected final float         mDuration;
    /**
     * Draw order is insertion order, which the factory keeps equal to the file's layer order;
     * getLayer indexes this list.
     */
    protected final List<GL2Slice> mSlices = new ArrayList<>();
    protected final HashMap<String, GL2SliceRoot> mRoots = new HashMap<>();
    protected float               mTime;

    /**
     * They start at 1, so dividing by width or height before the first surface change never
     * divides by zero.
     */
    protected int                 mWidth = 1, mHeight = 1;
    protected boolean             mMirrorX, mFlipY;
    protected int                 mProgram, mPosHandle, mUvHandle, mAlphaHandle;
    /**
     * Four vertices of four floats at 4 bytes each, reused for every layer so drawing allocates
     * nothing.
     */
    protected final FloatBuffer   mQuad = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    // horizontal pan, as a fraction of the surface width
    protected float               mPan, mTouchStartX, mTouchStartPan;
    protected boolean             mTouching;

    GL2Layout(GL2VarPool varPool, float duration)
    {
        mVarPool = varPool;
        mDuration = duration;
    }

    void addSlice(GL2Slice slice)
    {
        mSlices.add(slice);
        // Layers without a root name share the root stored under the empty name.
        GL2SliceRoot root = mRoots.get(slice.mRootName);
        if (root == null) {
            root = new GL2SliceRoot();
            mRoots.put(slice.mRootName, root);
        }
        root.mSlices.add(slice);
    }

    public GL2Slice getLayer(int index) { return mSlices.get(index); }

    public GL2SliceRoot getRoot(String name) { return mRoots.get(name); }

    public void resetTime() { mTime = 0f; }

    /**
     * A duration of 0 never finishes; e.g. a duration of 2 finishes once update has added up 2
     * seconds, until resetTime.
     */
    public boolean isTimeAnimFinished() { return mDuration > 0f && mTime >= mDuration; }

    public void update(float seconds, boolean updateController)
    {
        mTime += seconds;
        if (updateController) {
            updateController(seconds);
        }
    }

    public void updateController(float seconds)
    {
        if (!mTouching) {
            // Removes a share of the pan each frame, capped at all of it so a long frame cannot
            // overshoot zero; e.g. a pan of 0.1 over 0.05 s loses 20%, leaving 0.08.
            mPan -= mPan * Math.min(1f, seconds * PAN_EASE_PER_SEC);
        }
    }

    public void onTouch(MotionEvent event)
    {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouching = true;
                mTouchStartX = event.getX();
                // The drag starts from the current pan, so a new touch continues from a partly
                // eased position.
                mTouchStartPan = mPan;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouching) {
                    // Drag distance divided by surface width; e.g. 270 px on a 1080 px wide
                    // surface adds 0.25.
                    mPan = mTouchStartPan + (event.getX() - mTouchStartX) / mWidth;
                }
                break;
            // Lifting or cancelling hands the pan back to the easing in updateController.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouching = false;
                break;
        }
    }

    /**
     * Sizes the layers for the new surface and builds the GL program in its context.
     * @param mirrorX draws every texture mirrored left to right
     * @param flipY   puts a texture's first row at the top, as GLUtils uploads bitmaps top row first
     */
    public void onSurfaceChange(int engineId, int width, int height, boolean mirrorX, boolean flipY)
    {
        mWidth = width;
        mHeight = height;
        mMirrorX = mirrorX;
        mFlipY = flipY;

        // Any earlier program is deleted before a new one is built, so each surface change leaves
        // one program.
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
        }
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
        // Locations are looked up after linking and reused by every draw.
        mPosHandle = GLES20.glGetAttribLocation(mProgram, "aPos");
        mUvHandle = GLES20.glGetAttribLocation(mProgram, "aUv");
        mAlphaHandle = GLES20.glGetUniformLocation(mProgram, "uAlpha");
    }

    protected static int compileShader(int type, String source)
    {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Draws each layer that has a texture and shows, in file order.
     */
    public void draw()
    {
        GLES20.glUseProgram(mProgram);
        // Each layer blends over what is already drawn, weighted by its alpha.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glEnableVertexAttribArray(mPosHandle);
        GLES20.glEnableVertexAttribArray(mUvHandle);

        float time = mVarPool.get(GL2GlobalVarPool.TIME);
        for (GL2Slice slice : mSlices) {
            float alpha = slice.getAlpha();
            // Layers with no texture yet, or fully faded out, are skipped.
            if (slice.mTexture == 0 || alpha <= 0f) {
                continue;
            }
            GL2Bound2 b = slice.getBound();
            // Pixels to clip space: x from 0..width becomes -1..1, and y is inverted because
            // pixels grow downward while clip y grows upward; e.g. left 270 on a 1080 px wide
            // surface gives -0.5.
            float l = b.left / mWidth * 2f - 1f, r = b.right / mWidth * 2f - 1f;
            float t = 1f - b.top / mHeight * 2f, bt = 1f - b.bottom / mHeight * 2f;
            // U spans one texture width, offset by speed times the pool time, so a nonzero speed
            // slides the image across the quad.
            float u0 = slice.mScrollSpeed * time, u1 = u0 + 1f;
            if (mMirrorX) {
                float u = u0; u0 = u1; u1 = u;
            }
            // With flipY, the texture's first row goes to the top vertices.
            float vt = mFlipY ? 0f : 1f, vb = 1f - vt;

            // a triangle strip of x, y, u, v: bottom left, bottom right, top left, top right
            mQuad.position(0);
            mQuad.put(l).put(bt).put(u0).put(vb).put(r).put(bt).put(u1).put(vb)
                 .put(l).put(t).put(u0).put(vt).put(r).put(t).put(u1).put(vt);
            mQuad.position(0);
            GLES20.glVertexAttribPointer(mPosHandle, 2, GLES20.GL_FLOAT, false, 16, mQuad);
            // The stride of 16 bytes skips the other pair, and position 2 starts the uv reads two
            // floats into each vertex.
            mQuad.position(2);
            GLES20.glVertexAttribPointer(mUvHandle, 2, GLES20.GL_FLOAT, false, 16, mQuad);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, slice.mTexture);
            GLES20.glUniform1f(mAlphaHandle, alpha);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
    }
}
