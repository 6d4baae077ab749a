/*
 * Runs an image slideshow behind the wallpaper scene. A config from GLSlideshowCachedConfig lists
 * image URLs and a slide time, and the images are read from files that SlideshowCachedImages maps
 * those URLs to. update polls for the config every 300 ms until one exists, and resets all state
 * when the config's version changes. A three-state cycle follows. Display holds the image for the
 * slide time; WaitForAsyncDownloading polls every 300 ms for the next cached file and shows a
 * downloading wheel after 3 s; Transition plays the transition layout and then swaps the two
 * background texture names, so BACKGROUND1 holds the image being displayed. The state updates and
 * both draw hooks do nothing unless a config exists and reports itself enabled.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import com.pelderen.livewallpaper.SlideshowCachedImages;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.R;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Layout;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2LayoutFactory;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.io.File;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Slideshow system.
 *
 */
public class GLSlideshow extends GLSystem
{
    /**
     * Set from duplicate() on the config returned by GLSlideshowCachedConfig.get. It is null until
     * a config is found, and again after a version change with none available; isEnabled treats
     * null as disabled.
     */
    protected GLSlideshowCachedConfig.Conf mConf;
    // last time an image changed
    protected long mImageShownTimeMs;

    // last time we checked the next image has been downloaded.
    protected long mImageDownloadCheckTimeMs;

    // last time we checked if a conf has been created.
    protected long mConfCreatedCheckTimeMs;

    // when we first started waiting for asyncDownloading.
    protected long mWaitStartTimeMs;

    /**
     * States advance only in the order Display, WaitForAsyncDownloading, Transition and back to
     * Display; reset returns to Display.
     */
    enum State {
        Display,                // Display 1 image until its is time to switch to an other.
        WaitForAsyncDownloading,// Wait for the next image to have been downloaded by an asynctask of slideshowCachedImages. Show the waiting spiner when the wait is long.
        Transition              // Transit between the current Display image and the just downloaded one
    }
    protected State mState = State.Display;
    /**
     * Position in the config's URL list where the next search starts. reset sets it to 0, so with
     * several URLs the first search starts at URL 1.
     */
    protected int   mIndex;

    protected GL2Layout[]               mLayouts;
    /**
     * Either the display or the transition layout, drawn in onAfterBkgDraw. The downloading wheel
     * layout is drawn separately.
     */
    protected GL2Layout                 mCurrLayout;
    /**
     * Indexes into mLayouts, one per JSON asset loaded in the constructor.
     */
    protected static final int          LAYOUT_COUNT                                    = 3;
    protected static final int          LAYOUT_DISPLAY                                  = 0;
    protected static final int          LAYOUT_TRANSITION                               = 1;
    protected static final int          LAYOUT_DOWNLOADING_WHEEL                        = 2;

    protected static final int          LAYOUT_DISPLAY_BACKGROUND1_LAYER                = 0;
    protected static final int          LAYOUT_TRANSITION_BACKGROUND1_LAYER             = 0;
    protected static final int          LAYOUT_TRANSITION_BACKGROUND2_LAYER             = 1;

    protected static final int          LAYOUT_DOWNLOADING_WHEEL_TEXT_LAYER             = 0;
    protected static final int          LAYOUT_DOWNLOADING_WHEEL_SLIDE_LAYER            = 1;

    /**
     * Slot indexes into mGLTextures. The GL names in slots BACKGROUND1 and BACKGROUND2 are swapped
     * at the end of each transition, so a slot does not keep one name.
     */
    protected static final int          GL_TEXTURE_COUNT                                = 5;
    protected static final int          GL_TEXTURE_BACKGROUND1                          = 0;
    protected static final int          GL_TEXTURE_BACKGROUND2                          = 1;
    protected static final int          GL_TEXTURE_DOWNLOADING_WHEEL_TEXT               = 2;
    protected static final int          GL_TEXTURE_DOWNLOADING_WHEEL_SLIDE              = 3;
    protected static final int          GL_TEXTURE_WHITE                                = 4;

    protected int[]                     mGLTextures                                     = new int[GL_TEXTURE_COUNT];

    /**
     * Polling limits: the config and the next file are checked at most once per 300 ms rather than
     * every frame. The wheel appears after 3000 ms of waiting.
     */
    protected static final long         CONF_CREATED_CHECK_INTERVAL_MS                  = 300;
    protected static final long         IMAGE_DOWNLOAD_CHECK_INVERVAL_MS                = 300;
    protected static final long         DOWNLOADING_WHEEL_DISPLAY_TIME_MS               = 3000;

    /**
     * Changed only through setDownloadingWheelVisibility, so the wheel's animation restarts when,
     * and only when, it becomes visible.
     */
    protected boolean                   mIsDownloadingWheelVisible                      = false;


