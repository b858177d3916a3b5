package com.selnenix.cartunes.activities;

import static com.selnenix.cartunes.activities.MainScreenTestSupport.app;
import static com.selnenix.cartunes.activities.MainScreenTestSupport.buy;
import static com.selnenix.cartunes.activities.MainScreenTestSupport.click;
import static com.selnenix.cartunes.activities.MainScreenTestSupport.idle;
import static com.selnenix.cartunes.activities.MainScreenTestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.WindowManager;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.engine.DecoderManagerCustom;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.engine.ShuffleMode;
import com.selnenix.cartunes.host.MediaStoreStandIn;

import net.rdrei.android.dirchooser.DirectoryChooserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The settings screen as the drawer of the main screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	static PreferenceFragment openSettings(MainActivity main) throws Exception
	{
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
		idle();
		main.findViewById(R.id.drawer_settings).performClick();
		GenericActivity settings = next(main, GenericActivity.class);
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * True when FLAG_KEEP_SCREEN_ON is set in the window's layout flags; the keepScreenOn
	 * preference is checked to clear it.
	 */
	static boolean keepsScreenOn(Activity activity)
	{
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void windowSettingsChangeTheWindow() throws Exception
	{
		// The controller is kept so the main screen can be paused and resumed later to pick up the
		// changed settings.
		ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		MainActivity main = mainController.get();
		assertTrue(keepsScreenOn(main));
		PreferenceFragment prefs = openSettings(main);
		Activity settings = prefs.getActivity();
		assertNull(prefs.findPreference("upgradeButton"));

		click(prefs, "keepScreenOn");
		assertFalse(keepsScreenOn(settings));
		click(prefs, "systemBarSettings");
		// Item 2 of the system bar dialog leaves the settings window with no system UI flags set.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		assertEquals(0, settings.getWindow().getDecorView().getSystemUiVisibility());
		click(prefs, "screen_rotation_settings");
		// Item 2 of the rotation dialog is checked further down as sensor landscape on the main
		// screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();

		// Back on the main screen
		mainController.pause().resume();
		assertFalse(keepsScreenOn(main));
		assertEquals(0, main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
	}

	@Test
	public void musicFolderButtonStoresTheChosenFolderAndPluginRowsOpenThePlugins() throws Exception
	{
		// The public music folder is created first; the confirmed folder is expected to be this
		// one.
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		music.mkdirs();
		buy("plugin_crossfade");
		PreferenceFragment prefs = openSettings(Robolectric.setupActivity(MainActivity.class));

		click(prefs, "musicFolderButton");
		Fragment chooser = null;
		// Finds the directory chooser among the settings screen's fragments, keeping the last one
		// found.
		for (Fragment fragment : prefs.getFragmentManager().getFragments()) {
			if (fragment instanceof DirectoryChooserFragment) {
				chooser = fragment;
			}
		}
		chooser.getView().findViewById(R.id.btnConfirm).performClick();
		idle();
		assertEquals(music.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(app()).getString("musicFolder", null));
		assertEquals(music.getAbsolutePath(), prefs.findPreference("musicFolderButton").getSummary());

		// Only owned plugins get a row.
		assertNull(prefs.findPreference("plugin_prefs_equalizer"));
		click(prefs, "plugin_prefs_track_transition");
		Intent plugin = shadowOf(prefs.getActivity()).getNextStartedActivity();
		assertEquals(PluginActivity.class.getName(), plugin.getComponent().getClassName());
		assertEquals("plugin_prefs_track_transition", plugin.getStringExtra("pref_key"));
		click(prefs, "addPluginsButton");
		assertNotNull(next(prefs.getActivity(), MarketActivity.class));
	}

	@Test
	public void endlessWithAMusicFolderQueuesOnlyTracksFromIt() throws Exception
	{
		long inside = MediaStoreStandIn.addTrack("/music/road/a.mp3", "Alpha", "Band", "First", 1, 200000);
		MediaStoreStandIn.addTrack("/music/b.mp3", "Bravo", "Band", "First", 2, 180000);
		// Charlie's path starts with the string /music/road but lies in /music/roadside, and Bravo
		// lies outside the folder, so only Alpha may be queued.
		MediaStoreStandIn.addTrack("/music/roadside/c.mp3", "Charlie", "Band", "First", 3, 180000);
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("musicFolder", "/music/road").commit();
		MainActivity main = MainActivityTest.launch(new Intent(Intent.ACTION_MAIN));
		main.getServiceController().playAll(main, new long[] {inside}, 0);
		idle();

		// Pressing the custom control must switch to endless shuffle, whose queue is then checked
		// to hold only the folder's track.
		MainActivityTest.press(main.findViewById(R.id.customControl), 45);
		assertEquals(ShuffleMode.SHUFFLE_INFINITE, main.getServiceController().getShuffleMode());
		for (long id : main.getServiceController().getQueue()) {
			assertEquals(inside, id);
		}
	}

	@Test
	public void tickingTheDecoderSettingWhilePlayingSwapsTheDecoder() throws Exception
	{
		long track = MediaStoreStandIn.addTrack("/music/a.mp3", "Alpha", "Band", "First", 1, 200000);
		MainActivity main = MainActivityTest.launch(new Intent(Intent.ACTION_MAIN));
		main.getServiceController().playAll(main, new long[] {track}, 0);
		// Ticking the decoder setting after playback has started must swap the engine's crossfade
		// listener to the custom decoder manager.
		click(openSettings(main), "useCustomDecoder");
		assertTrue(MediaPlaybackEngine.getInstance().getCrossfadeListener() instanceof DecoderManagerCustom);
	}
}
