/*
 * Shows an in-wallpaper prompt that suggests one customization option not yet used, and opens
 * MainActivity when the prompt is tapped. Shared preferences hold the last engagement time and a
 * set time for each option; the constructor loads them all and then listens for later changes.
 * When no prompt is showing and more than a day has passed since the last engagement, update picks
 * at random among the enabled options whose set time is still 0. It draws that option's message
 * into a texture, stores now as the engagement time and starts the layout animation. If no option
 * qualifies, the campaign is marked finished for the life of this object. A prompt hides when its
 * animation ends, or when an up event lands inside its bound, which also saves the page text id
 * and launches the activity.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.analytics.Analytics;
import com.pelderen.livewallpaper.tb_wallpaper.MainActivity;
import com.pelderen.livewallpaper.tb_wallpaper.R;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Layout;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2LayoutFactory;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SliceRoot;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2Bound2;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Shows a notification in the middle of the display once the engage interval has passed.
 */
public class GLNotifReEngage extends GLSystem implements SharedPreferences.OnSharedPreferenceChangeListener
{
    protected GL2Layout       mLayout;
    /**
     * Root looked up by name in the layout. Its expanded bound is the tap target checked in
     * onTouch.
     */
    protected GL2SliceRoot    mCustomizeMeRoot;

    /**
     * Minimum gap between prompts: 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    protected final long      ENGAGE_INTERVAL_MS           = 24 * 60 * 60 * 1000;        // 1 day
    protected final String    LAYOUT_ITEM_CUSTOMIZE_ME_NAME = "customizeMe";
    /**
     * These layer indexes also index the bitmaps array and mGLTextures in updateTextures, so they
     * must stay 0 and 1.
     */
    protected static final int LAYOUT_LAYER_CUSTOMIZE_ME   = 0;
    protected static final int LAYOUT_LAYER_HAND           = 1;


    /**
     * Read from preferences, with 0 when the key is absent, so on a fresh install the first update
     * already exceeds the interval.
     */
    protected long            mLastTimeUserEngaged;

    /**
     * True while a prompt is on screen. It gates the selection in update as well as layout
     * updates, touch handling and drawing.
     */
    protected boolean         mIsEngaging                  = false;
    /**
     * Set once no eligible option remains and never cleared in this class, so no further prompt is
     * looked for.
     */
    protected boolean         mIsCampaignFinished          = false;

    protected final int[]     mGLTextures                  = new int[2];

    // add new options here first..                  bkg  hue  hands shape water    rain stars hpotter bcharge
    //                                                0    1    2     3     4        5    6      7       8
    protected String[]        mAppOptonsAnalyticsValue     = { "SetBackground", "SetColor", "SetClockHands", "SetShape", "SetWater", "SetRain", "SetStars", "SetHPotter", "SetBatteryCharging" };
    /**
     * The analytics-name, key, enabled, notification and page-text arrays are parallel: they are
     * indexed by the same option number 0..8, and mAppOptionsSetTime is sized 9 to match. Adding
     * an option means extending every one of them in the same position.
     */
    protected final int[]     mAppOptionsSetTimeKeyId      = { R.string.key_background_set_time,  R.string.key_color_set_time,  R.string.key_clock_hands_set_time,  R.string.key_shape_set_time,  R.string.key_water_set_time, R.string.key_rain_set_time, R.string.key_stars_set_time, R.string.key_hpotter_set_time, R.string.key_battery_charging_set_time };
    /**
     * A set time of 0 means the option was never set, which makes it eligible for a prompt if it
     * is also enabled.
     */
    protected long[]          mAppOptionsSetTime           = new long[9];
    /**
     * Options 2 and 8 are false here, so they are never offered, whatever their set time.
     */
    protected final boolean[] mAppOptionEnabled            = { true,                              true,                false,                      true,                 true,               true,             true,              true,               false                        };
    protected final int[]     mAppOptionNotificationIds    = { R.string.notif_set_background,     R.string.notif_set_color,     R.string.notif_set_clock_hands,    R.string.notif_set_shape,      R.string.notif_set_water,     R.string.notif_set_rain,      R.string.notif_set_stars,       R.string.notif_set_hpotter,      R.string.notif_set_battery_charging    };
    /**
     * Options 4 to 8 share one page text id.
     */
    protected final int[]     mAppOptionPageTxtIds         = { R.string.txt_step_bkg,             R.string.txt_step_hue,        R.string.txt_step_hands,           R.string.txt_step_shape,      R.string.txt_step_touch,      R.string.txt_step_touch,      R.string.txt_step_touch,        R.string.txt_step_touch,        R.string.txt_step_touch        };
    /**
     * Page text id of the option being shown. It is written to preferences when the prompt is
     * tapped.
     */
    protected int             mPageToSelectTxtId;
    /**
     * Index of the option being shown, used to name the analytics event on a tap.
     */
    protected int             mEngagedOption;


