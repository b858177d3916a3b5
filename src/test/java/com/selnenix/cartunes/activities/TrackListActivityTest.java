/*
 * Opens an album's track list from the application context, plays from a tapped row, then opens
 * the now-playing list and changes the queue through its touch callback. A real playback service
 * is built so the track lists' service controller has a queue to read, and it is destroyed after
 * the test.
 */
package com.selnenix.cartunes.activities;

import static com.selnenix.cartunes.activities.MediaLibraryTestSupport.row;
import static com.selnenix.cartunes.activities.MediaLibraryTestSupport.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.host.MediaStoreStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TrackListActivityTest
{
	private ServiceController<MediaPlaybackService> mService;

	@After
	public void tearDown()
	{
		mService.destroy();
	}

	@Test
	public void queueListShowsTheQueueAndDragOrSwipeChangesIt() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		long a1 = MediaStoreStandIn.addTrack("/music/a1.mp3", "Alpha One", "Aurora", "Dawn", 1, 60000);
		long a2 = MediaStoreStandIn.addTrack("/music/a2.mp3", "Alpha Two", "Aurora", "Dawn", 2, 60000);
		mService = Robolectric.buildService(MediaPlaybackService.class).create();

		// the album's list, opened from a view's (application) context, plays from the tapped track
		Cursor track = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Audio.Media.ALBUM_ID}, "_id = ?", new String[] {String.valueOf(a1)}, null);
		track.moveToFirst();
		TrackListActivity.showAlbumTrackList(app, "Aurora", "Dawn", track.getLong(0));
		track.close();
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Started from the application context rather than an activity, the intent must carry
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		TrackListActivity album = Robolectric.buildActivity(TrackListActivity.class, intent).setup().get();
		tap((RecyclerView) album.findViewById(R.id.recyclerView), "Alpha One");
		// Tapping the first row queues the whole album in track order.
		assertArrayEquals(new long[] {a1, a2}, album.getServiceController().getQueue());

		TrackListActivity.showNowPlayingList(album);
		TrackListActivity queue = Robolectric.buildActivity(TrackListActivity.class,
				shadowOf(album).getNextStartedActivity()).setup().get();
		RecyclerView list = (RecyclerView) queue.findViewById(R.id.recyclerView);
		RecyclerView.ViewHolder first = row(list, "Alpha One");
		RecyclerView.ViewHolder second = row(list, "Alpha Two");
		// Both rows are fetched by title first, because the drag and swipe calls below take view
		// holders.
		assertEquals(0, first.getAdapterPosition());

		// Moving the first row onto the second swaps the two ids in the service's queue.
		queue.mQueueTouchCallback.onMove(list, first, second);
		assertArrayEquals(new long[] {a2, a1}, queue.getServiceController().getQueue());
		// once the drag ends, a tap plays the tapped row
		queue.mQueueTouchCallback.clearView(list, first);
		tap(list, "Alpha Two");
		assertEquals(a2, queue.getServiceController().getAudioId());

		// Swiping Alpha Two's row removes that track from the queue and its row from the list,
		// leaving one.
		queue.mQueueTouchCallback.onSwiped(row(list, "Alpha Two"), 0);
		assertArrayEquals(new long[] {a1}, queue.getServiceController().getQueue());
		assertEquals(1, list.getAdapter().getItemCount());
	}
}
