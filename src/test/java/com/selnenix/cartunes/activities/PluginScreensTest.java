/*
 * Opens the equalizer and plugin settings screens after buying plugins, and checks that taps on
 * them change the effect or the plugin state. open goes through PluginManager.openSettings from a
 * main screen, and settings fetches a screen's preference fragment. choose and enter answer the
 * list and text dialogs that preference clicks bring up. RangedEqualizer adds a level range to the
 * plugin tests' device equalizer so the band sliders can be checked.
 */
package com.selnenix.cartunes.activities;

import static com.selnenix.cartunes.activities.MainScreenTestSupport.app;
import static com.selnenix.cartunes.activities.MainScreenTestSupport.buy;
import static com.selnenix.cartunes.activities.MainScreenTestSupport.click;
import static com.selnenix.cartunes.activities.MainScreenTestSupport.idle;
import static com.selnenix.cartunes.activities.MainScreenTestSupport.next;
import static com.selnenix.cartunes.activities.MainScreenTestSupport.tap;
import static com.selnenix.cartunes.plugins.PluginTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.host.LastFmStandIn;
import com.selnenix.cartunes.plugins.EqualizerPluginTest;
import com.selnenix.cartunes.plugins.LastFmPlugin;
import com.selnenix.cartunes.plugins.PluginManager;
import com.selnenix.cartunes.store.StoreCatalogDefinition.Plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The equalizer and plugin settings screens, opened through PluginManager.openSettings as the
 * drawer and the settings screen open them.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginScreensTest
{
	/**
	 * Screens are opened through the same call the app uses, and next hands back the started
	 * screen as the requested type.
	 */
	static <T extends android.app.Activity> T open(Plugin plugin, Class<T> screen) throws Exception
	{
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		PluginManager.openSettings(main, plugin);
		return next(main, screen);
	}

	static PreferenceFragment settings(android.app.Activity screen)
	{
		return (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * Clicks the list item at this index in the latest alert dialog, then runs the main looper so
	 * the choice is applied before the next step.
	 */
	static void choose(int item) throws Exception
	{
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	/**
	 * Clicking the preference opens its text dialog; the text goes into that dialog's EditText and
	 * the positive button saves it.
	 */
	static void enter(PreferenceFragment prefs, String key, String text) throws Exception
	{
		click(prefs, key);
		((EditTextPreference) prefs.findPreference(key)).getEditText().setText(text);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * The plugin tests' device equalizer (three presets, five bands), with a level range.
	 */
	@Implements(Equalizer.class)
	public static class RangedEqualizer extends EqualizerPluginTest.DeviceEqualizer
	{
		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param)
		{
			// The first int of param is the parameter id; order(nativeOrder()) also sets the byte
			// order of the passed buffer itself.
			if (param.order(ByteOrder.nativeOrder()).getInt(0) == Equalizer.PARAM_LEVEL_RANGE) {
				ByteBuffer range = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
				// Two shorts, -1500 and 1500, fill the four bytes as the lowest and highest band
				// level; any other parameter falls through to the parent.
				range.asShortBuffer().put(new short[] {-1500, 1500});
				return Optional.of(range);
			}
			return super.getDefaultParameter(param);
		}
	}

	@Test
	@Config(shadows = RangedEqualizer.class)
	public void equalizerShowsPresetsAndBandsThatSetTheEffect() throws Exception
	{
		buy("plugin_equalizer");
		// The playback service is created first so the plugin's equalizer effect can be fetched
		// and the screen shows its controls, unlike in the next test.
		Robolectric.buildService(MediaPlaybackService.class).create();
		Equalizer effect = app().getPluginManager().getEqualizer().getEqualizer(true);
		EqualizerActivity screen = open(Plugin.Equalizer, EqualizerActivity.class);

		Spinner presets = (Spinner) screen.findViewById(R.id.eq_presets);
		// Custom is listed after the three device presets and is the starting selection.
		assertEquals("[Preset 0, Preset 1, Preset 2, Custom]", presetNames(presets));
		assertEquals("Custom", presets.getSelectedItem());
		presets.setSelection(1);
		idle();
		assertEquals(1, effect.getCurrentPreset());
		assertTrue(effect.getEnabled());

		// The switch and the presets, then a label and a slider for each band
		ViewGroup bands = (ViewGroup) screen.findViewById(R.id.eq_bands);
		// Twelve children: the switch, the preset spinner, then a label and a slider for each of
		// the five bands, so index 3 is band 0's slider.
		assertEquals(2 + 2 * 5, bands.getChildCount());
		SeekBar first = (SeekBar) bands.getChildAt(3);
		// A tap at the slider's right edge sets band 0 to the top of the range, 1500. A band set
		// by hand moves the spinner back to Custom.
		tap(first, first.getWidth() - 1, first.getHeight() / 2f);
		assertEquals(1500, effect.getBandLevel((short) 0));
		assertEquals("Custom", presets.getSelectedItem());
	}

	/**
	 * Joins the spinner's items in list form, for example "[Preset 0, Preset 1, Preset 2,
	 * Custom]".
	 */
	static String presetNames(Spinner presets)
	{
		List<Object> names = new ArrayList<Object>();
		for (int i = 0; i < presets.getCount(); i++) {
			names.add(presets.getItemAtPosition(i));
		}
		return names.toString();
	}

	@Test
	public void equalizerWithoutAnAudioSessionSaysThePluginIsNotFound() throws Exception
	{
		buy("plugin_equalizer");
		// The service is created and destroyed again before the screen opens, so the screen shows
		// the not-found message instead of the controls.
		Robolectric.buildService(MediaPlaybackService.class).create().destroy();
		EqualizerActivity screen = open(Plugin.Equalizer, EqualizerActivity.class);
		TextView message = (TextView) screen.findViewById(R.id.eq_message);
		assertTrue(message.isShown());
		assertEquals(screen.getString(R.string.plugin_not_found), message.getText().toString());
		assertFalse(screen.findViewById(R.id.eq_controls).isShown());
	}

	@Test
	public void pluginSettingsAreReadByThePluginsAndTheSwitchTurnsThemOn() throws Exception
	{
		buy("plugin_crossfade");
		buy("plugin_sleep_timer");
		PluginManager plugins = app().getPluginManager();

		// From the drawer's row of the plugin
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		idle();
		ViewGroup rows = (ViewGroup) main.findViewById(R.id.drawer_plugins);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView name = (TextView) rows.getChildAt(i).findViewById(R.id.plugin_name);
			if (name.getText().toString().equals("Crossfade")) {
				// Clicks the name view of the Crossfade row; the loop visits every drawer row
				// without stopping.
				name.performClick();
			}
		}
		PreferenceFragment crossfade = settings(next(main, PluginActivity.class));
		click(crossfade, "crossfade_start");
		choose(7); // 10 s
		click(crossfade, "plugin_prefs_track_transition");
		// The switch is clicked after the start time is picked, and both the enabled state and the
		// 10000 ms start are read back from the plugins.
		assertTrue(plugins.isEnabled(Plugin.Crossfade));
		assertEquals(10000, plugins.getCrossfade().getCrossfadeStart());

		PreferenceFragment sleep = settings(open(Plugin.Sleep_Timer, PluginActivity.class));
		click(sleep, "plugin_sleep_timer_minutes");
		choose(0); // 10 minutes
		click(sleep, "plugin_sleep_timer");
		// A one-second tolerance allows for the timer having already started counting down.
		assertEquals(10 * 60000, plugins.getSleepTimer().getTimeRemaining(), 1000);

		// Album art download comes with any purchase, and starts on
		PreferenceFragment albumArt = settings(open(Plugin.Album_Art_Download, PluginActivity.class));
		assertTrue(((TwoStatePreference) albumArt.findPreference("plugin_prefs_album_art")).isChecked());
		click(albumArt, "plugin_prefs_album_art");
		assertFalse(plugins.isEnabled(Plugin.Album_Art_Download));
		// getBoolean defaults to true here, so false proves the switch stored an off value.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("plugin_prefs_album_art", true));
	}

	@Test
	public void lastFmLogsInWithTheDetailsGivenAndThenSwitchesOn() throws Exception
	{
		LastFmStandIn lastFm = new LastFmStandIn();
		lastFm.install(app());
		lastFm.addUser("driver", "secret", "session-1");
		buy("plugin_last_fm_scrobble");
		PreferenceFragment prefs = settings(open(Plugin.Last_FM_Scrobble, PluginActivity.class));

		enter(prefs, "lastfm_username", "driver");
		enter(prefs, "lastfm_password", "secret");
		// Waits until the entered user name and password have logged the plugin in before the
		// switch is clicked.
		waitFor(() -> LastFmPlugin.isLoggedIn(app()));
		click(prefs, "plugin_prefs_lastfm");
		assertTrue(app().getPluginManager().isEnabled(Plugin.Last_FM_Scrobble));
		assertTrue(((TwoStatePreference) prefs.findPreference("plugin_prefs_lastfm")).isChecked());
		lastFm.stop();
	}

	@Test
	public void withoutThePurchaseTheSwitchStaysOffAndTheUserIsToldWhy() throws Exception
	{
		// The plugin's screen opened without the purchase
		Intent intent = new Intent(app(), PluginActivity.class).putExtra("pref_key", Plugin.Crossfade.getPrefKey());
		PreferenceFragment prefs = settings(Robolectric.buildActivity(PluginActivity.class, intent).setup().get());
		click(prefs, "plugin_prefs_track_transition");
		assertFalse(((TwoStatePreference) prefs.findPreference("plugin_prefs_track_transition")).isChecked());
		assertFalse(app().getPluginManager().isEnabled(Plugin.Crossfade));
		assertEquals(app().getString(R.string.plugin_not_authorized),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
