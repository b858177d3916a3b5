/*
 * Hosts the player fragment and the navigation drawer, and owns the MediaPlayerConnection that its
 * fragments reach through getServiceController. The connection and the MediaRouterManager follow
 * the activity's start and stop. Rotation and system bar settings are read again on every resume.
 * The drawer's plugin rows are rebuilt each time it opens. An autoplay intent is handled when the
 * activity is first created and when an already running instance receives a new intent.
 */
package com.selnenix.cartunes.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.engine.MediaPlaybackListener;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.engine.MediaPlayerConnection;
import com.selnenix.cartunes.engine.MediaPlayerEvent;
import com.selnenix.cartunes.engine.PlayState;
import com.selnenix.cartunes.fragments.PlaybackControlFragment;
import com.selnenix.cartunes.remotecontrol.MediaRouterManager;
import com.selnenix.cartunes.store.StoreCatalogDefinition;
import com.selnenix.cartunes.store.StoreItem;
import com.selnenix.cartunes.themes.ThemeManager;
import com.selnenix.cartunes.view.DrawerPlugin;

/**
 * The launcher screen: the player (PlaybackControlFragment) below a toolbar with the media route
 * button, and a navigation drawer with switches for the owned plugins and the way to the library,
 * settings, market and the social and rating links. Bluetooth autostart opens it with the action
 * "cartunes.autoplay.action".
 */
public class MainActivity extends AppCompatActivity implements MediaPlayerConnection.ServiceControllerHolder
{
    /**
     * Matched in handleAutoplay against the action of the starting or newly delivered intent.
     */
    private static final String AUTOPLAY_ACTION = "cartunes.autoplay.action";

    /**
     * Created in onCreate ahead of super.onCreate and handed out by getServiceController.
     */
    private MediaPlayerConnection mServiceController;
    private MediaRouterManager mMediaRouterManager;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Emptied and filled again by showPlugins on every opening of the drawer.
     */
    private ViewGroup mDrawerPlugins;

    /**
     * The player fragment listens for itself; this one only keeps the connection in use.
     */
    private final MediaPlaybackListener mMediaPlaybackListener = new MediaPlaybackListener()
    {
        @Override
        public void onConnected()
        {
        }

        @Override
        public void receive(PlayState.MediaPlaybackNotification what)
        {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A re-created PlaybackControlFragment asks for the connection inside super.onCreate.
        mServiceController = new MediaPlayerConnection(this, mMediaPlaybackListener);
        ThemeManager.getInstance().applyTheme(this);
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerPlugins = (ViewGroup) findViewById(R.id.drawer_plugins);
        // Subclassed only so that opening the drawer rebuilds the plugin rows.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close)
        {
            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                showPlugins();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Makes the toolbar's drawer indicator match whether the drawer is open, including after a
        // re-creation.
        mDrawerToggle.syncState();

        mMediaRouterManager = new MediaRouterManager(this);
        // Its onStart and onStop follow the activity's, and its route button is added in
        // onCreateOptionsMenu.
        mMediaRouterManager.onCreate();

        // On a re-creation the fragment manager restores the player, and the autoplay intent is
        // not handled again, so turning the screen does not resend the play command.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.player_container, PlaybackControlFragment.newInstance())
                    .commit();
            handleAutoplay(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // The new intent is used directly; getIntent still returns the one that first started the
        // activity.
        handleAutoplay(intent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        mServiceController.onStart();
        mMediaRouterManager.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Both settings may have changed on the settings screen.
        CarTunesApp.hideSystemUI(this);
        applyScreenRotation();
    }

    @Override
    protected void onStop()
    {
        // Stops in the reverse order of onStart: the router first, then the connection.
        super.onStop();
        mMediaRouterManager.onStop();
        mServiceController.onStop();
    }

    @Override
    public MediaPlayerConnection getServiceController()
    {
        return mServiceController;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        // Added after inflating, so the route button joins the menu's own items.
        mMediaRouterManager.addMenuItem(menu);
        ThemeManager.getInstance().fixMenuIconColors(menu);
        return true;
    }

    /**
     * Sent by BluetoothConnectionReceiver on a connection: with "launch_play" playback starts the
     * way the receiver's "play" starts it; with "launch" the player is only shown.
     */
    private void handleAutoplay(Intent intent)
    {
        if (AUTOPLAY_ACTION.equals(intent.getAction()))
        {
            // With the default "off", with "launch", or with any other value, no command is sent;
            // the screen opening is the whole effect.
            String setting = PreferenceManager.getDefaultSharedPreferences(this).getString("bluetoothAutostartSettings", "off");
            if ("launch_play".equals(setting))
            {
                Intent playIntent = new Intent(this, MediaPlaybackService.class);
                // The service gets the command by action, with CMDNAME naming the event by its
                // enum constant name.
                playIntent.setAction(MediaPlaybackService.SERVICECMD);
                playIntent.putExtra(MediaPlaybackService.CMDNAME, MediaPlayerEvent.PLAY.name());
                startService(playIntent);
            }
        }
    }

    private void applyScreenRotation()
    {
        String rotation = PreferenceManager.getDefaultSharedPreferences(this).getString("screen_rotation_settings", "auto");
        // Any value other than these two, including the default "auto", clears the request; the
        // sensor variants allow both ways up of the chosen orientation.
        if ("portrait".equals(rotation))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        else if ("landscape".equals(rotation))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Rows for the owned plugins that have settings, as on the settings screen. They are made
     * again each time the drawer opens, so the switches show the plugins' current state.
     */
    private void showPlugins()
    {
        mDrawerPlugins.removeAllViews();
        for (StoreItem item : CarTunesApp.getApplication(this).getBillingManager().getCatalog().getPluginCatalog())
        {
            // Every item of the plugin catalog must carry a Plugin definition, or this cast
            // throws.
            StoreCatalogDefinition.Plugin plugin = (StoreCatalogDefinition.Plugin) item.getItemDefinition();
            // A row needs all three: a preference key, a UI, and the plugin owned.
            if (plugin.getPrefKey() != null && plugin.hasUI() && item.isOwned())
            {
                DrawerPlugin row = new DrawerPlugin(this);
                row.setPlugin(item);
                mDrawerPlugins.addView(row);
            }
        }
    }

    /**
     * Click handler of the drawer's entries (android:onClick in activity_main).
     */
    public void onDrawerItemClick(View view)
    {
        // The drawer closes on any click, including one whose id matches no case below.
        mDrawerLayout.closeDrawers();
        switch (view.getId())
        {
            case R.id.drawer_library:
                startActivity(new Intent(this, MediaLibraryActivity.class));
                break;
            case R.id.drawer_settings:
                startActivity(new Intent(this, GenericActivity.class));
                break;
            case R.id.drawer_market:
                startActivity(new Intent(this, MarketActivity.class));
                break;
            case R.id.drawer_twitter:
                CarTunesApp.openTwitter(this);
                break;
            case R.id.drawer_facebook:
                CarTunesApp.openFacebook(this);
                break;
            case R.id.drawer_support:
                CarTunesApp.openSupportEmail(this);
                break;
            case R.id.drawer_rate:
                CarTunesApp.showRatePrompt(this);
                break;
        }
    }
}
