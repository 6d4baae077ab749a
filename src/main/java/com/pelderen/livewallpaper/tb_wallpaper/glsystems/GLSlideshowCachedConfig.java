/*
 * Keeps one process-wide slideshow configuration (a list of URLs, an enabled flag and a slide
 * time) in a static field and persists it to the app's shared preferences. The static methods
 * create or load that cached Conf on demand, change it, and write it back only when the caller
 * passes save. Every change made through Conf raises its version number, so a caller can notice a
 * change by comparing numbers.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GLSlideshowCachedConfig {
    /**
     * Stays null until get loads a stored config or a setter creates an empty one.
     */
    protected static Conf mConf = null;

    /**
     * Returns null when no URL set has been stored, so the enabled flag is ignored then too. A
     * loaded Conf ends at version 3: setUrls, setEnabled and incVersion each add one, starting
     * from 0.
     */
    protected static Conf loadConf(Context context) {
        Conf cfg = null;
        SharedPreferences prefs = Utils.getSharedPrefs(context);
        Set<String> urlsSet = prefs.getStringSet(context.getString(R.string.key_slideshow_urls), null);
        long slideTimeInMS = prefs.getLong(context.getString(R.string.key_slideshow_time), Conf.DEFAULT_SLIDE_TIME_MS);
        boolean enabled = prefs.getBoolean(context.getString(R.string.key_slideshow_enabled), false);

        if (urlsSet != null) {
            // The URL order is whatever order the stored set iterates in.
            List<String> urls = new ArrayList<>();
            urls.addAll(urlsSet);

            cfg = new Conf();
            cfg.setUrls(urls);
            cfg.setEnabled(enabled);
            cfg.incVersion();
        }

        return cfg;
    }

    /**
     * Requires mConf to be non-null; every caller shown creates or checks it first. All three
     * values are written from mConf, and apply() queues the write instead of blocking.
     */
    protected static void saveConf(Context context) {
        SharedPreferences prefs = Utils.getSharedPrefs(context);
        // Stored as a set, so the list's order is not kept.
        HashSet<String> urls = new HashSet<>(mConf.getUrls());
        long slideTimeInMS = mConf.getSlideTimeInMS(); // saved, although loadConf does not apply it
        boolean enabled = mConf.isEnabled();
        prefs.edit()
                .putStringSet(context.getString(R.string.key_slideshow_urls), urls)
                .putLong(context.getString(R.string.key_slideshow_time), slideTimeInMS)
                .putBoolean(context.getString(R.string.key_slideshow_enabled), enabled)
                .apply();
    }

    /**
     * When the stored set is absent, mConf stays null, so a later call with load set to true reads
     * the preferences again.
     */
    public static Conf get(Context context, boolean load) {
        if(mConf == null && load)
            mConf = loadConf(context);

        return mConf;
    }

    public static void setEnabled(Context context, boolean enabled, boolean save) {
        if(mConf == null) {
            mConf = new Conf();
        }

        mConf.setEnabled(enabled);

        if(save)
            saveConf(context);
    }

    public static void setUrls(Context context, List<String> urls, boolean save) {
        if(mConf == null) {
            mConf = new Conf();
        }

        mConf.setUrls(urls);

        if (save)
            saveConf(context);
    }

    public static void addUrl(Context context, String url, boolean save) {
        if(mConf == null) {
            mConf = new Conf();
        }

        // A URL already in the list is skipped, and then nothing is saved either.
        if (!mConf.containsUrl(url)) {
            mConf.addUrl(url);

            if (save)
                saveConf(context);
        }
    }

    public static void removeUrl(Context context, String url, boolean save) {
        // Without a cached config there is nothing to remove, and nothing is saved.
        if (mConf != null) {
            mConf.removeUrl(url);

            if (save)
                saveConf(context);
        }
    }

    public static int getVersion() {
        // Reports 0 when no config is cached, the same number a new Conf starts at.
        return mConf != null ? mConf.getVersion() : 0;
    }

    /////////////////////////////////

    public static class Conf {
        public static long DEFAULT_SLIDE_TIME_MS = 1000;
        public static String DEFAULT_URL_NAME = "default";

        /**
         * The list is held by reference: setUrls keeps the caller's list, and getUrls hands out
         * this same list.
         */
        protected List<String> mUrls = new ArrayList<>();
        protected long mSlideTimeInMS = DEFAULT_SLIDE_TIME_MS;
        protected boolean mEnabled = false;

        protected transient int mVersion = 0;

        protected void setUrls(List<String> urls) {
            mUrls = urls;
            // Each mutator raises the version, including removeUrl when the URL was not in the
            // list.
            mVersion ++;
        }

        public void addUrl(String url) {
            if (mUrls == null) {
                mUrls = new ArrayList<>();
            }

            mUrls.add(url);
            mVersion ++;
        }

        public boolean containsUrl(String url) {
            return (mUrls == null) ? false : mUrls.contains(url);
        }

        public void removeUrl(String url) {
            if(mUrls != null) {
                mUrls.remove(url);
                mVersion ++;
            }
        }

        public void setEnabled(boolean enabled) {
            mEnabled = enabled;
            mVersion ++;
        }

        public void incVersion() { mVersion ++;}

        ////////////////////////////////////

        public final List<String> getUrls() { return mUrls; }
        public long getSlideTimeInMS() { return mSlideTimeInMS; }
        public boolean isEnabled() { return mEnabled; }
        public int getVersion() { return mVersion; }

        /**
         * Copies the URL list so the copy and the original can change independently. The version
         * is carried over.
         */
        public Conf duplicate() {
            Conf conf = new Conf();
            conf.mUrls = new ArrayList<>(mUrls.size());
            int size = mUrls.size();
            for(int i=0; i < size; ++i) {
                conf.mUrls.add(mUrls.get(i));
            }

            conf.mSlideTimeInMS = mSlideTimeInMS;
            conf.mEnabled = mEnabled;
            conf.mVersion = mVersion;

            return conf;
        }
    }
}