    public GLSlideshow(int engineId, GL2VarPool globalVarPool, Context context)
    {
        super(engineId, globalVarPool, context);

        mLayouts = new GL2Layout[LAYOUT_COUNT];
        // All three layouts share globalVarPool. The display layout is the current one until the
        // first transition.
        mLayouts[LAYOUT_DISPLAY]                = GL2LayoutFactory.build(context, "gllayouts/slideshow/display.json",               globalVarPool);
        mLayouts[LAYOUT_TRANSITION]             = GL2LayoutFactory.build(context, "gllayouts/slideshow/transition.json",            globalVarPool);
        mLayouts[LAYOUT_DOWNLOADING_WHEEL]      = GL2LayoutFactory.build(context, "gllayouts/slideshow/downloadingWheel.json",     globalVarPool);
        mCurrLayout                             = mLayouts[LAYOUT_DISPLAY];
    }


    /**
     * Scan next images starting by the next of current one.
     * @param gl10
     * @param currIndex
     * @return the new index we found to load the image.. or -1 if we have not found any
     */
    public int searchNextAndLoadIfFound(GL10 gl10, int currIndex, int textureNr)
    {
        // mConf must be non-null here. With 0 URLs the loop does not run and -1 is returned. With
        // 4 URLs and currIndex 2, indices 3, 0 and 1 are checked in that order. The current image
        // is reloaded only when it is the single URL, being its own next image.
        List<String> urls = mConf.getUrls();
        int urlsLen = urls.size();
        int foundIndex = -1;
        for (int i = (urlsLen == 1) ? 0 : 1; i<urlsLen; i++) {
            int nextIndex = (currIndex + i) % urlsLen;
            File nextFile = SlideshowCachedImages.getFile(urls.get(nextIndex));
            if (nextFile.exists()) {
                // The first cached file found is loaded into textureNr and ends the search. A URL
                // with no file yet is skipped rather than waited for, so images can appear out of
                // list order.
                SlideshowCachedImages.fillGlTextureFromFile(gl10, textureNr, nextFile, GL10.GL_CLAMP_TO_EDGE, GL10.GL_CLAMP_TO_EDGE);
                foundIndex = nextIndex;
                break;
            }
        }
        return foundIndex;
    }


    /**
     * Needs the GL context because it reloads a texture. update calls it when the config version
     * changes, before the new config is read.
     */
    protected void reset(GL10 gl10)
    {
        // reset everything to initial state.
        mConf = null;
        mIndex = 0;
        mCurrLayout = mLayouts[LAYOUT_DISPLAY];
        // Restarts the display layout's timeline along with the state.
        mCurrLayout.resetTime();
        mState = State.Display;

        // Zeroed timestamps make the next enabled frame restamp the display start, and make the
        // next config and download checks run at once.
        mImageShownTimeMs = 0;
        mImageDownloadCheckTimeMs = 0;
        mConfCreatedCheckTimeMs = 0;

        // Set directly, so no wheel animation reset happens here.
        mIsDownloadingWheelVisible = false;

        // load the default image into background1 and rebind the transition layers
        File defaultUrlFile = SlideshowCachedImages.getFile(GLSlideshowCachedConfig.Conf.DEFAULT_URL_NAME);
        SlideshowCachedImages.fillGlTextureFromFile(gl10, mGLTextures[GL_TEXTURE_BACKGROUND1], defaultUrlFile, GL10.GL_CLAMP_TO_EDGE, GL10.GL_CLAMP_TO_EDGE);
        mLayouts[LAYOUT_TRANSITION].getLayer(LAYOUT_TRANSITION_BACKGROUND1_LAYER).glSetTexture(mGLTextures[GL_TEXTURE_BACKGROUND1]);
        mLayouts[LAYOUT_TRANSITION].getLayer(LAYOUT_TRANSITION_BACKGROUND2_LAYER).glSetTexture(mGLTextures[GL_TEXTURE_BACKGROUND2]);
    }


    protected void setDownloadingWheelVisibility(boolean visible)
    {
        // Acts only on a change, so the per-frame calls from WaitForAsyncDownloading and
        // Transition do not restart the wheel's animation.
        if (mIsDownloadingWheelVisible != visible) {
            mIsDownloadingWheelVisible = visible;
            if (mIsDownloadingWheelVisible) {
                mLayouts[LAYOUT_DOWNLOADING_WHEEL].resetTime();
            }
        }
    }


    protected boolean isEnabled()
    {
        // A missing config counts as disabled, which keeps the state machine and both draw hooks
        // idle until one arrives.
        if (null == mConf) { return false; }
        return mConf.isEnabled();
    }


    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        super.onSurfaceChanged(gl, width, height);

        // set textures
        gl.glDeleteTextures(GL_TEXTURE_COUNT, mGLTextures, 0);
        gl.glGenTextures(GL_TEXTURE_COUNT, mGLTextures, 0);