    public GLNotifReEngage(int engineId, GL2VarPool globalVarPool, Context context)
    {
        super(engineId, globalVarPool, context);

        mPageToSelectTxtId  = 0;

        mLayout = GL2LayoutFactory.build(context, "gllayouts/notif_reengage.json", globalVarPool);
        mCustomizeMeRoot = mLayout.getRoot(LAYOUT_ITEM_CUSTOMIZE_ME_NAME);

        SharedPreferences preferences = Utils.getSharedPrefs(context);

        // A null key matches every branch in onSharedPreferenceChanged, so this call loads the
        // engagement time and all nine set times at once.
        onSharedPreferenceChanged(preferences, null);
        // Registered after the first load. Later writes, including the engagement time stored in
        // update, refresh the cached fields through this listener.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        String keyName = mContext.getString(R.string.key_last_time_user_engaged);
        // A null key reloads the field. Otherwise only a change to this exact key does.
        if (null == key || key.equals(keyName)) {
            mLastTimeUserEngaged = preferences.getLong(keyName, 0);
        }

        // update options set time.
        int i = 0;
        // The counter i walks in step with the key ids, so mAppOptionsSetTime[i] belongs to
        // mAppOptionsSetTimeKeyId[i]. A key that was never stored reads as 0.
        for (int optionKeyId : mAppOptionsSetTimeKeyId) {
            String optionKeyName = mContext.getString(optionKeyId);
            if (null == key || key.equals(optionKeyName)) {
                mAppOptionsSetTime[i] = preferences.getLong(optionKeyName, 0);
            }
            i++;
        }
    }


    /**
     * Rebuilds the notification and hand textures, writing the given text into the notification.
     */
    protected void updateTextures(GL10 gl, int textTextureId)
    {
        // The array is indexed by the layer constants, so the loop below fills texture i from
        // bitmap i.
        Bitmap[] bitmaps = new Bitmap[2];
        bitmaps[LAYOUT_LAYER_CUSTOMIZE_ME]  = getBitmap(R.drawable.notif_customize,  true);
        bitmaps[LAYOUT_LAYER_HAND]          = getBitmap(R.drawable.hand,             false);

        // Only the customize bitmap gets text: the string resource passed in as textTextureId. The
        // hand bitmap stays as loaded.
        Utils.writeCenteredTextIntoBitmap(bitmaps[LAYOUT_LAYER_CUSTOMIZE_ME],  30, -1023, 3f, 5f, 5f, Color.BLACK, mContext.getString(textTextureId));

        // set textures
        gl.glDeleteTextures(mGLTextures.length, mGLTextures, 0);
        mGLTextures[LAYOUT_LAYER_HAND] =
        mGLTextures[LAYOUT_LAYER_CUSTOMIZE_ME] = 0;
        // Fresh names are generated each time a prompt is chosen, not on surface change. This
        // happens from update, on the GL thread that passes in gl.
        gl.glGenTextures(mGLTextures.length, mGLTextures, 0);

        int i = 0;
        for (Bitmap bmp : bitmaps) {
            // The post-increment pairs each bitmap with the texture name at the same index.
            fillGLTextureWithBitmap(gl, mGLTextures[i++], bmp, GL10.GL_CLAMP_TO_EDGE, GL10.GL_CLAMP_TO_EDGE);
        }

        // set layout
        mLayout.getLayer(LAYOUT_LAYER_CUSTOMIZE_ME).glSetTexture(mGLTextures[LAYOUT_LAYER_CUSTOMIZE_ME]);
        // Both layers are rebound because the names just generated may differ from the ones the
        // layers held before.
        mLayout.getLayer(LAYOUT_LAYER_HAND).glSetTexture(mGLTextures[LAYOUT_LAYER_HAND]);
    }


