/*
 * Holds an android.media.audiofx.Equalizer bound to the playback engine's audio session and keeps
 * its settings in default shared preferences. The engine lifecycle drives it: onEngineStarted
 * records the session id and creates the equalizer if the item is owned, and onEngineDestroyed
 * clears the id and releases it. Creation restores saved settings through loadPreferences, while
 * setEnabled, setEqualizerPreset and save write them back under eq_settings, eq_enabled and
 * eq_use_custom_preset. A separate custom preset is stored under eq_custom_preset and applied band
 * by band. A preset index at or past the device's preset count is reset to -1 before settings are
 * stored or applied.
 */
package com.selnenix.cartunes.plugins;

import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.store.StoreCatalogDefinition;

public class EqualizerPlugin extends Plugin
{
    /**
     * Priority passed to the Equalizer constructor.
     */
    public static final int EQ_PRIORITY = 100;
    /**
     * Audio session of the running engine. It is -1 after the engine is destroyed, and
     * refreshStatus only creates an equalizer while it is above 0.
     */
    int mAudioSessionId;
    /**
     * Null when the item is not owned, when no session is known, or when construction failed.
     * Methods here check it for null, or run only after createEqualizer reports that it exists.
     */
    Equalizer mEqualizer;

    @Override
    void onEngineStarted(MediaPlaybackEngine engine) {
        this.mAudioSessionId = engine.getAudioSessionId();
        refreshStatus();
    }

    @Override
    void onEngineDestroyed() {
        // The session is gone, so the effect tied to it is released and must be created again on
        // the next engine start.
        this.mAudioSessionId = -1;
        releaseEqualizer();
    }

    private void releaseEqualizer()
    {
        if (mEqualizer != null) {
            // Frees the native effect, then clears the field so that later calls see no equalizer.
            mEqualizer.release();
            mEqualizer = null;
        }
    }

    @Override
    public StoreCatalogDefinition.Plugin getItemDefinition() {
        return StoreCatalogDefinition.Plugin.Equalizer;
    }

    /**
     * With createIfNeeded, the ownership check runs first and may create or release the instance;
     * the result can still be null.
     */
    public Equalizer getEqualizer(boolean createIfNeeded)
    {
        if (createIfNeeded) {
            refreshStatus();
        }
        return mEqualizer;
    }

    private void refreshStatus()
    {
        // If  not purchased, then destroy the instance
        if (!isOwned()){
            // Losing ownership releases any existing instance.
            releaseEqualizer();
        } else if (mEqualizer == null && mAudioSessionId > 0) {
            // Creates one only when none exists and a session is known, and restores the saved
            // settings.
            createEqualizer(true);
        }
    }

    /**
     * Create an equalizer from engine, if it exists.
     * @return true if the equalizer now exists, false if not.
     */
    private boolean createEqualizer(boolean loadPreferences)
    {
        // Stays true when the item is owned and an instance already exists, even though nothing is
        // created.
        boolean result = true;
        if (!isOwned()) {
            releaseEqualizer();
            result = false;
        } else if (mEqualizer == null) {
            try {
                // If construction fails, the exception, or any other throwable, is reported.
                // mEqualizer is then left null, which makes the method return false.
                mEqualizer = new Equalizer(EQ_PRIORITY, mAudioSessionId);
                CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "EqualizerPlugin.createdEqualizer with sessionId=%d", mAudioSessionId);
            } catch (Exception e) {
                // Find out way crashing
                CarTunesApp.sendException(e);
            } catch (Throwable t) {
                CarTunesApp.sendException(new Exception(t));
            }
            // Reload the previous settings of the equalizer.
            if (loadPreferences && mEqualizer != null) {
                // Saved settings are applied before the state is logged, so the log shows the
                // restored properties.
                loadPreferences();

                try {
                    if (mEqualizer.getProperties() != null) {
                        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "EqualizerPlugin: Equalizer Control Status=%b, Enabled=%b, properties=%s", mEqualizer.hasControl(), mEqualizer.getEnabled(), mEqualizer.getProperties().toString());
                    }
                } catch (Exception e) {
                    Log.w("Caught exception", e);
                }
            }
            // Did we successfully create it?
            if (mEqualizer == null) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public boolean isEnabled() {
        // Enabled means an instance exists and the effect itself reports enabled; there is no
        // separate flag.
        if (mEqualizer == null) {
            return false;
        } else {
            return mEqualizer.getEnabled();
        }
    }

