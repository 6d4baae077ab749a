package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout;

import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2Bound2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One layer of a layout: a textured quad placed in fractions of the surface.
 */
public class GL2Slice
{
    protected final GL2Layout mLayout;
    protected final String    mRootName;
    // centre and size, as fractions of the surface
    protected final float     mX, mY, mW, mH;
    // time, value pairs, interpolated over the layout time
    protected final float[]   mAlphaKeys;
    // texture widths per second of the pool's "time"
    protected final float     mScrollSpeed;
    // share of the controller's pan that moves this layer
    protected final float     mParallax;
    protected float           mScale = 1f;
    protected int             mTexture;

    GL2Slice(GL2Layout layout, JSONObject json) throws JSONException
    {
        mLayout = layout;
        mRootName = json.optString("root", "");
        mX = (float) json.getDouble("x");
        mY = (float) json.getDouble("y");
        mW = (float) json.getDouble("w");
        mH = (float) json.getDouble("h");
        JSONArray keys = json.optJSONArray("alpha");
        if (keys == null) {
            mAlphaKeys = new float[] { 0f, (float) json.optDouble("alpha", 1) };
        }
        else {
            mAlphaKeys = new float[keys.length() * 2];
            for (int i = 0; i < keys.length(); i++) {
                mAlphaKeys[i * 2] = (float) keys.getJSONArray(i).getDouble(0);
                mAlphaKeys[i * 2 + 1] = (float) keys.getJSONArray(i).getDouble(1);
            }
        }
        mScrollSpeed = (float) json.optDouble("scroll", 0);
        mParallax = (float) json.optDouble("parallax", 0);
    }

    public void glSetTexture(int texture) { mTexture = texture; }

    public void setScale(float scale) { mScale = scale; }

    /**
     * The alpha at the layout's time: the first key before it, the last after it, linear between.
     */
    public float getAlpha()
    {
        float time = mLayout.mTime;
        for (int i = 0; i < mAlphaKeys.length; i += 2) {
            if (time < mAlphaKeys[i]) {
                if (i == 0) {
                    return mAlphaKeys[1];
                }
                float f = (time - mAlphaKeys[i - 2]) / (mAlphaKeys[i] - mAlphaKeys[i - 2]);
                return mAlphaKeys[i - 1] + f * (mAlphaKeys[i + 1] - mAlphaKeys[i - 1]);
            }
        }
        return mAlphaKeys[mAlphaKeys.length - 1];
    }

    /**
     * The pixel rect, scaled about its centre and moved by the layout's pan.
     */
    public GL2Bound2 getBound()
    {
        float cx = (mX + mParallax * mLayout.mPan) * mLayout.mWidth;
        float cy = mY * mLayout.mHeight;
        float hw = mW * mScale * mLayout.mWidth / 2f;
        float hh = mH * mScale * mLayout.mHeight / 2f;
        return new GL2Bound2(cx - hw, cy - hh, cx + hw, cy + hh);
    }
}
