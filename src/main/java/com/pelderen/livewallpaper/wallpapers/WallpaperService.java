/*
 * Runs a GL live wallpaper whose engines draw through a shared renderer plus several overlay
 * systems. The service starts a tick whose callback passes each hour, minute and second to native
 * code, and it tears the tick down on destroy. Each engine builds a GLES 2 renderer in onCreate,
 * registers itself as that renderer's listener, and forwards the surface, update, draw-phase and
 * touch callbacks to every overlay that exists. A shared-preferences listener rebuilds or drops
 * the first-time customize notification, and outside preview it also schedules an analytics tag.
 * onDestroy stops touches and the preference listener before it releases the renderer.
 */
package com.pelderen.livewallpaper.wallpapers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.pelderen.flowerslivewallpaper.R;
import com.pelderen.livewallpaper.ConfigUtils;
import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.analytics.Analytics;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.GLNotifFirstTimeCustomize;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.GLNotifReEngage;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.GLSlideshow;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.GLSystem;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2GlobalVarPool;
import com.pelderen.livewallpaper.widgets.TheTick;
import com.pelderen.livewallpaper.widgets.TheTickCallback;
import com.pelderen.wallpapers.GLWallpaperService;
import com.pelderen.wallpapers.TMERenderer;

import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

public class WallpaperService extends GLWallpaperService
{
  private static final String TAG = WallpaperService.class.getSimpleName();

  /**
   * The first-time customize notification is shown while the stored "max_step" is below this step
   * and is removed once it reaches it.
   */
  private static final int STEP_NOTIF_FIRST_TIME_CUSTOMIZE = 1;

  private TheTick theTick;

  @Override
  public void onCreate()
  {
    super.onCreate();

    ConfigUtils.initializeOnce(getApplicationContext());
    theTick = new TheTick(getApplicationContext(), mTheTickCallback);
  }

  @Override
  public Engine onCreateEngine()
  {
    return new MyEngine();
  }

  @Override
  public void onDestroy()
  {
    // The tick is torn down before the superclass's onDestroy runs.
    theTick.teardown(getApplicationContext());
    super.onDestroy();
  }

  public class MyEngine extends GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener, TMERenderer.Listener
  {
    /**
     * Stays -1 until onCreate reads the renderer's engine id. The native visibility call uses it.
     */
    int id = -1;
    TMERenderer renderer = null;

    protected GL2GlobalVarPool mGlobalVarPool;
    protected GLNotifFirstTimeCustomize mNotifFirstTimeCustomize;
    protected GLSystem mNotifReEngage;
    protected GLSystem mDashboard;
    protected GLSystem mSlideShow;

    private Handler mHandler;
    private Utils.WallpaperPreferences mCurrentPreferences;
    private Runnable mSetAnalyticsTagRunnable;

    public TMERenderer getRenderer() { return renderer; }

    /**
     * With max_step at 0 and a renderer present, the notification is built. With max_step at 1 or
     * more, an existing one is emptied and dropped. Once dropped, it is only built again if
     * max_step falls below 1.
     */
    protected void updateNotifFirstTimeCustomize(SharedPreferences prefs) {
      int currentStep = prefs.getInt("max_step", 0);
      if(currentStep >= STEP_NOTIF_FIRST_TIME_CUSTOMIZE) {
        if (mNotifFirstTimeCustomize != null) {
          // Under the renderer's lock, so no frame on the GL thread sees it go between its null
          // check and its call.
          synchronized (renderer) {
            mNotifFirstTimeCustomize.setEmpty();
            mNotifFirstTimeCustomize = null;
          }
        }
      }
      else {
        // The notification needs the renderer's engine id, so nothing is built before onCreate has
        // created the renderer. It is built once: later changes keep the one that has its surface.
        if (renderer != null && mNotifFirstTimeCustomize == null) {
          mNotifFirstTimeCustomize = new GLNotifFirstTimeCustomize(renderer.getEngineId(), mGlobalVarPool, getBaseContext());
          mNotifFirstTimeCustomize.setConfig(getBaseContext(), R.drawable.notif_customize, R.string.notif_customize_me);

          float density = getBaseContext().getResources().getDisplayMetrics().density;
          // With a display density of 2.0, for example, the scale runs from 1.5 to 2.0.
          mNotifFirstTimeCustomize.setScaleMinMax(0.75f * density, 1.00f * density);
        }
      }
    }

