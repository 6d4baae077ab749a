/*
 * Holds small value types for the layout code; its rectangle is built by layers, merged by roots
 * and tested against touches.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout;

public class GL2Utils
{
    /**
     * A rectangle in surface pixels, y down.
     */
    public static class GL2Bound2
    {
        public float left, top, right, bottom;

        public GL2Bound2(float left, float top, float right, float bottom)
        {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public boolean contains(float x, float y)
        {
            // Points on an edge count as inside.
            return x >= left && x <= right && y >= top && y <= bottom;
        }
    }
}
