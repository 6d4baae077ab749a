package com.pelderen.livewallpaper.tb_wallpaper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.pelderen.livewallpaper.Utils;

/**
 * The settings screen that both notifications and the wallpaper picker open. It shows the page
 * the re-engage notification asked for.
 */
public class MainActivity extends Activity
{
    // the step at which the first-time customize notification ends
    private static final int STEP_CUSTOMIZED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = Utils.getSharedPrefs(this);
        TextView page = new TextView(this);
        page.setText(prefs.getInt(getString(R.string.key_select_page_txt_id), R.string.txt_step_bkg));
        setContentView(page);

        if (prefs.getInt("max_step", 0) < STEP_CUSTOMIZED) {
            prefs.edit().putInt("max_step", STEP_CUSTOMIZED).apply();
        }
    }
}