        fillGLTextureWithResource(gl, mGLTextures[GL_TEXTURE_BACKGROUND1], R.drawable.bg_1_bg_1024, GL10.GL_CLAMP_TO_EDGE, GL10.GL_CLAMP_TO_EDGE);
        fillGLTextureWithResource(gl, mGLTextures[GL_TEXTURE_BACKGROUND2], R.drawable.bg_1_bg_1024, GL10.GL_CLAMP_TO_EDGE, GL10.GL_CLAMP_TO_EDGE);
        Bitmap textBmp = getBitmap(R.drawable.notif_customize, true);
        // The downloading message is drawn into the notif_customize bitmap, which then becomes the
        // wheel's text texture.
        Utils.writeCenteredTextIntoBitmap(textBmp, 30f, -1023, 3f, 5f, 5f, Color.BLACK, mContext.getString(R.string.slideshow_downloading_message));
        fillGLTextureWithBitmap(gl, mGLTextures[GL_TEXTURE_DOWNLOADING_WHEEL_TEXT], textBmp, GL10.GL_CLAMP_TO_EDGE, GL10.GL_CLAMP_TO_EDGE);
        // GL_REPEAT lets the slide texture wrap when its coordinates pass 1.
        fillGLTextureWithResource(gl, mGLTextures[GL_TEXTURE_DOWNLOADING_WHEEL_SLIDE], R.drawable.ic_image_loading, GL10.GL_REPEAT, GL10.GL_REPEAT);
        fillGLTextureWithWhite(gl, mGLTextures[GL_TEXTURE_WHITE]);

        // set layout
        for (GL2Layout layout : mLayouts) {
            // Every layout is resized, including those not currently shown, so switching needs no
            // extra sizing.
            layout.onSurfaceChange(mEngineId, width, height, false, true);
        }

