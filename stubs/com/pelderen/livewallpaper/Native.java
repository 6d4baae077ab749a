/*
 * Stand-in for the native renderer library (C++), which can't be had here. It keeps no scene:
 * engine ids come from a counter and every call is written to the log under the tag "Native".
 */
package com.pelderen.livewallpaper;

import android.content.res.AssetManager;
import android.util.Log;

public class Native
{
    private static final String TAG = "Native";
    private static int lastEngineId = 0;

    public static synchronized int createEngine(AssetManager assets)
    {
        int id = ++lastEngineId;
        Log.i(TAG, "createEngine " + id);
        return id;
    }

    public static void destroyEngine(int engineId) { Log.i(TAG, "destroyEngine " + engineId); }

    public static void onSurfaceCreated(int engineId) { Log.i(TAG, "onSurfaceCreated " + engineId); }

    public static void onSurfaceChanged(int engineId, int width, int height)
    {
        Log.i(TAG, "onSurfaceChanged " + engineId + " " + width + "x" + height);
    }

    public static void onVisibilityChanged(int engineId, boolean visible)
    {
        Log.i(TAG, "onVisibilityChanged " + engineId + " " + visible);
    }

    public static void onTouchEvent(int engineId, int action, float x, float y)
    {
        Log.i(TAG, "onTouchEvent " + engineId + " " + action + " " + x + "," + y);
    }

    public static void drawBackground(int engineId) { Log.i(TAG, "drawBackground " + engineId); }

    public static void drawWater(int engineId) { Log.i(TAG, "drawWater " + engineId); }

    public static void drawForeground(int engineId) { Log.i(TAG, "drawForeground " + engineId); }

    public static void setCurrentTime(int hour, int minute, int second)
    {
        Log.i(TAG, "setCurrentTime " + hour + ":" + minute + ":" + second);
    }
}
