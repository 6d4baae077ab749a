/*
 * Builds layouts from JSON assets through GL2LayoutFactory and checks three things: when their
 * time animation ends, how alpha keys interpolate, and what the root's expanded bound covers on a
 * given surface.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2Bound2;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2GlobalVarPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GL2LayoutTest
{
    private static GL2Layout build(String path)
    {
        return GL2LayoutFactory.build(RuntimeEnvironment.getApplication(), path, new GL2GlobalVarPool(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void timeAnimationEndsAtItsDurationAndResetStartsIt()
    {
        // This layout is still running at 5.9 s and has finished by 6.1 s; resetTime starts it
        // again.
        GL2Layout layout = build("gllayouts/notif_reengage.json");
        layout.update(5.9f, true);
        assertFalse(layout.isTimeAnimFinished());
        layout.update(0.2f, true);
        assertTrue(layout.isTimeAnimFinished());
        layout.resetTime();
        assertFalse(layout.isTimeAnimFinished());

        GL2Layout endless = build("gllayouts/slideshow/display.json");
        // This layout never reports finishing, even after 1000 s.
        endless.update(1000f, true);
        assertFalse(endless.isTimeAnimFinished());
    }

    @Test
    public void alphaKeysInterpolate()
    {
        // bubble keys: [0, 0], [0.5, 1], [5.5, 1], [6, 0]
        GL2Layout layout = build("gllayouts/notif_reengage.json");
        GL2Slice bubble = layout.getLayer(0);
        assertEquals(0f, bubble.getAlpha(), 1e-4f);
        // At 0.25 s the alpha is halfway between keys (0, 0) and (0.5, 1), so it is 0.5.
        layout.update(0.25f, false);
        assertEquals(0.5f, bubble.getAlpha(), 1e-4f);
        // At 3.25 s the alpha sits on the hold between 0.5 s and 5.5 s, so it is 1.
        layout.update(3f, false);
        assertEquals(1f, bubble.getAlpha(), 1e-4f);
        // At 5.65 s the alpha is 0.15 s into the 0.5 s fade, so 1 - 0.15/0.5 = 0.7.
        layout.update(2.4f, false);
        assertEquals(0.7f, bubble.getAlpha(), 1e-4f);
        // At 6.65 s, past the last key, the alpha stays at that key's value, 0.
        layout.update(1f, false);
        assertEquals(0f, bubble.getAlpha(), 1e-4f);
    }

    @Test
    public void rootBoundHoldsItsLayersRects()
    {
        GL2Layout layout = build("gllayouts/notif_reengage.json");
        layout.onSurfaceChange(1, 1000, 2000, false, true);
        // bubble 150..850 x 880..1120, hand 690..810 x 1090..1230
        GL2Bound2 bound = layout.getRoot("customizeMe").getExpandedBound();
        assertEquals(150f, bound.left, 1e-3f);
        assertEquals(880f, bound.top, 1e-3f);
        assertEquals(850f, bound.right, 1e-3f);
        assertEquals(1230f, bound.bottom, 1e-3f);
        // (700, 1200) lies only in the hand. (100, 1000) is left of both rects, and (500, 1300) is
        // below both.
        assertTrue(bound.contains(700, 1200));
        assertFalse(bound.contains(100, 1000));
        assertFalse(bound.contains(500, 1300));
    }
}
