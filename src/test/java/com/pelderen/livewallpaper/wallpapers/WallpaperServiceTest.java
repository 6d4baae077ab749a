/*
 * Robolectric tests for the wallpaper service and its engine, checked through the lines logged
 * under "Native" and "Analytics". setUp creates a new service for each test, and engine(preview)
 * builds an engine from it and attaches it with that preview flag. The tests cover time ticks, the
 * order of calls forwarded to the native engine id, when APPLY_WALLPAPER is tagged, the first-time
 * notification, and the page MainActivity shows.
 */
package com.pelderen.livewallpaper.wallpapers;

import static com.pelderen.livewallpaper.TestHost.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelderen.flowerslivewallpaper.R;
import com.pelderen.livewallpaper.TestHost;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.MainActivity;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.GLNotifFirstTimeCustomize;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.time.LocalTime;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest
{
    private ServiceController<WallpaperService> controller;

    @Before
    public void setUp()
    {
        ShadowLog.clear();
        // create() runs the service's onCreate, which is where the first setCurrentTime line comes
        // from.
        controller = Robolectric.buildService(WallpaperService.class).create();
    }

    private WallpaperService.MyEngine engine(boolean preview) throws Exception
    {
        // Each call makes a new engine with its own native id; attaching it also runs onCreate.
        WallpaperService.MyEngine engine = (WallpaperService.MyEngine) controller.get().onCreateEngine();
        TestHost.attach(engine, preview);
        return engine;
    }

    @Test
    public void startTicksTheTimeAndStopUnregisters()
    {
        // Only the hour is compared, so the minute and second can't make the test fail.
        assertTrue(log("Native").get(0).startsWith("setCurrentTime " + LocalTime.now().getHour() + ":"));

        ShadowLog.clear();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // The tick is handled only once the main looper runs, and it adds one Native line.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, log("Native").size());

        controller.destroy();
        ShadowLog.clear();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        // After destroy a tick adds nothing, which shows the receiver was unregistered.
        assertTrue(log("Native").isEmpty());
    }

    @Test
    public void engineHandsFramesVisibilityAndTouchesToItsNativeEngine() throws Exception
    {
        WallpaperService.MyEngine engine = engine(false);
        int id = engine.getRenderer().getEngineId();
        assertNotNull(engine.mNotifReEngage);
        assertNotNull(engine.mSlideShow);

        GL10 gl = TestHost.gl();
        // Clearing the log here drops the lines from creating the engine, leaving only the calls
        // below.
        ShadowLog.clear();
        engine.getRenderer().onSurfaceCreated(gl, null);
        engine.getRenderer().onSurfaceChanged(gl, 1000, 2000);
        engine.getRenderer().onDrawFrame(gl);
        engine.onVisibilityChanged(true);
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        engine.onDestroy();
        // One frame draws background, water and foreground in that order. Touch action 0 is
        // ACTION_DOWN. Every line carries the same engine id.
        assertEquals(Arrays.asList("onSurfaceCreated " + id, "onSurfaceChanged " + id + " 1000x2000",
                "drawBackground " + id, "drawWater " + id, "drawForeground " + id, "onVisibilityChanged " + id + " true",
                "onTouchEvent " + id + " 0 10.0,20.0", "destroyEngine " + id), log("Native"));
    }

    private static long count(String line)
    {
        // Counts the analytics lines that start with the given text.
        return log("Analytics").stream().filter(l -> l.startsWith(line)).count();
    }

    @Test
    public void previewEngineHasNoReEngageNotificationAndTagsNothing() throws Exception
    {
        WallpaperService.MyEngine engine = engine(true);
        Utils.getSharedPrefs(controller.get()).edit().putBoolean(controller.get().getString(R.string.key_rain_enabled), true).apply();
        // The preference is changed and six minutes pass. A preview engine gets no re-engage
        // notification, still gets a slideshow, and logs no analytics at all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertNull(engine.mNotifReEngage);
        assertNotNull(engine.mSlideShow);
        assertTrue(log("Analytics").isEmpty());
    }

    @Test
    public void applyWallpaperIsTaggedAtCreationAndFiveMinutesAfterChanges() throws Exception
    {
        engine(false);
        // A non-preview engine tags APPLY_WALLPAPER once when it is created.
        assertEquals(1, count("APPLY_WALLPAPER"));

        SharedPreferences prefs = Utils.getSharedPrefs(controller.get());
        prefs.edit().putBoolean(controller.get().getString(R.string.key_rain_enabled), true).apply();
        // The changes come at 0 and 3 minutes. At 7 minutes, 4 minutes after the last change,
        // nothing new has been tagged. By 9 minutes, one event has been tagged with the current
        // values, including HUE=4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        prefs.edit().putInt(controller.get().getString(R.string.key_hue_preset), 4).apply();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals(1, count("APPLY_WALLPAPER"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(1, count("APPLY_WALLPAPER BACKGROUND=bg_1 CLOCK_HANDS=hands_1 PARTICLES_ENABLED=true RAIN_ENABLED=true WATER_ENABLED=true HPOTTER_ENABLED=false HUE=4"));

        // a change that leaves the wallpaper preferences as they were tags nothing
        prefs.edit().putString("unrelated", "x").apply();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        // The two lines are the one from creation and the one tagged after the changes; the
        // unrelated key added none.
        assertEquals(2, count("APPLY_WALLPAPER"));
    }

    @Test
    public void firstTimeNotificationOpensMainActivityUntilMaxStepOne() throws Exception
    {
        SharedPreferences prefs = Utils.getSharedPrefs(controller.get());
        // engaged just now, so the re-engage notification stays hidden
        prefs.edit().putLong(controller.get().getString(R.string.key_last_time_user_engaged), System.currentTimeMillis()).apply();
        // The engine is created after the engaged time is stored, so it sees that time.
        WallpaperService.MyEngine engine = engine(false);
        GLNotifFirstTimeCustomize notif = engine.mNotifFirstTimeCustomize;
        assertNotNull(notif);

        GL10 gl = TestHost.gl();
        engine.getRenderer().onSurfaceCreated(gl, null);
        engine.getRenderer().onSurfaceChanged(gl, 1000, 2000);
        engine.getRenderer().onDrawFrame(gl);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // A touch at (10, 10) is outside the bubble and starts nothing.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertNull(app.getNextStartedActivity());
        // the bubble is centred at 0.5, 0.4 of the surface
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 500, 800, 0));
        assertEquals(MainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        prefs.edit().putString("unrelated", "x").apply();
        // An unrelated key leaves the same notification in place. Setting max_step to 1 removes it
        // at once, with no looper idling, as soon as apply runs.
        assertSame(notif, engine.mNotifFirstTimeCustomize);
        prefs.edit().putInt("max_step", 1).apply();
        assertNull(engine.mNotifFirstTimeCustomize);
    }

    @Test
    public void mainActivityShowsTheStoredPageAndRaisesMaxStep()
    {
        SharedPreferences prefs = Utils.getSharedPrefs(controller.get());
        // The page id is stored before the activity is built, so its first content child shows
        // that page's text.
        prefs.edit().putInt(controller.get().getString(R.string.key_select_page_txt_id), R.string.txt_step_hue).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView page = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.txt_step_hue), page.getText().toString());
        // Opening MainActivity raises max_step to 1.
        assertEquals(1, prefs.getInt("max_step", 0));
    }
}
