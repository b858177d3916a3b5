/*
 * Keeps one live instance per owned store plugin type, keyed by the catalog enum, and keeps it in
 * step with purchases, user preferences and the playback engine's life cycle. onInventoryRefresh
 * switches off instances whose type is no longer owned and builds any missing owned ones through
 * createPlugin. createPlugin restores the saved enable flag and attaches the engine if one is
 * already running. setEnabled checks ownership (and, for scrobbling, a login session), saves the
 * result to default shared preferences, then lets the plugin settle the final state. isEnabled
 * falls back to preferences while no instance exists.
 */
package com.selnenix.cartunes.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.EqualizerActivity;
import com.selnenix.cartunes.activities.PluginActivity;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.store.BillingManager;
import com.selnenix.cartunes.store.StoreCatalog;
import com.selnenix.cartunes.store.StoreCatalogDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginManager
{
    CarTunesApp mApplication;
    /**
     * A missing key means no instance has been built for that type yet, so getPlugin and the typed
     * getters return null for it.
     */
    Map<StoreCatalogDefinition.Plugin, Plugin> mPlugins = new HashMap<StoreCatalogDefinition.Plugin, Plugin>();

    public PluginManager(CarTunesApp app)
    {
        mApplication = app;
    }

    public void onInventoryRefresh(StoreCatalog inventory)
    {
        // force disable any plugins that we no longer have
        List<StoreCatalogDefinition.Plugin> ownedPlugins = inventory.getOwnedPluginTypes();
        // Instances stay in the map after being disabled here, so if the type is owned again
        // later, the refresh reuses the same object instead of creating a new one.
        for (Plugin plugin : mPlugins.values())
        {
            if (plugin.isEnabled() && !ownedPlugins.contains(plugin.getItemDefinition()))
            {
                plugin.setEnabled(false, false);
            }
        }

        // make sure each owned plugin is created
        for (StoreCatalogDefinition.Plugin pluginType : ownedPlugins)
        {
            if (!mPlugins.containsKey(pluginType))
            {
                createPlugin(pluginType);
            }
        }

        // Runs after every refresh, whether or not scrobbling is among the owned types.
        LastFmPlugin.init(mApplication);
    }

    /**
     * Each cast relies on the catalog mapping these types to these classes; each getter returns
     * null until that plugin has been created.
     */
    public EqualizerPlugin getEqualizer() { return (EqualizerPlugin)getPlugin(StoreCatalogDefinition.Plugin.Equalizer); }
    public SleepTimerPlugin getSleepTimer() { return (SleepTimerPlugin)getPlugin(StoreCatalogDefinition.Plugin.Sleep_Timer); }
    public CrossfadePlugin getCrossfade() { return (CrossfadePlugin)getPlugin(StoreCatalogDefinition.Plugin.Crossfade); }

    /**
     * The cast is unchecked: P is inferred from the caller's target type, so a mismatch surfaces
     * as a ClassCastException at the call site, not here.
     */
    public <P extends Plugin> P getPlugin(StoreCatalogDefinition.Plugin pluginType)
    {
        return (P)mPlugins.get(pluginType);
    }

    /**
     * Returns null when the type has no plugin class, otherwise the existing or newly built
     * instance; reflection failures are rethrown unchecked.
     */
    private Plugin createPlugin(StoreCatalogDefinition.Plugin pluginType)
    {
        Plugin plugin = null;

        // only create if a plugin class is defined
        if (pluginType.getPluginClass() != null)
        {
            if (mPlugins.containsKey(pluginType))
            {
                // no need to create again
                plugin = mPlugins.get(pluginType);
            }
            else
            {
                Class<? extends Plugin> clazz = pluginType.getPluginClass();
                if (clazz != null)
                {
                    try
                    {
                        // onCreated receives the application before setEnabled or onEngineStarted
                        // run, and the instance is put in the map only after all setup succeeds,
                        // so a failure leaves no half-built entry.
                        plugin = clazz.newInstance();
                        plugin.onCreated(mApplication);

                        // base the enable state on user preferences
                        if (isEnableInPreferences(pluginType)) plugin.setEnabled(true, false);

                        // A plugin created while the engine is already running would otherwise
                        // miss the onEngineStarted broadcast that earlier instances received.
                        if (MediaPlaybackEngine.getInstance() != null) plugin.onEngineStarted(MediaPlaybackEngine.getInstance());

                        mPlugins.put(pluginType, plugin);
                    }
                    catch(Exception ex)
                    {
                        throw new RuntimeException(ex);
                    }
                }
            }
        }

        return plugin;
    }

    /**
     * Only instances already in the map are notified; later ones catch up through the engine check
     * in createPlugin.
     */
    public void onEngineStarted(MediaPlaybackEngine engine)
    {
        for (Plugin plugin : mPlugins.values())
        {
            plugin.onEngineStarted(engine);
        }
    }

    public void onEngineDestroyed()
    {
        for (Plugin plugin : mPlugins.values())
        {
            plugin.onEngineDestroyed();
        }
    }

    /**
     * Ownership is checked through the billing manager rather than this manager's map. The
     * equalizer opens its own activity with CLEAR_TOP, which reuses an instance already on the
     * back stack. Other types open the generic plugin screen, which is told the preference key to
     * show through the "pref_key" extra.
     */
    public static void openSettings(Activity activity, StoreCatalogDefinition.Plugin pluginType)
    {
        CarTunesApp app = CarTunesApp.getApplication(activity);
        BillingManager inventory = app.getBillingManager();

        if (!inventory.isOwned(pluginType))
        {
            CarTunesApp.showMessage(activity, R.string.title, R.string.plugin_not_authorized);
        }
        else
        {
            Intent intent = new Intent();

            // equalizer has its own settings ui
            if (pluginType == StoreCatalogDefinition.Plugin.Equalizer)
            {
                intent.setClass(activity, EqualizerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            else
            {
                intent.setClass(activity, PluginActivity.class);
                intent.putExtra("pref_key", pluginType.getPrefKey());
            }

            activity.startActivity(intent);
        }
    }

    /**
     * Returns the state actually in effect. Example: enabling Last_FM_Scrobble with validateChange
     * true while logged out shows a toast, saves false, tells the plugin false and returns false.
     * When enable already equals the current state, nothing is touched and enable is returned as
     * given.
     */
    public boolean setEnabled(StoreCatalogDefinition.Plugin pluginType, boolean enable, boolean validateChange)
    {
        boolean setEnabled = enable;
        boolean priorState = isEnabled(pluginType);
        if (enable != priorState)
        {
            Plugin plugin = getPlugin(pluginType);

            // Ownership is checked only when enabling. A missing instance is created even if the
            // request is refused, and the plugin is then told the refused state explicitly below.
            if (enable)
            {
                BillingManager bm = mApplication.getBillingManager();

                if (!bm.isOwned(pluginType))
                {
                    setEnabled = false;
                }
                else if (validateChange && pluginType == StoreCatalogDefinition.Plugin.Last_FM_Scrobble && !LastFmPlugin.isLoggedIn(mApplication))
                {
                    mApplication.showToast(R.string.scrobble_enable_no_session);
                    setEnabled = false;
                }

                // if we haven't initialized this plugin type before, create it
                if (plugin == null)
                    plugin = createPlugin(pluginType);
            }

            // the sleep timer plugin doesn't persist user selection, action is one-time only
            if (pluginType != StoreCatalogDefinition.Plugin.Sleep_Timer)
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplication);
                // commit writes synchronously. The saved value is the flag after the checks, not
                // the plugin's final answer, and isEnabled reads it back while no instance exists.
                prefs.edit().putBoolean(pluginType.getPrefKey(), setEnabled).commit();
            }

            if (plugin != null)
            {
                // The plugin may still refuse or alter the change, so its own isEnabled, read
                // next, becomes the return value.
                plugin.setEnabled(setEnabled, validateChange);

                // if it applied the action, record that
                setEnabled = plugin.isEnabled();
            }
        }

        return setEnabled;
    }

    public boolean isEnabled(StoreCatalogDefinition.Plugin pluginType)
    {
        Plugin plugin = getPlugin(pluginType);
        // For a type with no instance, the answer comes from preferences, which for Sleep_Timer is
        // always false.
        return (plugin != null) ? plugin.isEnabled() : isEnableInPreferences(pluginType);
    }

    private boolean isEnableInPreferences(StoreCatalogDefinition.Plugin pluginType)
    {
        // the sleep timer plugin doesn't persist user selection, action is one-time only
        boolean enabled = false;
        if (pluginType != StoreCatalogDefinition.Plugin.Sleep_Timer)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplication);
            // Uses the catalog's per-type default when the user has never saved a choice.
            enabled = prefs.getBoolean(pluginType.getPrefKey(), pluginType.enabledByDefault());
        }

        return enabled;
    }
}
