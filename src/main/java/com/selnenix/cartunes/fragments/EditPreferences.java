/*
 * Builds the settings screen from the preferences XML resource. It then adds an entry for each
 * owned plugin in the billing catalog that has a UI, adds a button that opens MarketActivity, and
 * removes the upgrade button. Click and change listeners held in fields send taps to plugin
 * settings, the store listing or the music folder chooser, and the chosen folder is saved under
 * the shared preference key musicFolder. mActivity is set in onAttach and read by onCreate and the
 * listeners, so attachment must come first. Between onResume and onPause the fragment listens for
 * shared preference changes and rewrites the summaries of the rotation, Bluetooth autostart and
 * music folder entries.
 */
package com.selnenix.cartunes.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.support.annotation.NonNull;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.MarketActivity;
import com.selnenix.cartunes.plugins.PluginManager;
import com.selnenix.cartunes.store.BillingManager;
import com.selnenix.cartunes.store.StoreCatalogDefinition;
import com.selnenix.cartunes.store.StoreItem;

import java.util.List;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

public class EditPreferences extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Host activity captured in onAttach; used to build new preferences, reach the billing manager
	 * and open plugin settings.
	 */
	Activity mActivity;

	private DirectoryChooserFragment mDirChooserDialog;

	AlertDialog upgradeDialog;

	/**
	 * Serves two kinds of entry: the one keyed addPluginsButton opens MarketActivity with
	 * FLAG_ACTIVITY_CLEAR_TOP, which clears activities above an existing instance of it, and any
	 * other entry opens the app's store listing. Returning true marks the click as handled.
	 */
	Preference.OnPreferenceClickListener linkToMarketListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
        	if (preference.getKey().equals("addPluginsButton"))
        	{
				Intent intent = new Intent();
				intent.setClass(getActivity(), MarketActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
        	}
        	else
        		linkToMarket();
        	return true;
        }
    };

    Preference.OnPreferenceClickListener pluginPrefsButtonListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
        	// Maps the clicked entry back to its plugin through the pref key that onCreate set on
        	// it.
        	StoreCatalogDefinition.Plugin plugin = StoreCatalogDefinition.Plugin.getPluginForPrefKey(preference.getKey());
        	PluginManager.openSettings(mActivity, plugin);
        	return true;
        }
    };

    Preference.OnPreferenceClickListener musicFolderButtonListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
			Context appContext = mActivity.getApplicationContext();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			// Acts as a toggle: a stored non-empty folder is cleared, otherwise the chooser opens.
			String oldMusicFolder = prefs.getString("musicFolder", null);
			if (oldMusicFolder != null && !oldMusicFolder.isEmpty())
			{
				// if we had a custom folder set then restore it back to the default
				SharedPreferences.Editor editor = prefs.edit();
				// Writing null removes the key, so later reads fall back to their default;
				// updateSummary reads with a default of "", so the button's summary becomes empty.
				editor.putString("musicFolder", null);
				editor.apply();
				updateSummary(getPreferenceScreen().getSharedPreferences(), "musicFolder");
			}
			else
			{
				// The chooser starts in the shared Music directory, accepts read-only folders and
				// lets the user name a new folder, starting from an empty name; its result arrives
				// in directoryChooserListener.
				final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
						.newDirectoryName("")
						.allowNewDirectoryNameModification(true)
						.allowReadOnlyDirectory(true)
						.initialDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath())
						.build();
				// Kept in a field so directoryChooserListener can dismiss it after a choice or a
				// cancel.
				mDirChooserDialog = DirectoryChooserFragment.newInstance(config);
				mDirChooserDialog.setDirectoryChooserListener(directoryChooserListener);
				mDirChooserDialog.show(getFragmentManager(), null);
			}
        	return true;
        }
    };

    /**
     * Builds the upgrade dialog on the first click and reuses it on later clicks; OK opens the
     * store listing and Cancel only closes the dialog. Nothing happens while the fragment has no
     * host activity.
     */
    Preference.OnPreferenceClickListener upgradePrompt = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
        	if (mActivity != null)
        	{
        		if (upgradeDialog == null)
        		{
		        	upgradeDialog = new AlertDialog.Builder(mActivity).create();
		        	upgradeDialog.setTitle(R.string.title);
		        	upgradeDialog.setMessage(getString(R.string.feature_upgrade_prompt));
		        	upgradeDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
	        			@Override
	        			public void onClick(DialogInterface dialog, int which) {
	    	            	linkToMarket();
	    	            	upgradeDialog.dismiss();
	        			}
	        		});
		        	upgradeDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        			@Override
	        			public void onClick(DialogInterface dialog, int which) {
	    	            	upgradeDialog.dismiss();
	        			}
	        		});
        		}
        		upgradeDialog.show();
        	}
        	return true;
        }
    };

    /**
     * Vetoes toggles of plugin entries: the new value is accepted only when the key matches a
     * plugin's pref key and BillingManager reports that plugin as owned. A key that matches no
     * plugin is rejected, because isPackageEnabled stays false.
     */
    Preference.OnPreferenceChangeListener mPrefChangeListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
        	// only allow the change for plugins that are owned
        	boolean isPackageEnabled = false;
        	for (StoreCatalogDefinition.Plugin plugin : StoreCatalogDefinition.Plugin.values())
        	{
                if(preference.getKey().equals(plugin.getPrefKey()))
                {
    				isPackageEnabled = BillingManager.isOwned(mActivity, plugin);
    				break;
                }
        	}
        	return isPackageEnabled;
        }
    };

    DirectoryChooserFragment.OnFragmentInteractionListener directoryChooserListener = new DirectoryChooserFragment.OnFragmentInteractionListener() {

        @Override
        public void onSelectDirectory(@NonNull String path) {
			Context appContext = mActivity.getApplicationContext();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
			SharedPreferences.Editor editor = settings.edit();
			// While the fragment is registered, saving the path triggers
			// onSharedPreferenceChanged, which copies it into the music folder button's summary.
			editor.putString("musicFolder", path);
			editor.apply();
            mDirChooserDialog.dismiss();
        }

        @Override
        public void onCancelChooser() {
            mDirChooserDialog.dismiss();
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);

		// An entry is added only when the plugin's definition has a pref key and a UI and the item
		// is owned; for example, an owned plugin without a UI gets no entry.
		BillingManager billingManager = CarTunesApp.getApplication(mActivity).getBillingManager();
		List<StoreItem> pluginList = billingManager.getCatalog().getPluginCatalog();

		// setup the plugins section
		PreferenceCategory pluginCategory = (PreferenceCategory)findPreference("plugin_category_key");

		for (StoreItem plugin : pluginList)
		{
			StoreCatalogDefinition.Plugin itemDef = (StoreCatalogDefinition.Plugin)plugin.getItemDefinition();
			String prefKey = itemDef.getPrefKey();
			if (prefKey != null)
			{
				if (itemDef.hasUI() && plugin.isOwned())
		        {
		        	Preference newPref = new Preference(mActivity);
		        	newPref.setTitle(plugin.getName());
		        	newPref.setIcon(plugin.getIconResourceId());
		        	// pluginPrefsButtonListener and mPrefChangeListener use this key to find the
		        	// plugin again.
		        	newPref.setKey(itemDef.getPrefKey());
		        	pluginCategory.addPreference(newPref);

		        	configurePluginPreference(newPref, itemDef);
		        }
			}
		}

		// add a button to link to the market
		{
			Preference newPref = new Preference(mActivity);
			newPref.setTitle(R.string.add_plugins);
			newPref.setSummary(R.string.activity_market);
			newPref.setIcon(R.drawable.ic_menu_add);
			// The key lets linkToMarketListener tell this button apart from other entries.
			newPref.setKey("addPluginsButton");
        	pluginCategory.addPreference(newPref);
        	newPref.setOnPreferenceClickListener(linkToMarketListener);
		}

		// The upgrade button is looked up only so it can be removed from the screen, so it never
		// shows; the music folder button gets its toggle listener.
		Preference upgradeButtonPref = findPreference("upgradeButton");
		Preference musicFolderButtonPref = findPreference("musicFolderButton");

		// special additional handling
		musicFolderButtonPref.setOnPreferenceClickListener(musicFolderButtonListener);

		// remove the upgrade button
		getPreferenceScreen().removePreference(upgradeButtonPref);

		// Summaries are set once here because the change listener only reports later changes.
		updateSummary(getPreferenceScreen().getSharedPreferences(), "screen_rotation_settings");
		updateSummary(getPreferenceScreen().getSharedPreferences(), "bluetoothAutostartSettings");
		updateSummary(getPreferenceScreen().getSharedPreferences(), "musicFolder");
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Both overloads store the host, so mActivity is set whichever one the platform calls; the
		// cast requires the context to be an Activity.
		mActivity = (Activity)context;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mActivity = activity;
	}

	private void linkToMarket()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.selnenix.cartunes"));
        startActivity(intent);
    }

	/**
	 * Toggle entries get the ownership check in mPrefChangeListener. Other entries open plugin
	 * settings on click when the plugin has a preferences resource id above 0 or is the Equalizer,
	 * and otherwise get no listener.
	 */
	private void configurePluginPreference(Preference pluginPref, StoreCatalogDefinition.Plugin plugin)
	{
		if (pluginPref instanceof TwoStatePreference)
		{
			pluginPref.setOnPreferenceChangeListener(mPrefChangeListener);
		}
		else if (plugin.getPrefsResourceId() > 0 || plugin == StoreCatalogDefinition.Plugin.Equalizer)
		{
			pluginPref.setOnPreferenceClickListener(pluginPrefsButtonListener);
		}
	}

    @Override
    public void onResume()
    {
        super.onResume();
        // Registration is paired with onPause, so summaries are rewritten only while the fragment
        // is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		updateSummary(sharedPreferences, key);
	}

	/**
	 * The two list preferences show the label of their selected entry as their summary. The
	 * musicFolder key or the button's own key makes the button show the stored path: a saved
	 * "/sdcard/Music/Car" shows that path, and an unset folder shows an empty summary. Any other
	 * key is ignored.
	 */
	private void updateSummary(SharedPreferences sharedPreferences, String key)
	{
		if ("screen_rotation_settings".equals(key))
		{
			ListPreference selectedPref = (ListPreference)findPreference(key);
			selectedPref.setSummary(selectedPref.getEntry());
		}
		else if ("bluetoothAutostartSettings".equals(key))
		{
			ListPreference selectedPref = (ListPreference)findPreference(key);
			selectedPref.setSummary(selectedPref.getEntry());
		}
		else if ("musicFolder".equals(key) || "musicFolderButton".equals(key))
		{
			Preference selectedPref = findPreference("musicFolderButton");
			String musicFolder = sharedPreferences.getString("musicFolder", "");
			selectedPref.setSummary(musicFolder);
		}
	}
}
