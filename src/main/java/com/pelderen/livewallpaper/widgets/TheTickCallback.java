/*
 * Receives 24-hour time parts from TheTick.
 */
package com.pelderen.livewallpaper.widgets;

public interface TheTickCallback
{
    void onTick(int hour, int minute, int second);
}
