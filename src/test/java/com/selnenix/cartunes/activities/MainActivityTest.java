package com.selnenix.cartunes.activities;

import static com.selnenix.cartunes.activities.MainScreenTestSupport.app;
import static com.selnenix.cartunes.activities.MainScreenTestSupport.buy;
import static com.selnenix.cartunes.activities.MainScreenTestSupport.idle;
import static com.selnenix.cartunes.activities.MainScreenTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.engine.MediaPlayerConnection;
import com.selnenix.cartunes.engine.ShuffleMode;
import com.selnenix.cartunes.host.MediaStoreStandIn;
import com.selnenix.cartunes.themes.ThemeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The launcher screen as Android starts it, with the player's gestures and menu reaching the
 * playback engine.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	long a, b;

	@Before
	public void setUp()
	{
		a = MediaStoreStandIn.addTrack("/music/a.mp3", "Alpha", "Band", "First", 1, 200000);
		b = MediaStoreStandIn.addTrack("/music/b.mp3", "Bravo", "Band", "First", 2, 180000);
	}

	static MainActivity launch(Intent intent) throws Exception
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	static String text(MainActivity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A tap on the control's button at this angle (0 is right, 90 top). */
	static void press(View control, double degrees)
	{
		double radius = 0.78 * control.getWidth() / 2;
		tap(control, (float) (control.getWidth() / 2 + radius * Math.cos(Math.toRadians(degrees))),
				(float) (control.getHeight() / 2 - radius * Math.sin(Math.toRadians(degrees))));
	}

	@Test
	public void launcherShowsThePlayerWithTheCurrentTrackInTheThemesColours() throws Exception
	{
		buy("theme_dark_red");
		ThemeManager.getInstance().setTheme("theme_dark_red");
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		MainActivity activity = launch(launcher);
		activity.getServiceController().playAll(activity, new long[] {a, b}, 1);
		idle();

		assertEquals("Bravo", text(activity, R.id.trackname));
		assertEquals("Band", text(activity, R.id.artistname));
		assertEquals("3:00", text(activity, R.id.totaltime));
		assertTrue(activity.findViewById(R.id.customControl).isShown());
		assertTrue(activity.findViewById(android.R.id.progress).isShown());
		assertFalse(activity.findViewById(R.id.emptyQueueMessage).isShown());
		int primary = ThemeManager.getInstance().getThemeColorValue(R.attr.colorPrimary);
		assertNotEquals(0xFF2196F3, primary);
		assertEquals(primary, ((ColorDrawable) activity.findViewById(R.id.my_toolbar).getBackground()).getColor());
	}

	@Test
	public void gesturesAndSeekBarReachTheEngine() throws Exception
	{
		MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
		MediaPlayerConnection engine = activity.getServiceController();
		engine.playAll(activity, new long[] {a, b}, 0);
		idle();
		View control = activity.findViewById(R.id.customControl);

		press(control, 90);
		assertFalse(engine.isPlaying());
		press(control, 90);
		assertTrue(engine.isPlaying());
		press(control, 0);
		assertEquals(b, engine.getAudioId());
		press(control, 180);
		assertEquals(a, engine.getAudioId());
		press(control, 225);
		assertEquals(ShuffleMode.SHUFFLE_NORMAL, engine.getShuffleMode());
		press(control, 135);
		assertEquals(ShuffleMode.REPEAT_ALL, engine.getRepeatMode());

		SeekBar seekBar = (SeekBar) activity.findViewById(android.R.id.progress);
		tap(seekBar, seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 4f, seekBar.getHeight() / 2f);
		idle();
		assertEquals(50000, engine.position(), 1000);
	}

	@Test
	public void menuAddsToAPlaylistSetsTheRingtoneAndDeletes() throws Exception
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.NAME, "Road trip");
		Uri playlist = app().getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
		MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
		activity.getServiceController().playAll(activity, new long[] {a, b}, 0);
		idle();
		Menu menu = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();

		Menu playlists = menu.findItem(1).getSubMenu();
		MenuItem roadTrip = playlists.getItem(0).getItemId() == 3 ? playlists.getItem(0) : playlists.getItem(1);
		assertEquals("Road trip", roadTrip.getTitle().toString());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, roadTrip);
		Cursor members = app().getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external",
				ContentUris.parseId(playlist)), new String[] {MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, null);
		assertTrue(members.moveToFirst());
		assertEquals(a, members.getLong(0));
		members.close();

		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(5));
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, a),
				RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(10));
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogOk).performClick();
		idle();
		Cursor left = app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Audio.Media._ID}, null, null, null);
		assertEquals(1, left.getCount());
		left.close();
		assertEquals("Bravo", text(activity, R.id.trackname));
	}

	@Test
	public void htmlMessageShowsFormattedTextWithItsLink() throws Exception
	{
		MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
		CarTunesApp.showHtmlMessage(activity, R.string.title, "Read <b>this</b> on <a href=\"https://example.com/\">our page</a>");
		TextView message = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("Read this on our page", message.getText().toString());
		assertEquals(1, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);
	}

	@Test
	public void bluetoothAutostartOpensThePlayerAndPlaysOnlyWithLaunchPlay() throws Exception
	{
		Intent connected = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		connected.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
		for (String setting : new String[] {"launch", "launch_play"}) {
			PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("bluetoothAutostartSettings", setting).commit();
			app().sendBroadcast(connected);
			idle();
			Intent autoplay = shadowOf(app()).getNextStartedActivity();
			assertEquals("cartunes.autoplay.action", autoplay.getAction());
			MainActivity activity = launch(autoplay);
			assertEquals(setting.equals("launch_play"), activity.getServiceController().isPlaying());
		}
	}
}