    @Override
    void setEnabled(boolean enable, boolean showToast)
    {
        // Nothing happens, not even a save, when the effect is already in the requested state. So
        // disabling with no instance does nothing.
        if (isEnabled() != enable) {
            // May create the equalizer and restore saved settings before it is switched.
            refreshStatus();
            if (!enable) {
                if (mEqualizer != null) {
                    mEqualizer.setEnabled(false);
                }
            } else if (mEqualizer != null &&
                    mEqualizer.getCurrentPreset() >= 0 && mEqualizer.getCurrentPreset() < mEqualizer.getNumberOfPresets()) {
                // Set using the current preset
                mEqualizer.setEnabled(true);
                // And display the correct toast
                if (showToast) {
                    // The current preset is in range here, so the toast shows that preset's name
                    // from the device.
                    showPresetToast(mEqualizer.getPresetName(mEqualizer.getCurrentPreset()));
                }
            } else if (mEqualizer != null) {
                // Set using the custom preset
                mEqualizer.setEnabled(true);
                // And display the correct toast
                if (showToast) {
                    showPresetToast(mContext.getString(R.string.equalizer_custom_preset_name));
                }
            } else {
                // Can't turn on, display error toast
                if (showToast) {
                    // No instance could be made, for example because the item is not owned or no
                    // session exists. The effect stays off and save writes nothing.
                    showPresetToast(mContext.getString(R.string.plugin_not_found));
                }
            }
            save();
        }
    }

    public void setEqualizerPreset(int presetIndex)
    {
        // First try to create an equalizer if necessary.
        if (createEqualizer(false)) {
            // The range check below chooses between a device preset and the saved custom preset.
            // For example, with 5 presets, index 5 or -1 takes the custom branch.
            String presetName = mEqualizer.getPresetName((short) presetIndex);
            CarTunesApp.log(CarTunesApp.LogLevel.INFO, "EqualizerPlugin: Setting EQ to %s (%d)", presetName, presetIndex);
            if (presetIndex >= 0 && presetIndex < mEqualizer.getNumberOfPresets()) {
                mEqualizer.usePreset((short) presetIndex);
                showPresetToast(presetName);
            } else {
                // Examine custom preset
                Equalizer.Settings customPreset = loadCustomPreset();
                // With no saved custom preset, the bands keep their current levels and no toast is
                // shown.
                if (customPreset != null) {
                    applyManually(customPreset);
                    // And display the correct toast
                    String customPresetName = mContext.getString(R.string.equalizer_custom_preset_name);
                    showPresetToast(customPresetName);
                }
            }
            // Always turn it on.
            mEqualizer.setEnabled(true);
            // Now write the new settings to the disk.
            save();
        }
    }

    private void showPresetToast(String presetName)
    {
        CarTunesApp.showToast(mContext, presetName);
    }

