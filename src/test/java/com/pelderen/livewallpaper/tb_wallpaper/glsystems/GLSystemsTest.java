/*
 * Robolectric tests for the GL systems drawn over the wallpaper. They cover the slideshow's states
 * as update steps time forward, its saved config, how the re-engage notification picks an option
 * and handles touches, and the battery charging textures. Each test builds systems against the
 * application context, the shared prefs and one mocked GL10. Results are checked through fields,
 * through reflection, and through the analytics lines read back from the log.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems;

import static com.pelderen.livewallpaper.TestHost.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.pelderen.livewallpaper.ConfigUtils;
import com.pelderen.livewallpaper.SlideshowCachedImages;
import com.pelderen.livewallpaper.TestHost;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.MainActivity;
import com.pelderen.livewallpaper.tb_wallpaper.R;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Layout;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2GlobalVarPool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class GLSystemsTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Utils.getSharedPrefs(context);
    private final GL10 gl = TestHost.gl();

    @Before
    public void setUp()
    {
        ShadowLog.clear();
        // mConf is a static cache, so nulling it makes the next get() read the prefs again instead
        // of a config left over from an earlier test.
        GLSlideshowCachedConfig.mConf = null;
        ConfigUtils.initializeOnce(context);
        // The cached files for "a" and "b" are removed, so a test only sees the images it wrote
        // itself through slideshow(...).
        SlideshowCachedImages.getFile("a").delete();
        SlideshowCachedImages.getFile("b").delete();
    }

    private static int texture(GL2Layout layout, int layer)
    {
        // Reads a layer's private mTexture, so tests can compare the name a layout binds against
        // the slideshow's mGLTextures.
        return ReflectionHelpers.getField(layout.getLayer(layer), "mTexture");
    }

    private static void cache(String url) throws Exception
    {
        // Writes a 4x4 PNG at the path getFile gives for the url, creating the parent folders
        // first, so the slideshow finds that url already cached.
        File file = SlideshowCachedImages.getFile(url);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private GLSlideshow slideshow(int urlCount, String... cachedUrls) throws Exception
    {
        // Saves the first urlCount of "a" and "b" as the url set and enables the slideshow. commit
        // writes synchronously, before the slideshow below is built.
        prefs.edit().putStringSet(context.getString(R.string.key_slideshow_urls), new HashSet<>(Arrays.asList("a", "b").subList(0, urlCount)))
                .putBoolean(context.getString(R.string.key_slideshow_enabled), true).commit();
        for (String url : cachedUrls) {
            cache(url);
        }
        GLSlideshow slideshow = new GLSlideshow(1, new GL2GlobalVarPool(context), context);
        slideshow.onSurfaceChanged(gl, 100, 200);
        // With the surface size set, one short update is enough to reach Display, as the assert
        // checks.
        slideshow.update(gl, 0.01f);
        assertEquals(GLSlideshow.State.Display, slideshow.mState);
        // past the slide time
        slideshow.mImageShownTimeMs -= 2000;
        // Once the shown time is over, the next update leaves Display and waits for the next
        // image; every caller starts from this waiting state.
        slideshow.update(gl, 0.01f);
        assertEquals(GLSlideshow.State.WaitForAsyncDownloading, slideshow.mState);
        return slideshow;
    }

    @Test
    public void slideshowBlendsToTheNextCachedImageAndSwaps() throws Exception
    {
        // Both images are cached here, so nothing has to download before the transition.
        GLSlideshow slideshow = slideshow(2, "a", "b");
        int first = slideshow.mGLTextures[GLSlideshow.GL_TEXTURE_BACKGROUND1];
        int second = slideshow.mGLTextures[GLSlideshow.GL_TEXTURE_BACKGROUND2];

        // the transition lasts 1 s
        slideshow.update(gl, 1.1f);
        // One 1.1 s step runs the transition, moves mIndex to 1, and puts the old image's texture
        // on layer BACKGROUND1 and the new one on BACKGROUND2.
        assertEquals(GLSlideshow.State.Transition, slideshow.mState);
        assertEquals(1, slideshow.mIndex);
        assertEquals(first, texture(slideshow.mCurrLayout, GLSlideshow.LAYOUT_TRANSITION_BACKGROUND1_LAYER));
        assertEquals(second, texture(slideshow.mCurrLayout, GLSlideshow.LAYOUT_TRANSITION_BACKGROUND2_LAYER));

        // Ending the transition swaps the two entries of mGLTextures. The new image becomes
        // BACKGROUND1, and the old texture becomes BACKGROUND2, ready for the next image.
        slideshow.update(gl, 0.01f);
        assertEquals(GLSlideshow.State.Display, slideshow.mState);
        assertEquals(second, slideshow.mGLTextures[GLSlideshow.GL_TEXTURE_BACKGROUND1]);
        assertEquals(first, slideshow.mGLTextures[GLSlideshow.GL_TEXTURE_BACKGROUND2]);
        assertEquals(second, texture(slideshow.mCurrLayout, GLSlideshow.LAYOUT_DISPLAY_BACKGROUND1_LAYER));
    }

    @Test
    public void slideshowWaitsForAMissingImageThenShowsTheWheel() throws Exception
    {
        // No image is cached, so the slideshow stays waiting. Moving mWaitStartTimeMs back by 3.1
        // s makes the wait look that long, and the next update then shows the wheel.
        GLSlideshow slideshow = slideshow(2);
        slideshow.update(gl, 0.01f);
        assertEquals(GLSlideshow.State.WaitForAsyncDownloading, slideshow.mState);
        assertFalse(slideshow.mIsDownloadingWheelVisible);
        slideshow.mWaitStartTimeMs -= 3100;
        slideshow.update(gl, 0.01f);
        assertTrue(slideshow.mIsDownloadingWheelVisible);

        // a conf version change starts again
        GLSlideshowCachedConfig.addUrl(context, "c", false);
        // addUrl changes the config version. The next update then restarts in Display with the
        // wheel hidden, and the config is reread with three urls: a, b and c.
        slideshow.update(gl, 0.01f);
        assertEquals(GLSlideshow.State.Display, slideshow.mState);
        assertFalse(slideshow.mIsDownloadingWheelVisible);
        assertEquals(3, slideshow.mConf.getUrls().size());
    }

    @Test
    public void slideshowWithOneImageTransitsToIt() throws Exception
    {
        // Even with a single url, the slideshow still goes through a transition to that image.
        GLSlideshow slideshow = slideshow(1, "a");
        slideshow.update(gl, 0.01f);
        assertEquals(GLSlideshow.State.Transition, slideshow.mState);
    }

    @Test
    public void slideshowWithoutConfDrawsNothing()
    {
        // No urls are saved and the slideshow isn't enabled, so after an update it reports itself
        // disabled.
        GLSlideshow slideshow = new GLSlideshow(1, new GL2GlobalVarPool(context), context);
        slideshow.onSurfaceChanged(gl, 100, 200);
        slideshow.update(gl, 0.01f);
        assertFalse(slideshow.isEnabled());
    }

    @Test
    public void slideshowSettingsAreSavedAndLoaded()
    {
        // With the cache cleared and nothing saved, get returns null instead of an empty config.
        assertNull(GLSlideshowCachedConfig.get(context, true));
        GLSlideshowCachedConfig.setEnabled(context, true, true);
        assertTrue(prefs.getBoolean(context.getString(R.string.key_slideshow_enabled), false));

        GLSlideshowCachedConfig.setUrls(context, new ArrayList<>(Arrays.asList("a", "b")), true);
        GLSlideshowCachedConfig.addUrl(context, "c", true);
        int version = GLSlideshowCachedConfig.getVersion();
        // Adding a url that is already present leaves the version unchanged.
        GLSlideshowCachedConfig.addUrl(context, "c", true);
        assertEquals(version, GLSlideshowCachedConfig.getVersion());
        GLSlideshowCachedConfig.removeUrl(context, "a", true);
        GLSlideshowCachedConfig.setEnabled(context, true, true);

        // Dropping the static cache makes the load below read only from prefs, which proves the
        // urls {b, c} and the enabled flag were written there.
        GLSlideshowCachedConfig.mConf = null;
        GLSlideshowCachedConfig.Conf loaded = GLSlideshowCachedConfig.get(context, true);
        assertEquals(new HashSet<>(Arrays.asList("b", "c")), new HashSet<>(loaded.getUrls()));
        assertTrue(loaded.isEnabled());
    }

    private static MotionEvent up(float x, float y)
    {
        // An ACTION_UP at (x, y), with down time, event time and meta state all 0.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0);
    }

    @Test
    public void reEngageOffersAnOptionNeverSetAndOpensItsPage()
    {
        // every enabled option but the shape (3) has been set
        SharedPreferences.Editor editor = prefs.edit();
        // These six set-time keys are marked as set; shape is the one enabled option left unset,
        // so the notification has to offer SetShape.
        for (int key : new int[] { R.string.key_background_set_time, R.string.key_color_set_time, R.string.key_water_set_time,
                R.string.key_rain_set_time, R.string.key_stars_set_time, R.string.key_hpotter_set_time }) {
            editor.putLong(context.getString(key), 1L);
        }
        editor.commit();
        GLNotifReEngage notif = new GLNotifReEngage(1, new GL2GlobalVarPool(context), context);
        notif.onSurfaceChanged(gl, 1000, 2000);
        // The first update engages. It logs SHOW_GL_NOTIFICATION for SetShape and stores a
        // last-engaged time greater than 0.
        notif.update(gl, 0.1f);
        assertTrue(notif.mIsEngaging);
        assertEquals("SHOW_GL_NOTIFICATION NAME=SetShape", log("Analytics").get(0));
        assertTrue(prefs.getLong(context.getString(R.string.key_last_time_user_engaged), 0) > 0);

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // On a 1000x2000 surface, GL2LayoutTest measures this layout's bound as 150..850 by
        // 880..1230. So x=50 misses it and starts nothing, while x=500 hits it.
        notif.onTouch(up(50, 1000));
        assertNull(app.getNextStartedActivity());
        notif.onTouch(up(500, 1000));
        // The click stores the shape page as the page to open, logs CLICK_GL_NOTIFICATION, and
        // then starts MainActivity.
        assertEquals(R.string.txt_step_shape, prefs.getInt(context.getString(R.string.key_select_page_txt_id), 0));
        assertEquals("CLICK_GL_NOTIFICATION NAME=SetShape", log("Analytics").get(1));
        assertEquals(MainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reEngageHidesWhenItsAnimationEnds()
    {
        // No surface is set here. A 0.1 s step engages, and a further 6 s step goes past the end
        // of the layout's time animation, which hides the notification.
        GLNotifReEngage notif = new GLNotifReEngage(1, new GL2GlobalVarPool(context), context);
        notif.update(gl, 0.1f);
        assertTrue(notif.mIsEngaging);
        notif.update(gl, 6f);
        assertFalse(notif.mIsEngaging);
    }

    @Test
    public void reEngageCampaignEndsWhenEveryOptionIsSet()
    {
        SharedPreferences.Editor editor = prefs.edit();
        // Uses the notification's own key list, so every option it tracks is marked as set.
        for (int key : new GLNotifReEngage(1, new GL2GlobalVarPool(context), context).mAppOptionsSetTimeKeyId) {
            editor.putLong(context.getString(key), 1L);
        }
        editor.commit();
        GLNotifReEngage notif = new GLNotifReEngage(1, new GL2GlobalVarPool(context), context);
        // With nothing left to offer, the update doesn't engage, marks the campaign finished, and
        // logs no analytics.
        notif.update(gl, 0.1f);
        assertFalse(notif.mIsEngaging);
        assertTrue(notif.mIsCampaignFinished);
        assertTrue(log("Analytics").isEmpty());
    }

    @Test
    public void batteryChargingBindsItsThreeTextures()
    {
        GLBatteryCharging battery = new GLBatteryCharging(1, new GL2GlobalVarPool(context), context);
        battery.onSurfaceChanged(gl, 100, 200);
        // After onSurfaceChanged, layer i of the layout binds mGLTextures[i] for all three layers.
        for (int i = 0; i < 3; i++) {
            assertEquals(battery.mGLTextures[i], texture(battery.mLayout, i));
        }
        // verify without a count mode checks for exactly one such call, so wrap-S repeat is set on
        // just one texture.
        verify(gl).glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        // These run to check that update and onBeforeWaterDraw finish without throwing; nothing is
        // asserted.
        battery.update(gl, 0.1f);
        battery.onBeforeWaterDraw(gl);
    }
}
