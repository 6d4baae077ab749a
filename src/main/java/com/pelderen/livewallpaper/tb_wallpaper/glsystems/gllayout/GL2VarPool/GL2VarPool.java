package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool;

import java.util.HashMap;

/**
 * Named float values that layouts read while they draw. A name never set reads 0.
 */
public class GL2VarPool
{
    protected final HashMap<String, Float> mValues = new HashMap<>();

    public float get(String name)
    {
        Float value = mValues.get(name);
        return value == null ? 0f : value;
    }

    public void set(String name, float value)
    {
        mValues.put(name, value);
    }
}
