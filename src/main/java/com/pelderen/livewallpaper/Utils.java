/*
 * Gathers small app-wide helpers: one shared preferences file, making and freeing a native engine
 * wrapped in a TMERenderer, a value-compared snapshot of the wallpaper settings, and centred,
 * shadowed text drawn into a bitmap. createRenderer and destroyRenderer pair up through the
 * renderer's engine id, so an engine made by one is freed by passing its renderer to the other.
 */
package com.pelderen.livewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;

import com.pelderen.flowerslivewallpaper.R;
import com.pelderen.wallpapers.GLWallpaperService;
import com.pelderen.wallpapers.TMERenderer;

import java.util.Objects;

public class Utils
{
    /**
     * The default shared preferences, so every part of the app reads and writes one file.
     */
    public static SharedPreferences getSharedPrefs(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A native engine and its renderer, with no listener yet.
     */
    public static TMERenderer createRenderer(Context context, GLWallpaperService.GLEngine engine)
    {
        // The native engine is built from the app's assets, and its id stays in the renderer so
        // destroyRenderer can find it later.
        return new TMERenderer(Native.createEngine(context.getAssets()));
    }

    public static void destroyRenderer(TMERenderer renderer)
    {
        // A null renderer is ignored, so the call does nothing when no renderer was made.
        if (renderer != null) {
            Native.destroyEngine(renderer.getEngineId());
        }
    }

    /**
     * The wallpaper settings that analytics reports.
     */
    public static class WallpaperPreferences
    {
        public String  backgroundName;
        public String  clockHandsName;
        public boolean particlesEnabled;
        public boolean rainEnabled;
        public boolean waterEnabled;
        public boolean HPotterEnabled;
        public int     huePreset;

        @Override
        public boolean equals(Object o)
        {
            // Null and other types are unequal; the two names compare with Objects.equals, so two
            // null names count as equal.
            if (!(o instanceof WallpaperPreferences)) {
                return false;
            }
            WallpaperPreferences p = (WallpaperPreferences) o;
            return Objects.equals(backgroundName, p.backgroundName) && Objects.equals(clockHandsName, p.clockHandsName)
                    && particlesEnabled == p.particlesEnabled && rainEnabled == p.rainEnabled
                    && waterEnabled == p.waterEnabled && HPotterEnabled == p.HPotterEnabled && huePreset == p.huePreset;
        }

        @Override
        public int hashCode()
        {
            // Hashes the same seven fields equals compares, so equal snapshots hash alike.
            return Objects.hash(backgroundName, clockHandsName, particlesEnabled, rainEnabled, waterEnabled, HPotterEnabled, huePreset);
        }
    }

    public static WallpaperPreferences getCurrentWallpaperPreferences(SharedPreferences prefs, Context context)
    {
        WallpaperPreferences p = new WallpaperPreferences();
        // Key names come from string resources, and an unset key takes the default given here:
        // background bg_1, hands hands_1, particles and water on, rain and HPotterEnabled off, hue
        // preset 0.
        p.backgroundName = prefs.getString(context.getString(R.string.key_background), "bg_1");
        p.clockHandsName = prefs.getString(context.getString(R.string.key_clock_hands), "hands_1");
        p.particlesEnabled = prefs.getBoolean(context.getString(R.string.key_particles_enabled), true);
        p.rainEnabled = prefs.getBoolean(context.getString(R.string.key_rain_enabled), false);
        p.waterEnabled = prefs.getBoolean(context.getString(R.string.key_water_enabled), true);
        p.HPotterEnabled = prefs.getBoolean(context.getString(R.string.key_hpotter_enabled), false);
        p.huePreset = prefs.getInt(context.getString(R.string.key_hue_preset), 0);
        return p;
    }

    /**
     * Writes one line of text, centred, into a mutable bitmap.
     */
    public static void writeCenteredTextIntoBitmap(Bitmap bitmap, float textSize, int textColor, float shadowRadius,
                                                   float shadowDx, float shadowDy, int shadowColor, String text)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        paint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative and descent positive, so their half-sum is the offset from the
        // baseline to the text's middle; e.g. height 100, ascent -28 and descent 7 give baseline
        // 50 + 10.5 = 60.5.
        float baseline = bitmap.getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        // With Align.CENTER, the x given is the middle of the text; the Canvas draws straight into
        // the bitmap, which must be mutable.
        new Canvas(bitmap).drawText(text, bitmap.getWidth() / 2f, baseline, paint);
    }
}