        // Every layer is rebound because the texture names were just regenerated.
        mLayouts[LAYOUT_DISPLAY].getLayer(LAYOUT_DISPLAY_BACKGROUND1_LAYER).glSetTexture(mGLTextures[GL_TEXTURE_BACKGROUND1]);
        mLayouts[LAYOUT_TRANSITION].getLayer(LAYOUT_TRANSITION_BACKGROUND1_LAYER).glSetTexture(mGLTextures[GL_TEXTURE_BACKGROUND1]);
        mLayouts[LAYOUT_TRANSITION].getLayer(LAYOUT_TRANSITION_BACKGROUND2_LAYER).glSetTexture(mGLTextures[GL_TEXTURE_BACKGROUND2]);
        mLayouts[LAYOUT_DOWNLOADING_WHEEL].getLayer(LAYOUT_DOWNLOADING_WHEEL_TEXT_LAYER).glSetTexture(mGLTextures[GL_TEXTURE_DOWNLOADING_WHEEL_TEXT]);
        mLayouts[LAYOUT_DOWNLOADING_WHEEL].getLayer(LAYOUT_DOWNLOADING_WHEEL_SLIDE_LAYER).glSetTexture(mGLTextures[GL_TEXTURE_DOWNLOADING_WHEEL_SLIDE]);
    }


    @Override
    public void update(GL10 gl10, float elapsedTimeSec)
    {
        super.update(gl10, elapsedTimeSec);

        // update conf. if available.
        long now = System.currentTimeMillis();
        // Until a config exists, one is requested at most every 300 ms. The check timestamp starts
        // at 0, so the first frame asks at once.
        if (mConf == null) {
            if (now > mConfCreatedCheckTimeMs + CONF_CREATED_CHECK_INTERVAL_MS) {
                mConfCreatedCheckTimeMs = now;
                GLSlideshowCachedConfig.Conf conf = GLSlideshowCachedConfig.get(mContext, true);
                if (conf != null) {
                    mConf = conf.duplicate();
                }
            }
        }
        else if (mConf.getVersion() != GLSlideshowCachedConfig.getVersion()) {
            // A version mismatch resets state and reloads the default image first. If get then
            // returns null, mConf goes back to null and the 300 ms polling above takes over.
            reset(gl10);
            // Conf version has changed.
            GLSlideshowCachedConfig.Conf conf = GLSlideshowCachedConfig.get(mContext, false);
            if (conf != null) {
                mConf = conf.duplicate();
            }
            else {
                mConf = null;
            }
        }

        // update state
        if (isEnabled()) {
            // The display timer starts on the first enabled frame, whether that follows
            // construction or a reset.
            if (0 == mImageShownTimeMs) {
                mImageShownTimeMs = now;
            }

            switch (mState) {
                case Display:
                    // Example: with a slide time of 10000 ms and the image shown at 5000, the
                    // state moves to waiting at the first frame after 15000.
                    if (now > mImageShownTimeMs + mConf.getSlideTimeInMS()) {
                        mState = State.WaitForAsyncDownloading;
                        mWaitStartTimeMs = now;
                    }
                    break;

                case WaitForAsyncDownloading:
                    // Example: waiting started at 20000, so the wheel appears on the first frame
                    // after 23000 and stays until a transition starts.
                    if (now > mWaitStartTimeMs + DOWNLOADING_WHEEL_DISPLAY_TIME_MS) {
                        setDownloadingWheelVisibility(true);
                    }

                    // mImageDownloadCheckTimeMs is left from the last check, so the first check
                    // after entering this state usually runs at once.
                    if (now > mImageDownloadCheckTimeMs + IMAGE_DOWNLOAD_CHECK_INVERVAL_MS) {
                        mImageDownloadCheckTimeMs = now;

                        // get the index of the next found..
                        int  nextIndex = searchNextAndLoadIfFound(gl10, mIndex, mGLTextures[GL_TEXTURE_BACKGROUND2]);

                        // -1 means no next image was found yet, so the state stays in waiting and
                        // tries again on the next check.
                        if (nextIndex != -1) {
                            // texture2 has been loaded. We have something to transit to.
                            mLayouts[LAYOUT_TRANSITION].getLayer(LAYOUT_TRANSITION_BACKGROUND1_LAYER).glSetTexture(mGLTextures[GL_TEXTURE_BACKGROUND1]);
                            // Both transition layers are rebound because earlier swaps may have
                            // moved the names between the two slots.
                            mLayouts[LAYOUT_TRANSITION].getLayer(LAYOUT_TRANSITION_BACKGROUND2_LAYER).glSetTexture(mGLTextures[GL_TEXTURE_BACKGROUND2]);
                            mCurrLayout = mLayouts[LAYOUT_TRANSITION];
                            mState = State.Transition;
                            // mIndex moves to the loaded image, so the next search starts after
                            // it.
                            mIndex = nextIndex;
                        }
                    }
                    break;

                case Transition:
                    // The wheel hides as soon as the transition starts. Later calls in this state
                    // change nothing.
                    setDownloadingWheelVisibility(false);

                    // The transition layout had its time reset at the end of the previous
                    // transition, so each transition plays from the start.
                    if (mCurrLayout.isTimeAnimFinished()) {
                        // transition is finished. The Display1 becomes the Display2, the Display2 becomes the Display1.
                        int tmpTexture              = mGLTextures[GL_TEXTURE_BACKGROUND1];
                        // The new image's name moves to BACKGROUND1, and the old image's name
                        // becomes the target for the next load.
                        mGLTextures[GL_TEXTURE_BACKGROUND1] = mGLTextures[GL_TEXTURE_BACKGROUND2];
                        mGLTextures[GL_TEXTURE_BACKGROUND2]= tmpTexture;

                        mCurrLayout.resetTime();

                        // The display layer is rebound to the swapped name, so it shows the image
                        // that the transition ended on.
                        mLayouts[LAYOUT_DISPLAY].getLayer(LAYOUT_DISPLAY_BACKGROUND1_LAYER).glSetTexture(mGLTextures[GL_TEXTURE_BACKGROUND1]);
                        mCurrLayout = mLayouts[LAYOUT_DISPLAY];
                        mState = State.Display;
                        // The slide time counts again from the end of the transition.
                        mImageShownTimeMs = now;
                    }
                    break;
            }

            // update layouts
            mLayouts[LAYOUT_DISPLAY].updateController(elapsedTimeSec);
            mLayouts[LAYOUT_TRANSITION].updateController(elapsedTimeSec);
            mCurrLayout.update(elapsedTimeSec, false);
            if (mIsDownloadingWheelVisible) {
                // The wheel layout advances only while it is visible.
                mLayouts[LAYOUT_DOWNLOADING_WHEEL].update(elapsedTimeSec, true);
            }
        }
    }


    @Override
    public void onTouch(MotionEvent event)
    {
        super.onTouch(event);

        // Send event to both layouts, even the one not displayed.
        mLayouts[LAYOUT_DISPLAY].onTouch(event);
        mLayouts[LAYOUT_TRANSITION].onTouch(event);
    }


    @Override
    public void onAfterBkgDraw(GL10 glUnused)
    {
        super.onAfterBkgDraw(glUnused);

        if (isEnabled()) {
            // The current slideshow layout is drawn right after the background, beneath whatever
            // the main draw adds on top.
            mCurrLayout.draw();
        }
    }


    @Override
    public void onAfterDraw(GL10 gl10)
    {
        super.onAfterDraw(gl10);

        if (isEnabled()) {
            if (mIsDownloadingWheelVisible) {
                // The wheel is drawn after the main draw, above the slideshow, and only while
                // waiting has lasted past 3000 ms.
                mLayouts[LAYOUT_DOWNLOADING_WHEEL].draw();
            }
        }
    }
}
