package com.pelderen.livewallpaper;

import android.content.Context;

import java.io.File;

public class ConfigUtils
{
    private static boolean initialized = false;

    /**
     * Sets up, once a process, the static state that needs a context.
     */
    public static synchronized void initializeOnce(Context context)
    {
        if (initialized) {
            return;
        }
        initialized = true;
        SlideshowCachedImages.cacheDir = new File(context.getCacheDir(), "slideshow");
    }
}
