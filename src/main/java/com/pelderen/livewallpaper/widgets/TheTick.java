/*
 * Registers a receiver for clock broadcasts and turns each one into a callback with the current
 * hour, minute and second. The constructor both registers the receiver and fires the first tick.
 * teardown unregisters that same receiver from the context passed to it.
 */
package com.pelderen.livewallpaper.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Calendar;

/**
 * Hands the wall-clock time to its callback at once, then on every minute tick and every time or
 * time zone change.
 */
public class TheTick
{
    private final TheTickCallback mCallback;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) { tick(); }
    };

    public TheTick(Context context, TheTickCallback callback)
    {
        mCallback = callback;
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        context.registerReceiver(mReceiver, filter);
        // Calls back at once, so the time is known before the first minute broadcast arrives.
        tick();
    }

    private void tick()
    {
        Calendar now = Calendar.getInstance();
        // Read fresh on each tick in the default time zone, with the hour from 0 to 23.
        mCallback.onTick(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
    }

    public void teardown(Context context)
    {
        context.unregisterReceiver(mReceiver);
    }
}
