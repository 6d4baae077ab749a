/*
 * Lets wallpaper engines draw with GLSurfaceView's GL thread and renderer machinery by giving the
 * view the engine's surface holder in place of a window's. Subclass engines call the protected
 * setters, which forward to the view, to choose the context version, config and renderer.
 * Visibility changes pause and resume rendering, and onDestroy ends the GL thread.
 */
package com.pelderen.wallpapers;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * A wallpaper service whose engines render through a GLSurfaceView drawing into the engine's
 * surface.
 */
public abstract class GLWallpaperService extends WallpaperService
{
    public class GLEngine extends Engine
    {
        /**
         * A GLSurfaceView that is never attached to a window: its holder is the engine's.
         */
        class WallpaperGLSurfaceView extends GLSurfaceView
        {
            WallpaperGLSurfaceView(Context context) { super(context); }

            @Override
            public SurfaceHolder getHolder() { return getSurfaceHolder(); }

            // Ends the GL thread.
            void onDestroy() { super.onDetachedFromWindow(); }
        }

        private WallpaperGLSurfaceView mGLSurfaceView;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder)
        {
            super.onCreate(surfaceHolder);
            // Created in onCreate, once the engine has its surface holder.
            mGLSurfaceView = new WallpaperGLSurfaceView(GLWallpaperService.this);
        }

        @Override
        public void onVisibilityChanged(boolean visible)
        {
            super.onVisibilityChanged(visible);
            // A hidden wallpaper draws no frames until it becomes visible again.
            if (visible) {
                mGLSurfaceView.onResume();
            }
            else {
                mGLSurfaceView.onPause();
            }
        }

        @Override
        public void onDestroy()
        {
            super.onDestroy();
            // The GL thread is ended through the view's detach path, after the engine's own
            // teardown.
            mGLSurfaceView.onDestroy();
        }

        protected void setEGLContextClientVersion(int version) { mGLSurfaceView.setEGLContextClientVersion(version); }

        protected void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize)
        {
            mGLSurfaceView.setEGLConfigChooser(redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize);
        }

        protected void setPreserveEGLContextOnPause(boolean preserve) { mGLSurfaceView.setPreserveEGLContextOnPause(preserve); }

        /**
         * Must come after the EGL setters, since GLSurfaceView rejects them once a renderer is
         * set.
         */
        protected void setRenderer(GLSurfaceView.Renderer renderer) { mGLSurfaceView.setRenderer(renderer); }
    }
}
