/*
 * Edits playlists and deletes tracks through the library's row menus, then checks the outcome by
 * querying the media store directly. Each test builds a library screen, opens a track row's popup
 * menu and picks items with MediaLibraryTestSupport, then answers the dialog that follows.
 * Afterwards ids reads the playlist, member or media ids, so the asserts compare stored ids rather
 * than what the screen shows.
 */
package com.selnenix.cartunes.activities;

import static com.selnenix.cartunes.activities.MediaLibraryTestSupport.choose;
import static com.selnenix.cartunes.activities.MediaLibraryTestSupport.idle;
import static com.selnenix.cartunes.activities.MediaLibraryTestSupport.openMenu;
import static com.selnenix.cartunes.activities.MediaLibraryTestSupport.tab;
import static com.selnenix.cartunes.activities.MediaLibraryTestSupport.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenix.cartunes.MusicUtils;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.host.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaylistEditingTest
{
	private Application mApp;
	/**
	 * Ids of the two Aurora tracks as addTrack returned them; the asserts expect them in this
	 * order.
	 */
	private long mA1, mA2;

	@Before
	public void setUp()
	{
		mApp = RuntimeEnvironment.getApplication();
		mA1 = MediaStoreStandIn.addTrack("/music/a1.mp3", "Alpha One", "Aurora", "Dawn", 1, 60000);
		mA2 = MediaStoreStandIn.addTrack("/music/a2.mp3", "Alpha Two", "Aurora", "Dawn", 2, 60000);
	}

	/** The library's Tracks tab, where a person finds a track's menu. */
	private RecyclerView tracksTab()
	{
		return tab(Robolectric.buildActivity(MediaLibraryActivity.class).setup().get(), 4);
	}

	/**
	 * Reads one column from every row of a table chosen by where, sorted by that column. "media"
	 * means all tracks, "playlists" all playlists, and "playlist:<id>" the members of that
	 * playlist; for example, "playlist:5" drops its nine-character prefix and reads the members of
	 * playlist 5.
	 */
	private long[] ids(String where, String column)
	{
		Uri uri = where.equals("media") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
				: where.equals("playlists") ? MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI
				: MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(where.substring(9)));
		Cursor c = mApp.getContentResolver().query(uri, new String[] {column}, null, null, column);
		long[] ids = new long[c.getCount()];
		for (int i = 0; c.moveToNext(); i++) {
			ids[i] = c.getLong(0);
		}
		c.close();
		return ids;
	}

	@Test
	public void createNamedPlaylistAddAndRemoveTracks() throws Exception
	{
		RecyclerView tracks = tracksTab();
		openMenu(tracks, "Alpha One");
		choose(R.id.action_add_to_playlist, null);
		// Picking Add to playlist opens a second popup, which becomes the latest one; its
		// new-playlist item leads to the name dialog.
		choose(MusicUtils.Defs.NEW_PLAYLIST, null);

		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = (EditText) dialog.findViewById(R.id.dialogEditText);
		Button create = (Button) dialog.findViewById(R.id.dialogOk);
		name.setText("   ");
		assertFalse("a blank name is refused", create.isEnabled());
		name.setText("Drive");
		assertTrue(create.performClick());
		idle();

		// Only one playlist exists now, so the first id is the new one.
		long playlist = ids("playlists", "_id")[0];
		assertArrayEquals(new long[] {mA1}, ids("playlist:" + playlist, "audio_id"));

		openMenu(tracks, "Alpha Two");
		choose(R.id.action_add_to_playlist, null);
		// The title picks the Drive row among the menu items that carry this id.
		choose(MusicUtils.Defs.PLAYLIST_SELECTED, "Drive");
		assertArrayEquals(new long[] {mA1, mA2}, ids("playlist:" + playlist, "audio_id"));

		MediaLibraryActivity library = Robolectric.buildActivity(MediaLibraryActivity.class).setup().get();
		// Tab 3 lists the playlists. Tapping Drive only records a started activity, so its intent
		// is used to build the member list by hand.
		tap(tab(library, 3), "Drive");
		RecyclerView members = (RecyclerView) Robolectric.buildActivity(TrackListActivity.class,
				shadowOf(library).getNextStartedActivity()).setup().get().findViewById(R.id.recyclerView);
		openMenu(members, "Alpha One");
		choose(R.id.action_remove_from_playlist, null);
		assertArrayEquals(new long[] {mA2}, ids("playlist:" + playlist, "audio_id"));
	}

	@Test
	public void deleteTrackOnlyAfterConfirming() throws Exception
	{
		RecyclerView tracks = tracksTab();
		openMenu(tracks, "Alpha Two");
		choose(R.id.action_delete_item, null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(mApp.getString(R.string.delete_song_desc, "Alpha Two"),
				((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString());
		dialog.findViewById(R.id.dialogCancel).performClick();
		idle();
		// Cancelling leaves both tracks in the media table.
		assertArrayEquals(new long[] {mA1, mA2}, ids("media", "_id"));

		openMenu(tracks, "Alpha Two");
		choose(R.id.action_delete_item, null);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogOk).performClick();
		idle();
		assertArrayEquals(new long[] {mA1}, ids("media", "_id"));
	}
}
