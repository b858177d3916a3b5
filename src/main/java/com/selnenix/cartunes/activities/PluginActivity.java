/*
 * Shows the preference screen of one plugin, chosen by the "pref_key" extra, in an activity whose
 * toolbar carries the store catalog's name for the plugin's SKU. The nested PluginPreferences
 * fragment looks up the same plugin from the activity's intent. It routes its enable switch
 * through PluginManager, so the manager decides the state. While resumed, it watches shared
 * preferences for changed Last.fm login details.
 */
package com.selnenix.cartunes.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.plugins.LastFmPlugin;
import com.selnenix.cartunes.plugins.PluginManager;
import com.selnenix.cartunes.store.BillingManager;
import com.selnenix.cartunes.store.StoreCatalogDefinition;
import com.selnenix.cartunes.themes.ThemeManager;

/**
 * Settings of the plugin whose preference key comes in the extra "pref_key"
 * (PluginManager.openSettings): the plugin's preference screen, whose switch keyed by that same
 * key turns the plugin on or off.
 */
public class PluginActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ThemeManager.getInstance().applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic);
        // The extra must match a plugin's preference key; the lookup result is used at once to
        // build the title.
        StoreCatalogDefinition.Plugin plugin = StoreCatalogDefinition.Plugin.getPluginForPrefKey(getIntent().getStringExtra("pref_key"));
        setTitle(CarTunesApp.getApplication(this).getBillingManager().getCatalog().getItem(plugin.getSku()).getName());
        GenericActivity.setToolbar(this, (Toolbar) findViewById(R.id.my_toolbar), true);

        // On recreation the fragment manager restores the fragment itself; adding it again would
        // stack a second copy.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction().add(R.id.fragment_container, new PluginPreferences()).commit();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, not only on create.
        CarTunesApp.hideSystemUI(this);
    }

    public static class PluginPreferences extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener
    {
        StoreCatalogDefinition.Plugin mPlugin;
        PluginManager mPluginManager;
        TwoStatePreference mEnablePref;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Reads the extra from the activity's intent rather than from fragment arguments, so a
            // restored fragment finds the same plugin.
            mPlugin = StoreCatalogDefinition.Plugin.getPluginForPrefKey(getActivity().getIntent().getStringExtra("pref_key"));
            mPluginManager = CarTunesApp.getApplication(getActivity()).getPluginManager();
            addPreferencesFromResource(mPlugin.getPrefsResourceId());
            // The plugin's preference resource must hold a two-state preference under the plugin's
            // own key, or this cast fails.
            mEnablePref = (TwoStatePreference) findPreference(mPlugin.getPrefKey());
            mEnablePref.setOnPreferenceChangeListener(this);
        }

        @Override
        public void onResume()
        {
            super.onResume();
            // The plugin's own state: the sleep timer runs out, a refund turns a plugin off.
            mEnablePref.setChecked(mPluginManager.isEnabled(mPlugin));
            // Registered only between onResume and onPause, so changes are watched only while the
            // screen is shown.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause()
        {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        /**
         * The switch goes through PluginManager.setEnabled, which checks the purchase and stores
         * the state; the switch then shows what the manager decided.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            boolean enable = (Boolean) newValue;
            boolean isEnabled = mPluginManager.setEnabled(mPlugin, enable, true);
            mEnablePref.setChecked(isEnabled);
            // Only a refused turn-on of an unowned plugin shows the message; other refusals just
            // leave the switch off.
            if (enable && !isEnabled && !BillingManager.isOwned(getActivity(), mPlugin))
            {
                CarTunesApp.showMessage(getActivity(), R.string.title, R.string.plugin_not_authorized);
            }
            // Returning false stops the preference from storing newValue itself; the setChecked
            // above already shows the manager's answer.
            return false;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            // New Last.fm login details replace the stored session and log in again.
            if ("lastfm_username".equals(key) || "lastfm_password".equals(key))
            {
                // commit() writes synchronously, so the old session key is gone from storage
                // before LastFmPlugin.init runs.
                sharedPreferences.edit().remove("lastfm_session_key").commit();
                LastFmPlugin.init(CarTunesApp.getApplication(getActivity()));
            }
        }
    }
}