    public void onTouch(MotionEvent event)
    {
        super.onTouch(event);

        // Touches are ignored unless a prompt is showing.
        if (mIsEngaging) {
            GL2Bound2 customizeMeBound = mCustomizeMeRoot.getExpandedBound();
            // Only a finger lifting, either the primary pointer or an extra one, counts as a tap.
            // Down and move events never trigger it.
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                if (customizeMeBound.contains(event.getX(), event.getY()))
                {
                    // The prompt hides before the activity starts, so a later up event inside the
                    // bound does not launch it again.
                    mIsEngaging = false;
                    Utils.getSharedPrefs(mContext)
                            .edit()
                            .putInt(mContext.getString(R.string.key_select_page_txt_id), mPageToSelectTxtId)
                            .apply();
                    // Names the event with the analytics value of mEngagedOption, the option
                    // chosen in update.
                    Analytics.tagEvent(Analytics.Event.CLICK_GL_NOTIFICATION, new Analytics.ParamValue(Analytics.Param.NAME, mAppOptonsAnalyticsValue[mEngagedOption]));

                    Intent intent = new Intent(mContext, MainActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Context that is
                    // not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height)
    {
        super.onSurfaceChanged(glUnused, width, height);

        // set layout
        mLayout.onSurfaceChange(mEngineId, width, height, false, true);
    }


    public void update(GL10 gl10, float elapsedTimeSec)
    {
        super.update(gl10, elapsedTimeSec);

        // Selection is skipped while a prompt is already showing and after the campaign has
        // finished.
        if (!mIsEngaging && !mIsCampaignFinished) {
            long now = System.currentTimeMillis();
            // Example: last engaged at T. At T + 86,400,000 ms the difference equals the interval
            // and nothing happens; at T + 86,400,001 ms it is greater and a prompt is chosen.
            if (now - mLastTimeUserEngaged > ENGAGE_INTERVAL_MS) {

                // search for a field that has not been set yet.
                ArrayList<Integer> foundIndexes = new ArrayList<>();
                // Collects the eligible options: enabled, with a set time of 0. If only options 0
                // and 5 qualify, foundIndexes becomes [0, 5].
                for (int options=0; options < mAppOptionsSetTime.length; options++) {
                    if (mAppOptionEnabled[options] && 0 == mAppOptionsSetTime[options]) {
                        foundIndexes.add(options);
                    }
                }

                int foundIndex = -1;
                if (foundIndexes.size() > 0) {
                    // Math.random() is in [0, 1), so with 2 candidates the product lies in [0, 2)
                    // and truncates to 0 or 1. The check below keeps the index inside the list if
                    // the product ever reaches the size.
                    int randomIndex = (int)(Math.random() * foundIndexes.size());
                    if (randomIndex == foundIndexes.size()) {
                        randomIndex--;
                    }
                    foundIndex = foundIndexes.get(randomIndex);
                }

                // An empty candidate list ends the campaign. It is not re-examined, even if
                // preferences later clear a set time.
                if (-1 == foundIndex) {
                    mIsCampaignFinished = true;
                }
                else {

                    // show reengage.
                    updateTextures(gl10, mAppOptionNotificationIds[foundIndex]);
                    // The layout's timeline restarts from zero so the prompt animation plays from
                    // its start. Its end is detected below through isTimeAnimFinished.
                    mLayout.resetTime();
                    mPageToSelectTxtId = mAppOptionPageTxtIds[foundIndex];
                    mEngagedOption = foundIndex;
                    mIsEngaging = true;
                    // The engagement time written just after this is picked up by the preference
                    // listener, which moves mLastTimeUserEngaged to now and so delays the next
                    // prompt by the interval.
                    Analytics.tagEvent(Analytics.Event.SHOW_GL_NOTIFICATION, new Analytics.ParamValue(Analytics.Param.NAME, mAppOptonsAnalyticsValue[foundIndex]));

                    // update time in pref
                    Utils.getSharedPrefs(mContext)
                            .edit()
                            .putLong(mContext.getString(R.string.key_last_time_user_engaged), now)
                            .apply();
                }
            }
        }

        // update layout.
        if (mIsEngaging) {
            // The layout advances only while a prompt is shown. When its timed animation
            // completes, the prompt hides without any tap being recorded.
            mLayout.update(elapsedTimeSec, true);
            if (mLayout.isTimeAnimFinished()) {
                mIsEngaging = false;
            }
        }
    }

    public void onAfterDraw(GL10 gl)
    {
        super.onAfterDraw(gl);
        // The prompt is drawn after the main scene, and only while it is showing.
        if (mIsEngaging) {
            mLayout.draw();
        }
    }
}