    @Override
    public void onDestroy()
    {
      // Touches and preference callbacks are switched off first, so neither can reach the renderer
      // once it is released below. A pending analytics tag is dropped with the engine.
      setTouchEventsEnabled(false);
      SharedPreferences prefs = Utils.getSharedPrefs(getApplicationContext());
      prefs.unregisterOnSharedPreferenceChangeListener(this);
      if (mHandler != null)
        mHandler.removeCallbacks(mSetAnalyticsTagRunnable);

      // The renderer is passed to Utils for destruction before it is released and its field is
      // cleared.
      Utils.destroyRenderer(renderer);
      if(renderer != null)
      {
        renderer.release();
        renderer = null;
      }

      super.onDestroy();
    }

    @Override
    public void onTouchEvent(MotionEvent event)
    {
      // The renderer gets each touch first, then every overlay that exists, in a fixed order.
      super.onTouchEvent(event);

      if (renderer != null)
        renderer.onTouchEvent(event);

      if (mNotifReEngage != null)
        mNotifReEngage.onTouch(event);

      if(mNotifFirstTimeCustomize != null) {
        mNotifFirstTimeCustomize.onTouch(event);
      }

      if (mDashboard != null)
        mDashboard.onTouch(event);

      if (mSlideShow != null)
        mSlideShow.onTouch(event);
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder)
    {
      super.onCreate(surfaceHolder);

      // The variable pool has to exist before the overlays below, which are each given it.
      mGlobalVarPool = new GL2GlobalVarPool(getBaseContext());

      setEGLContextClientVersion(2);
      setEGLConfigChooser(8, 8, 8, 8, 0, 8);
      setPreserveEGLContextOnPause(true);

      // The renderer is created before anything that needs its engine id.
      renderer = Utils.createRenderer(getBaseContext(), this);
      id = renderer.getEngineId();
      setRenderer(renderer);

      setTouchEventsEnabled(true);
      // In preview, no re-engage notification and no analytics tagging are set up. mHandler then
      // stays null, so onSharedPreferenceChanged and onDestroy skip the handler.
      if(!isPreview())
      {
        mNotifReEngage = new GLNotifReEngage(renderer.getEngineId(), mGlobalVarPool, getBaseContext());

        mHandler = new Handler();
        mSetAnalyticsTagRunnable = new Runnable() {
          @Override
          public void run() {
            setAnalyticsTags();
          }
        };
        // Tags once straight away. Later tags come only from the delayed runnable.
        setAnalyticsTags();
      }

      SharedPreferences prefs = Utils.getSharedPrefs(getApplicationContext());
      prefs.registerOnSharedPreferenceChangeListener(this);
      // This runs after the renderer exists, so the notification can be built here when max_step
      // is still below the step.
      updateNotifFirstTimeCustomize(prefs);

      // The slideshow is built in preview as well.
      mSlideShow = new GLSlideshow(renderer.getEngineId(), mGlobalVarPool, getBaseContext());

      // The listener is registered only after the overlays it forwards to have been built.
      renderer.setListener(this);
      setOffsetNotificationsEnabled(true);
    }

