package com.selnenix.cartunes.activities;

import static com.selnenix.cartunes.activities.MediaLibraryTestSupport.choose;
import static com.selnenix.cartunes.activities.MediaLibraryTestSupport.openMenu;
import static com.selnenix.cartunes.activities.MediaLibraryTestSupport.row;
import static com.selnenix.cartunes.activities.MediaLibraryTestSupport.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.selnenix.cartunes.MusicUtils;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.host.MediaStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryActivityTest
{
	private Application mApp;
	private ServiceController<MediaPlaybackService> mService;
	private MediaLibraryActivity mActivity;
	private long mA1, mA2, mB1;

	@Before
	public void setUp()
	{
		mApp = RuntimeEnvironment.getApplication();
		mA1 = MediaStoreStandIn.addTrack("/music/a1.mp3", "Alpha One", "Aurora", "Dawn", 1, 60000);
		mA2 = MediaStoreStandIn.addTrack("/music/a2.mp3", "Alpha Two", "Aurora", "Dawn", 2, 60000);
		mB1 = MediaStoreStandIn.addTrack("/music/b1.mp3", "Blue Night", "Borealis", "Dusk", 1, 60000);
		MediaStoreStandIn.addGenre("Rock", mA2, mB1);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.NAME, "Road Trip");
		long playlist = Long.parseLong(mApp.getContentResolver()
				.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values).getLastPathSegment());
		MusicUtils.addToPlaylist(mApp, new long[] {mB1}, playlist);

		mService = Robolectric.buildService(MediaPlaybackService.class).create();
		mActivity = Robolectric.buildActivity(MediaLibraryActivity.class).setup().get();
	}

	@After
	public void tearDown()
	{
		mService.destroy();
	}

	private RecyclerView tab(int position)
	{
		return MediaLibraryTestSupport.tab(mActivity, position);
	}
	private Intent tapAndGetStarted(RecyclerView list, String text) throws Exception
	{
		tap(list, text);
		Intent started = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(TrackListActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	private long[] queue()
	{
		return mActivity.getServiceController().getQueue();
	}

	@Test
	public void eachTabListsItsItemsAndOpensTheirTrackList() throws Exception
	{
		Intent artist = tapAndGetStarted(tab(0), "Aurora");
		assertEquals(MediaLibraryActivity.Type.Artist, artist.getSerializableExtra("track_list_type"));
		assertEquals(MediaLibraryActivity.Type.Album, tapAndGetStarted(tab(1), "Dusk").getSerializableExtra("track_list_type"));
		assertEquals(MediaLibraryActivity.Type.Genre, tapAndGetStarted(tab(2), "Rock").getSerializableExtra("track_list_type"));
		RecyclerView playlists = tab(3);
		row(playlists, mActivity.getString(R.string.podcasts_title));
		assertEquals(MediaLibraryActivity.Type.RecentlyAdded,
				tapAndGetStarted(playlists, mActivity.getString(R.string.recentlyadded)).getSerializableExtra("track_list_type"));
		assertEquals("Road Trip", tapAndGetStarted(playlists, "Road Trip").getStringExtra("title"));

		// a tap on a track plays the track list from there
		tap(tab(4), "Alpha Two");
		assertArrayEquals(new long[] {mA1, mA2, mB1}, queue());
		assertEquals(1, mActivity.getServiceController().getQueuePosition());

		// the artist's track list holds the artist's tracks only
		TrackListActivity trackList = Robolectric.buildActivity(TrackListActivity.class, artist).setup().get();
		RecyclerView tracks = (RecyclerView) trackList.findViewById(R.id.recyclerView);
		row(tracks, "Alpha One");
		row(tracks, "Alpha Two");
		assertEquals(2, tracks.getAdapter().getItemCount());
	}

	@Test
	public void tracksTabMarksThePlayingTrack() throws Exception
	{
		RecyclerView tracks = tab(4);
		tap(tracks, "Alpha Two");
		assertEquals(View.VISIBLE, row(tracks, "Alpha Two").itemView.findViewById(R.id.play_indicator).getVisibility());
	}

	@Test
	public void searchListsMatchesThatOpenOrPlay() throws Exception
	{
		EditText search = (EditText) mActivity.findViewById(R.id.searchText);
		RecyclerView results = (RecyclerView) mActivity.findViewById(R.id.searchResults);

		search.setText("Aur");
		tapAndGetStarted(results, "Aurora");
		search.setText("Dusk");
		assertEquals("Dusk", tapAndGetStarted(results, "Dusk").getStringExtra("title"));

		search.setText("alpha t");
		tap(results, "Alpha Two");
		assertArrayEquals(new long[] {mA2}, queue());
		assertEquals(1, results.getAdapter().getItemCount());

		search.setText("");
		assertEquals(android.view.View.VISIBLE, mActivity.findViewById(R.id.pager).getVisibility());
	}

	@Test
	public void rowMenusPlayOrQueueArtistAlbumGenreAndPlaylist() throws Exception
	{
		openMenu(tab(0), "Borealis");
		choose(R.id.action_play, null);
		assertArrayEquals(new long[] {mB1}, queue());

		openMenu(tab(1), "Dawn");
		choose(R.id.action_add_to_queue, null);
		assertArrayEquals(new long[] {mB1, mA1, mA2}, queue());

		openMenu(tab(2), "Rock");
		choose(R.id.action_play, null);
		assertEquals(2, queue().length);

		openMenu(tab(3), "Road Trip");
		choose(R.id.action_play, null);
		assertArrayEquals(new long[] {mB1}, queue());
		assertNull(shadowOf(mActivity).getNextStartedActivity());
	}
}
