package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout;

import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2Bound2;

import java.util.ArrayList;
import java.util.List;

/**
 * The layers of a layout that share one root name.
 */
public class GL2SliceRoot
{
    protected final List<GL2Slice> mSlices = new ArrayList<>();

    /**
     * The union of the pixel rects of the layers under this root.
     */
    public GL2Bound2 getExpandedBound()
    {
        GL2Bound2 bound = null;
        for (GL2Slice slice : mSlices) {
            GL2Bound2 b = slice.getBound();
            if (bound == null) {
                bound = b;
            }
            else {
                bound.left = Math.min(bound.left, b.left);
                bound.top = Math.min(bound.top, b.top);
                bound.right = Math.max(bound.right, b.right);
                bound.bottom = Math.max(bound.bottom, b.bottom);
            }
        }
        return bound;
    }
}