    /**
     * Save current EQ settings
     */
    public void save()
    {
        // Writes only when an instance exists and the billing manager reports the item as owned.
        if (mEqualizer != null &&
            mBillingManager.isOwned(StoreCatalogDefinition.Plugin.Equalizer)) {
            try {
                Equalizer.Settings s = mEqualizer.getProperties();
                // An out-of-range preset index is set to -1 before the settings are serialised.
                fixSamsungBug(s);

                CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "Saving EQ settings=%s", s.toString());
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor prefEditor = preferences.edit();
                prefEditor.putString("eq_settings", s.toString());
                prefEditor.putBoolean("eq_enabled", mEqualizer.getEnabled());
                // If the current preset is not valid, we use the "Custom" preset.
                prefEditor.putBoolean("eq_use_custom_preset", (mEqualizer.getCurrentPreset() < 0) || (mEqualizer.getCurrentPreset() >= mEqualizer.getNumberOfPresets()));
                // apply writes asynchronously. An exception while reading the effect is reported
                // and skips the write.
                prefEditor.apply();
            } catch (Exception e) {
                // Find out way crashing
                CarTunesApp.sendException(e);
            }
        }
    }

    /**
     * Load the last used EQ settings
     */
    public void loadPreferences()
    {
        if (mEqualizer != null)
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // When nothing was saved, the defaults leave the effect off, not custom, and without
            // stored settings.
            boolean is_enabled = preferences.getBoolean("eq_enabled", false);
            boolean is_custom = preferences.getBoolean("eq_use_custom_preset", false);
            String eq_settings = preferences.getString("eq_settings", null);

            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "EqualizerPlugin.loadPreferences(enabled=%b, isCustom=%b), hasControl=%b", is_enabled, is_custom, mEqualizer.hasControl());
            // First apply the settings
            if (eq_settings != null) {
                try {
                    // Parses the string that save produced with Settings.toString.
                    Equalizer.Settings settings = new Equalizer.Settings(eq_settings);
                    CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "Setting EQ to=%s", eq_settings);
                    fixSamsungBug(settings);
                    // Apply manually if using a custom preset
                    if (is_custom) {
                        // Custom settings are applied band by band rather than through
                        // setProperties.
                        applyManually(settings);
                    } else {
                        mEqualizer.setProperties(settings);
                    }
                } catch (Exception e) {
                    // Find out way crashing
                    CarTunesApp.sendException(e);
                }
            }
            // Now enable it
            mEqualizer.setEnabled(is_enabled);
        }
    }

    /**
     * Load the saved custom EQ preset
     */
    public Equalizer.Settings loadCustomPreset() {
        Equalizer.Settings customPreset = null;
        String eq_custom_preset_string = PreferenceManager.getDefaultSharedPreferences(mContext).getString("eq_custom_preset", null);

        if (eq_custom_preset_string != null) {
            try {
                // A stored string that fails to parse is reported, and the method returns null.
                customPreset = new Equalizer.Settings(eq_custom_preset_string);
            } catch (Exception e) {
                // Find out way crashing
                CarTunesApp.sendException(e);
            }
        }
        return customPreset;
    }

    /**
     * Apply the actual EQ settings by manually setting each band level to the
     * specified levels.
     * @param customPreset
     */
    void applyManually(Equalizer.Settings customPreset)
    {
        // Skipped unless an instance exists, the settings are non-null and the item is owned.
        if (mEqualizer != null && customPreset != null &&
            mBillingManager.isOwned(StoreCatalogDefinition.Plugin.Equalizer))
        {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "EqualizerFragment.applyCustomPreset()");
            fixSamsungBug(customPreset);
            // Makes one setBandLevel call per device band, indexed into bandLevels, so the stored
            // settings must hold at least as many bands as the device reports.
            for (short band = 0; band < mEqualizer.getNumberOfBands(); band++) {
                mEqualizer.setBandLevel(band, customPreset.bandLevels[band]);
            }
        }
    }

    /**
     * Saves the custom EQ preset to Shared Preferences.
     * @param customPreset
     */
    public void saveCustomPreset(Equalizer.Settings customPreset) {
        // An out-of-range preset index is reset before storing; a null preset stores null under
        // eq_custom_preset.
        fixSamsungBug(customPreset);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putString("eq_custom_preset", customPreset == null ? null : customPreset.toString());
        prefEditor.apply();
    }

    /**
     * Resets curPreset to -1 when it is at or past the device's preset count. For example,
     * curPreset 10 with 10 presets becomes -1, while a negative value is kept. With no instance or
     * null settings, nothing changes.
     */
    public void fixSamsungBug(Equalizer.Settings eqSettings) {
        if (mEqualizer != null && eqSettings != null) {
            if (eqSettings.curPreset >= mEqualizer.getNumberOfPresets()) {
                eqSettings.curPreset = -1;
            }
        }
    }
}
