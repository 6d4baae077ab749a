/*
 * Gives the tests three helpers: a mocked GL10 that hands out texture names, a way to attach a
 * wallpaper engine with a chosen preview flag and then create it, and a reader for the messages
 * logged under one tag. The texture counter is static, so names keep rising across every mock and
 * every test in the same JVM.
 */
package com.pelderen.livewallpaper;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;

import android.service.wallpaper.WallpaperService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.shadows.ShadowLog;

/**
 * What the host does for the tests: a GL10 that hands out texture names, an engine attached as
 * the wallpaper service attaches it, and the log lines the stand-ins write.
 */
public class TestHost
{
    /**
     * Pre-incremented before each use, so the first name handed out is 1 and no name is 0.
     */
    private static int lastTexture = 0;

    public static GL10 gl()
    {
        GL10 gl = mock(GL10.class);
        // Follows glGenTextures(n, textures, offset): it writes n names into textures starting at
        // offset. For example, with lastTexture at 4, n 2 and offset 1, it sets names[1]=5 and
        // names[2]=6.
        doAnswer(call -> {
            int[] names = call.getArgument(1);
            for (int i = 0; i < (int) call.getArgument(0); i++) {
                names[(int) call.getArgument(2) + i] = ++lastTexture;
            }
            return null;
        }).when(gl).glGenTextures(anyInt(), any(int[].class), anyInt());
        return gl;
    }

    public static void attach(WallpaperService.Engine engine, boolean preview) throws Exception
    {
        // Shadow.newInstanceOf makes the engine wrapper without running its constructor. onCreate
        // comes last, so it runs with the preview flag already in place.
        Object wrapper = Shadow.newInstanceOf(Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
        ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
        engine.onCreate(engine.getSurfaceHolder());
    }

    public static List<String> log(String tag)
    {
        // Returns only the message text, in logging order, for lines logged since the last
        // ShadowLog.clear().
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
