package com.pelderen.livewallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelderen.livewallpaper.tb_wallpaper.glsystems.GLSystem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.microedition.khronos.opengles.GL10;

/**
 * The slideshow's image cache: one file per URL in the folder ConfigUtils.initializeOnce sets.
 */
public class SlideshowCachedImages
{
    static File cacheDir;

    /**
     * The cached file of a URL, named from the URL alone, whether it is there yet or not.
     */
    public static File getFile(String url)
    {
        return new File(cacheDir, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString());
    }

    /**
     * A missing or undecodable file leaves the texture as it was.
     */
    public static void fillGlTextureFromFile(GL10 gl, int texture, File file, int wrapS, int wrapT)
    {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap != null) {
            GLSystem.fillGLTextureWithBitmap(gl, texture, bitmap, wrapS, wrapT);
            bitmap.recycle();
        }
    }
}
