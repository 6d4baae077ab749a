/*
 * Runs one native engine through GLSurfaceView's renderer callbacks and lets a Java listener draw
 * between its passes. Each frame measures the time since the previous one and hands it to the
 * listener's update, then draws background, water and foreground natively, calling the listener
 * after each pass. Touch events go straight to native code without taking the lock.
 */
package com.pelderen.wallpapers;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.pelderen.livewallpaper.Native;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws one native engine's scene, calling its listener between the native passes. Its methods
 * are synchronized so that once release returns no listener call is made.
 */
public class TMERenderer implements GLSurfaceView.Renderer
{
    public interface Listener
    {
        void onSurfaceCreated(GL10 gl);
        void onSurfaceChanged(GL10 gl, int width, int height);
        void update(GL10 gl, float deltaTime);
        void onAfterBkgDraw(GL10 gl);
        void onBeforeWaterDraw(GL10 gl);
        void onAfterWaterDraw(GL10 gl);
        void onAfterDraw(GL10 gl);
    }

    private final int mEngineId;
    private Listener  mListener;
    // 0 until the first frame
    private long      mLastFrameMs;

    public TMERenderer(int engineId)
    {
        mEngineId = engineId;
    }

    public int getEngineId() { return mEngineId; }

    public synchronized void setListener(Listener listener) { mListener = listener; }

    public synchronized void release() { mListener = null; }

    public void onTouchEvent(MotionEvent event)
    {
        // Only the masked action and the event's x and y reach the engine.
        Native.onTouchEvent(mEngineId, event.getActionMasked(), event.getX(), event.getY());
    }

    @Override
    public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        Native.onSurfaceCreated(mEngineId);
        if (mListener != null) {
            mListener.onSurfaceCreated(gl);
        }
    }

    @Override
    public synchronized void onSurfaceChanged(GL10 gl, int width, int height)
    {
        Native.onSurfaceChanged(mEngineId, width, height);
        if (mListener != null) {
            mListener.onSurfaceChanged(gl, width, height);
        }
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl)
    {
        long now = SystemClock.uptimeMillis();
        // The first frame reports 0 seconds; e.g. frames at 1000 and 1016 ms give 0.016.
        float deltaTime = mLastFrameMs == 0 ? 0f : (now - mLastFrameMs) / 1000f;
        mLastFrameMs = now;

        // Read once, so the whole frame uses the same listener.
        Listener listener = mListener;
        if (listener != null) {
            listener.update(gl, deltaTime);
        }
        Native.drawBackground(mEngineId);
        if (listener != null) {
            listener.onAfterBkgDraw(gl);
            // Both hooks run between the same two native passes, after-background first.
            listener.onBeforeWaterDraw(gl);
        }
        Native.drawWater(mEngineId);
        if (listener != null) {
            listener.onAfterWaterDraw(gl);
        }
        Native.drawForeground(mEngineId);
        if (listener != null) {
            listener.onAfterDraw(gl);
        }
    }
}
