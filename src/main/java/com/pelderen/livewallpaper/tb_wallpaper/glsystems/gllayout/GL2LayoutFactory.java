/*
 * Turns a layout JSON asset into a GL2Layout: it reads the whole file, builds the layout with its
 * duration, then adds each layer in array order so drawing follows the file.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout;

import android.content.Context;

import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class GL2LayoutFactory
{
    /**
     * Reads a layout file from the assets: an optional "duration" in seconds and its "layers" in
     * drawing order.
     */
    public static GL2Layout build(Context context, String assetPath, GL2VarPool varPool)
    {
        try (InputStream in = context.getAssets().open(assetPath)) {
            // The \A delimiter makes next return the whole stream in one piece.
            JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            GL2Layout layout = new GL2Layout(varPool, (float) json.optDouble("duration", 0));
            JSONArray layers = json.getJSONArray("layers");
            for (int i = 0; i < layers.length(); i++) {
                layout.addSlice(new GL2Slice(layout, layers.getJSONObject(i)));
            }
            return layout;
        }
        catch (IOException | JSONException e) {
            // Read and parse failures become an unchecked exception, so callers never get a partly
            // built layout.
            throw new IllegalStateException("Cannot read layout " + assetPath, e);
        }
    }
}
