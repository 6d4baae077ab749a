package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool;

import android.content.Context;

/**
 * The pool shared by every system of one engine. "time" counts the seconds the engine has run.
 */
public class GL2GlobalVarPool extends GL2VarPool
{
    public static final String TIME = "time";

    public GL2GlobalVarPool(Context context)
    {
        super();
    }

    public void update(float deltaTime)
    {
        set(TIME, get(TIME) + deltaTime);
    }
}