    @Override
    public void onDesiredSizeChanged(int desiredWidth, int desiredHeight)
    {
      super.onDesiredSizeChanged(desiredWidth, desiredHeight);
    }

    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset)
    {
      super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {
      super.onVisibilityChanged(visible);
      // Passes visibility to native code under this engine's id.
      Native.onVisibilityChanged(id, visible);
    }

    @Override
    public void onSurfaceCreated(GL10 gl)
    {
      // Each surface callback is forwarded only to overlays that exist. mDashboard is checked for
      // null like the others.
      if (mNotifReEngage != null)
        mNotifReEngage.onSurfaceCreated(gl);

      if(mNotifFirstTimeCustomize != null) {
        mNotifFirstTimeCustomize.onSurfaceCreated(gl);
      }

      if (mDashboard != null)
        mDashboard.onSurfaceCreated(gl);

      if (mSlideShow != null)
        mSlideShow.onSurfaceCreated(gl);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
      if (mNotifReEngage != null)
        mNotifReEngage.onSurfaceChanged(gl, width, height);

      if(mNotifFirstTimeCustomize != null) {
        mNotifFirstTimeCustomize.onSurfaceChanged(gl, width, height);
      }

      if (mDashboard != null)
        mDashboard.onSurfaceChanged(gl, width, height);

      if (mSlideShow != null)
        mSlideShow.onSurfaceChanged(gl, width, height);
    }

    /**
     * The shared pool advances before the overlays update, so each overlay updating after it sees
     * values already moved on by this deltaTime.
     */
    @Override
    public void update(GL10 gl, float deltaTime) {
      // update global params
      mGlobalVarPool.update(deltaTime);

      if (mNotifReEngage != null)
        mNotifReEngage.update(gl, deltaTime);

      if(mNotifFirstTimeCustomize != null) {
        mNotifFirstTimeCustomize.update(gl, deltaTime);
      }

      if (mDashboard != null)
        mDashboard.update(gl, deltaTime);

      if (mSlideShow != null)
        mSlideShow.update(gl, deltaTime);
    }

    @Override
    public void onAfterDraw(GL10 gl) {

      /*
       * the slideshow is drawn after the dashboard
       * */

      if (mDashboard != null)
        mDashboard.onAfterDraw(gl);

      // This phase uses its own order: dashboard, customize notification, slideshow, and the
      // re-engage notification issued last.
      if(mNotifFirstTimeCustomize != null) {
        mNotifFirstTimeCustomize.onAfterDraw(gl);
      }

      if (mSlideShow != null)
        mSlideShow.onAfterDraw(gl);

      if (mNotifReEngage != null)
        mNotifReEngage.onAfterDraw(gl);

    }

    @Override
    public void onAfterBkgDraw(GL10 gl) {
      if (mNotifReEngage != null)
        mNotifReEngage.onAfterBkgDraw(gl);

      if(mNotifFirstTimeCustomize != null) {
        mNotifFirstTimeCustomize.onAfterBkgDraw(gl);
      }

      if (mDashboard != null)
        mDashboard.onAfterBkgDraw(gl);

      if (mSlideShow != null)
        mSlideShow.onAfterBkgDraw(gl);
    }

    @Override
    public void onBeforeWaterDraw(GL10 gl) {
      if (mNotifReEngage != null)
        mNotifReEngage.onBeforeWaterDraw(gl);

      if(mNotifFirstTimeCustomize != null) {
        mNotifFirstTimeCustomize.onBeforeWaterDraw(gl);
      }

      if (mDashboard != null)
        mDashboard.onBeforeWaterDraw(gl);

      if (mSlideShow != null)
        mSlideShow.onBeforeWaterDraw(gl);
    }

    @Override
    public void onAfterWaterDraw(GL10 gl) {
      if (mNotifReEngage != null)
        mNotifReEngage.onAfterWaterDraw(gl);

      if(mNotifFirstTimeCustomize != null) {
        mNotifFirstTimeCustomize.onAfterWaterDraw(gl);
      }

      if (mDashboard != null)
        mDashboard.onAfterWaterDraw(gl);

      if (mSlideShow != null)
        mSlideShow.onAfterWaterDraw(gl);
    }

    ///////////////////////////////////////

    private void setAnalyticsTags()
    {
      // Reads the current wallpaper preferences fresh on each call.
      Context context = getApplicationContext();
      SharedPreferences prefs = Utils.getSharedPrefs(context);
      Utils.WallpaperPreferences preferences = Utils.getCurrentWallpaperPreferences(prefs, context);

      // Tags only on the first call or when the preferences differ from the last ones tagged, so
      // repeated calls with nothing changed send nothing.
      if (mCurrentPreferences == null || !mCurrentPreferences.equals(preferences)) {
        mCurrentPreferences = preferences;
        Analytics.tagEvent(Analytics.Event.APPLY_WALLPAPER,
            new Analytics.ParamValue(Analytics.Param.BACKGROUND, mCurrentPreferences.backgroundName),
            new Analytics.ParamValue(Analytics.Param.CLOCK_HANDS, mCurrentPreferences.clockHandsName),
            new Analytics.ParamValue(Analytics.Param.PARTICLES_ENABLED, Boolean.toString(mCurrentPreferences.particlesEnabled)),
            new Analytics.ParamValue(Analytics.Param.RAIN_ENABLED, Boolean.toString(mCurrentPreferences.rainEnabled)),
            new Analytics.ParamValue(Analytics.Param.WATER_ENABLED, Boolean.toString(mCurrentPreferences.waterEnabled)),
            new Analytics.ParamValue(Analytics.Param.HPOTTER_ENABLED, Boolean.toString(mCurrentPreferences.HPotterEnabled)),
            new Analytics.ParamValue(Analytics.Param.HUE, Integer.toString(mCurrentPreferences.huePreset)));
      }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
      // Each change cancels the pending tag and restarts a wait of 300,000 ms, so a burst of
      // changes ends in one tag five minutes after the last change.
      if(mHandler != null)
      {
        mHandler.removeCallbacks(mSetAnalyticsTagRunnable);
        mHandler.postDelayed(mSetAnalyticsTagRunnable, TimeUnit.MINUTES.toMillis(5));
      }

      // Runs for every key, not only "max_step". It builds or drops the customize notification
      // based on the current step.
      updateNotifFirstTimeCustomize(sharedPreferences);
    }
  }

  ////////////////////////////////////////////////

  private TheTickCallback mTheTickCallback = new TheTickCallback() {
    @Override
    public void onTick(int hour, int minute, int second) { Native.setCurrentTime(hour, minute, second); }
  };
}
