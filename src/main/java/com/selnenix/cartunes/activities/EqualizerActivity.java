/*
 * Builds the equalizer screen around the Equalizer that the plugin gives for the playing session,
 * and keeps the switch, the preset spinner and one slider per band in step with that effect. When
 * no effect is available, onCreate shows the message and returns early, so the switch, spinner,
 * band fields and listeners are never set up. mShownPreset is shared by showPreset and the spinner
 * listener, so a selection made in code is not applied again as if the user chose it. Each slider
 * position is a band level shifted by mMinLevel, because a SeekBar runs from 0 upwards.
 */
package com.selnenix.cartunes.activities;

import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.plugins.EqualizerPlugin;
import com.selnenix.cartunes.plugins.PluginManager;
import com.selnenix.cartunes.store.StoreCatalogDefinition;
import com.selnenix.cartunes.themes.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The equalizer plugin's screen: its switch, the device's presets plus "Custom", and a slider per
 * band of the Equalizer on the playing audio session. Without a session there is no effect, and
 * the screen only says that the plugin is not found.
 */
public class EqualizerActivity extends AppCompatActivity
{
    PluginManager mPluginManager;
    EqualizerPlugin mPlugin;
    Equalizer mEqualizer;
    SwitchCompat mSwitch;
    Spinner mPresets;
    SeekBar[] mBands;
    /**
     * Lowest band level from getBandLevelRange; a slider's progress is level minus this value.
     */
    short mMinLevel;
    /**
     * The preset the spinner shows; the last entry is "Custom".
     */
    int mShownPreset;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ThemeManager.getInstance().applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        setTitle(CarTunesApp.getApplication(this).getBillingManager().getCatalog().getItem(StoreCatalogDefinition.Plugin.Equalizer.getSku()).getName());
        GenericActivity.setToolbar(this, (Toolbar) findViewById(R.id.my_toolbar), true);

        mPluginManager = CarTunesApp.getApplication(this).getPluginManager();
        mPlugin = mPluginManager.getEqualizer();
        // A missing plugin and a plugin that returns no effect both end with a null equalizer and
        // the message instead of the controls.
        mEqualizer = (mPlugin != null) ? mPlugin.getEqualizer(true) : null;
        if (mEqualizer == null)
        {
            findViewById(R.id.eq_message).setVisibility(View.VISIBLE);
            return;
        }
        findViewById(R.id.eq_controls).setVisibility(View.VISIBLE);

        mSwitch = (SwitchCompat) findViewById(R.id.eq_enable);
        mSwitch.setChecked(mEqualizer.getEnabled());
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The manager checks the purchase; the switch shows what it decided.
                boolean isEnabled = mPluginManager.setEnabled(StoreCatalogDefinition.Plugin.Equalizer, isChecked, true);
                // Setting the switch back fires this listener once more, now with the state the
                // manager returned.
                if (isEnabled != isChecked) mSwitch.setChecked(isEnabled);
            }
        });

        List<String> presetNames = new ArrayList<String>();
        for (short preset = 0; preset < mEqualizer.getNumberOfPresets(); preset++)
        {
            presetNames.add(mEqualizer.getPresetName(preset));
        }
        presetNames.add(getString(R.string.equalizer_custom_preset_name));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, presetNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPresets = (Spinner) findViewById(R.id.eq_presets);
        mPresets.setAdapter(adapter);
        short currentPreset = mEqualizer.getCurrentPreset();
        // A current preset outside 0..count-1 selects the last entry, "Custom": with 5 device
        // presets, entries 0 to 4 are presets and index 5 is Custom.
        showPreset(currentPreset >= 0 && currentPreset < mEqualizer.getNumberOfPresets() ? currentPreset : presetNames.size() - 1);
        mPresets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The spinner also reports the selection it was set to.
                if (position != mShownPreset)
                {
                    mShownPreset = position;
                    // An index past the presets applies the saved custom preset.
                    mPlugin.setEqualizerPreset(position);
                    showBandLevels();
                    // Re-read after the preset is applied, so the switch shows the effect's
                    // enabled state as it now is.
                    mSwitch.setChecked(mEqualizer.getEnabled());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        short[] levelRange = mEqualizer.getBandLevelRange();
        mMinLevel = levelRange[0];
        ViewGroup bandList = (ViewGroup) findViewById(R.id.eq_bands);
        // One slider per band, made in code and added under a label with that band's frequency.
        mBands = new SeekBar[mEqualizer.getNumberOfBands()];
        for (short band = 0; band < mBands.length; band++)
        {
            TextView label = new TextView(this);
            // The centre frequency comes in milliHertz.
            label.setText(getString(R.string.eq_band_frequency, mEqualizer.getCenterFreq(band) / 1000));
            bandList.addView(label);
            mBands[band] = new SeekBar(this);
            // Sliders cover the whole level range from 0: a range of -1500..1500 gives a maximum
            // of 3000.
            mBands[band].setMax(levelRange[1] - levelRange[0]);
            mBands[band].setOnSeekBarChangeListener(new BandListener(band));
            bandList.addView(mBands[band]);
        }
        showBandLevels();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        CarTunesApp.hideSystemUI(this);
    }

    private void showPreset(int position)
    {
        // Set before setSelection, so when the spinner reports this position the listener finds it
        // already shown and does not apply it.
        mShownPreset = position;
        mPresets.setSelection(position);
    }

    private void showBandLevels()
    {
        for (short band = 0; band < mBands.length; band++)
        {
            // Level to slider position: level -300 with a minimum of -1500 gives progress 1200.
            mBands[band].setProgress(mEqualizer.getBandLevel(band) - mMinLevel);
        }
    }

    /**
     * A band moved by the user makes the levels the custom preset, kept for the next start.
     */
    private class BandListener implements SeekBar.OnSeekBarChangeListener
    {
        final short mBand;

        BandListener(short band)
        {
            mBand = band;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // showBandLevels moves the sliders in code; only a user's move changes the effect and
            // saves the custom preset.
            if (fromUser)
            {
                // Progress back to a level: progress 1200 with a minimum of -1500 sets -300.
                mEqualizer.setBandLevel(mBand, (short) (progress + mMinLevel));
                mPlugin.saveCustomPreset(mEqualizer.getProperties());
                mPlugin.save();
                // The last spinner entry is Custom; going through showPreset keeps the listener
                // from applying the saved preset over the level just set.
                showPreset(mPresets.getCount() - 1);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
    }
}
