/*
 * Stand-in for the analytics service, which can't be had here: each tagged event is written to
 * the log under the tag "Analytics", with its parameters.
 */
package com.pelderen.livewallpaper.analytics;

import android.util.Log;

public class Analytics
{
    public enum Event { APPLY_WALLPAPER, SHOW_GL_NOTIFICATION, CLICK_GL_NOTIFICATION }

    public enum Param { NAME, BACKGROUND, CLOCK_HANDS, PARTICLES_ENABLED, RAIN_ENABLED, WATER_ENABLED, HPOTTER_ENABLED, HUE }

    public static class ParamValue
    {
        final Param mParam;
        final String mValue;

        public ParamValue(Param param, String value)
        {
            mParam = param;
            mValue = value;
        }
    }

    public static void tagEvent(Event event, ParamValue... values)
    {
        StringBuilder line = new StringBuilder(event.name());
        for (ParamValue value : values) {
            line.append(' ').append(value.mParam).append('=').append(value.mValue);
        }
        Log.i("Analytics", line.toString());
    }
}
