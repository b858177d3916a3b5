package com.selnenix.cartunes.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.fragments.EditPreferences;
import com.selnenix.cartunes.themes.ThemeManager;

/**
 * The settings screen. EditPreferences is a framework PreferenceFragment (its folder chooser a
 * framework DialogFragment), so it goes through getFragmentManager(), not the support one.
 */
public class GenericActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ThemeManager.getInstance().applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic);
        setToolbar(this, (Toolbar) findViewById(R.id.my_toolbar), true);

        // On a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction().add(R.id.fragment_container, new EditPreferences()).commit();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        CarTunesApp.hideSystemUI(this);
        // The listener is only registered while the screen is in front. Changes made while it is
        // paused are not seen here.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // This unregister pairs with the register in onResume.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // The window follows these two settings as soon as they change.
        if ("systemBarSettings".equals(key) || "keepScreenOn".equals(key))
        {
            CarTunesApp.hideSystemUI(this);
        }
        // A running engine swaps its decoder at once.
        else if ("useCustomDecoder".equals(key) && MediaPlaybackEngine.getInstance() != null)
        {
            MediaPlaybackEngine.getInstance().getController().swapDecoder();
        }
    }

    /**
     * Makes the toolbar the activity's action bar, with an up arrow that closes the activity and
     * the theme's icon colours. showTitle false leaves the title to the screen's own layout.
     */
    public static void setToolbar(final AppCompatActivity activity, Toolbar toolbar, boolean showTitle)
    {
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        // The up arrow is drawn here, but its click is handled by the navigation listener below.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(showTitle);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Up only closes this activity. It does not navigate to a parent screen.
                activity.finish();
            }
        });
        // The icon colours are fixed after the toolbar becomes the action bar, so the icons they
        // recolour already exist.
        ThemeManager.getInstance().fixIconColors(actionBar, toolbar);
    }
}
