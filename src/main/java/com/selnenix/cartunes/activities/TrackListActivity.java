/*
 * Shows one track list in a RecyclerView, picking its MediaStore query and adapter from the list
 * type that the static start helpers put in the intent. onCreate reads the type and id, builds the
 * toolbar and a TrackMenuFragment, then starts a loader whose id is the type's ordinal.
 * onCreateLoader turns the type and id into a URI, columns, filter and sort order, and the
 * finished cursor goes into the adapter. A MediaPlayerConnection, started and stopped with the
 * activity, feeds playback news to mListener. mListener reloads the play queue when it changes and
 * otherwise refreshes the rows.
 */
package com.selnenix.cartunes.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.MusicUtils;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.data.AbstractTrackCursorAdapter;
import com.selnenix.cartunes.data.NowPlayingAdapter;
import com.selnenix.cartunes.data.TrackCursorAdapter;
import com.selnenix.cartunes.engine.MediaPlaybackListener;
import com.selnenix.cartunes.engine.MediaPlayerConnection;
import com.selnenix.cartunes.engine.PlayState;
import com.selnenix.cartunes.fragments.PlaylistListFragment;
import com.selnenix.cartunes.fragments.TrackListFragment;
import com.selnenix.cartunes.fragments.TrackMenuFragment;
import com.selnenix.cartunes.themes.ThemeManager;

/**
 * The tracks of an artist, album, genre, playlist, the recently added tracks, the podcasts, or the
 * play queue. A tap plays the list from that track (in the queue: jumps to it); in the queue a
 * swipe removes a track and a drag moves it.
 */
public class TrackListActivity extends AppCompatActivity implements MediaPlayerConnection.ServiceControllerHolder,
		LoaderManager.LoaderCallbacks<Cursor>
{
	private MediaPlayerConnection mServiceController;
	/**
	 * The list type; onCreate turns a playlist whose id is the podcasts id into Podcasts.
	 */
	private MediaLibraryActivity.Type mType;
	/**
	 * The artist, album, genre or playlist id; -1 for lists that have none.
	 */
	private long mId;
	/**
	 * A NowPlayingAdapter for the queue, a TrackCursorAdapter for every other type.
	 */
	private AbstractTrackCursorAdapter mAdapter;

	// Held in a field: the event manager keeps listeners only weakly.
	private MediaPlaybackListener mListener = new MediaPlaybackListener() {
		@Override
		public void onConnected() {
			// the queue can only be read once the engine runs
			if (mType == MediaLibraryActivity.Type.NowPlaying) {
				// restartLoader runs onCreateLoader again, which reads the queue afresh.
				getSupportLoaderManager().restartLoader(mType.ordinal(), null, TrackListActivity.this);
			}
		}

		@Override
		public void receive(PlayState.MediaPlaybackNotification what) {
			if (mType == MediaLibraryActivity.Type.NowPlaying && what == PlayState.MediaPlaybackNotification.QUEUE_CHANGED) {
				getSupportLoaderManager().restartLoader(mType.ordinal(), null, TrackListActivity.this);
			} else {
				// the play indicator follows the playing track
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	/** Swipe removes a queued track, drag moves it; only the play queue gets this. */
	ItemTouchHelper.Callback mQueueTouchCallback = new ItemTouchHelper.SimpleCallback(
			ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
			((NowPlayingAdapter) mAdapter).moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
			return true;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			((NowPlayingAdapter) mAdapter).removeItem(viewHolder.getAdapterPosition());
		}

		@Override
		public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			super.clearView(recyclerView, viewHolder);
			// a tap plays the position bound into the row, which a drag changes
			mAdapter.notifyDataSetChanged();
		}
	};

	public static void showArtistTrackList(Context context, String artist, long id)
	{
		startTrackListActivity(context, MediaLibraryActivity.Type.Artist, artist, id);
	}

	public static void showAlbumTrackList(Context context, String artist, String album, long id)
	{
		// The album name becomes the toolbar title and the artist its subtitle.
		startTrackListActivity(context, MediaLibraryActivity.Type.Album, album, artist, id);
	}

	public static void showRecentlyAdded(Context context)
	{
		// -1 because this list has no id of its own.
		startTrackListActivity(context, MediaLibraryActivity.Type.RecentlyAdded, context.getString(R.string.recentlyadded), -1);
	}

	public static void showNowPlayingList(Context context)
	{
		startTrackListActivity(context, MediaLibraryActivity.Type.NowPlaying, context.getString(R.string.library_now_playing), -1);
	}

	public static void startTrackListActivity(Context context, MediaLibraryActivity.Type type, String title, long id)
	{
		startTrackListActivity(context, type, title, null, id);
	}

	private static void startTrackListActivity(Context context, MediaLibraryActivity.Type type, String title, String subtitle, long id)
	{
		Intent intent = new Intent(context, TrackListActivity.class);
		// The enum travels as a Serializable extra and is read back with getSerializableExtra in
		// onCreate.
		intent.putExtra("track_list_type", type);
		intent.putExtra("title", title);
		intent.putExtra("subtitle", subtitle);
		intent.putExtra("id", id);
		// Views and the application may hand in a context that is not an activity.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The connection must exist before super.onCreate re-attaches fragments, which ask for it.
		mServiceController = new MediaPlayerConnection(this, mListener);
		ThemeManager.getInstance().applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track_list);
		CarTunesApp.hideSystemUI(this);

		Intent intent = getIntent();
		mType = (MediaLibraryActivity.Type) intent.getSerializableExtra("track_list_type");
		// -1 when the extra is missing, as for the recently added list and the queue.
		mId = intent.getLongExtra("id", -1);
		// The playlists tab sends its podcasts row as a playlist with the podcasts id.
		if (mType == MediaLibraryActivity.Type.Playlist && mId == PlaylistListFragment.PODCAST_PLAYLIST_ID) {
			mType = MediaLibraryActivity.Type.Podcasts;
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		toolbar.setTitle(intent.getStringExtra("title"));
		toolbar.setSubtitle(intent.getStringExtra("subtitle"));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle args = new Bundle();
		// Only a playlist passes its id to the menu; every other list passes -1.
		args.putLong("mPlaylistId", mType == MediaLibraryActivity.Type.Playlist ? mId : -1);
		args.putSerializable("track_list_type", mType);
		TrackMenuFragment menuFragment = TrackMenuFragment.newInstance(this, args);

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// The queue alone gets the NowPlayingAdapter and the touch helper, which the casts in
		// mQueueTouchCallback rely on.
		if (mType == MediaLibraryActivity.Type.NowPlaying) {
			mAdapter = new NowPlayingAdapter(this, mServiceController, menuFragment);
			new ItemTouchHelper(mQueueTouchCallback).attachToRecyclerView(recyclerView);
		} else {
			mAdapter = new TrackCursorAdapter(this, this, menuFragment, mType);
		}
		recyclerView.setAdapter(mAdapter);

		// Each type has its own loader id, its ordinal.
		getSupportLoaderManager().initLoader(mType.ordinal(), null, this);
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		finish();
		return true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args)
	{
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] cols = TrackListFragment.TRACK_COLS;
		String where = MediaStore.Audio.Media.IS_MUSIC + " = 1";
		// Defaults for the artist and album cases, whose filters use one "?" for mId. Cases
		// without a placeholder set whereArgs to null, since the arguments must match the
		// placeholders.
		String[] whereArgs = new String[] {String.valueOf(mId)};
		String sort = MediaStore.Audio.Media.TITLE;

		switch (mType) {
			case Artist:
				// each album's tracks together, in track order
				where += " AND " + MediaStore.Audio.Media.ARTIST_ID + " = ?";
				// Sorting by album name and then album id keeps two albums of the same name apart.
				sort = MediaStore.Audio.Media.ALBUM + ", " + MediaStore.Audio.Media.ALBUM_ID + ", " + MediaStore.Audio.Media.TRACK;
				break;
			case Album:
				where += " AND " + MediaStore.Audio.Media.ALBUM_ID + " = ?";
				sort = MediaStore.Audio.Media.TRACK;
				break;
			case Genre:
				// Genre members come from the genre's own URI, so mId goes into the URI and the
				// music filter needs no arguments.
				uri = MediaStore.Audio.Genres.Members.getContentUri("external", mId);
				cols = withAudioId(cols);
				whereArgs = null;
				break;
			case Playlist:
				// members carry their own row id (for removal) and the track's id in audio_id
				uri = MediaStore.Audio.Playlists.Members.getContentUri("external", mId);
				cols = withAudioId(cols);
				where = null;
				whereArgs = null;
				// Playlist members keep the playlist's own order rather than title order.
				sort = MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER;
				break;
			case RecentlyAdded:
				where += " AND " + MediaStore.Audio.Media.DATE_ADDED + " > ?";
				// DATE_ADDED is in seconds, so the current time in milliseconds is divided by 1000
				// before the window is subtracted.
				whereArgs = new String[] {String.valueOf(System.currentTimeMillis() / 1000 - MusicUtils.RECENTLY_ADDED_SECONDS)};
				sort = MediaStore.Audio.Media.DATE_ADDED + " DESC";
				break;
			case Podcasts:
				where = MediaStore.Audio.Media.IS_PODCAST + " = 1";
				whereArgs = null;
				break;
			case NowPlaying:
				// NowPlayingAdapter finds queued tracks by binary search, so ids ascend.
				long[] queue = mServiceController.getQueue();
				StringBuilder in = new StringBuilder();
				whereArgs = new String[queue.length];
				// One placeholder per entry: queue {7, 3, 7} gives "?,?,?" with arguments "7",
				// "3", "7". The cursor holds two rows, ids 3 then 7, since IN matches each track
				// once.
				for (int i = 0; i < queue.length; i++) {
					in.append(i == 0 ? "?" : ",?");
					whereArgs[i] = String.valueOf(queue[i]);
				}
				where = MediaStore.Audio.Media._ID + " IN (" + in + ")";
				sort = MediaStore.Audio.Media._ID + " ASC";
				break;
			default:
				whereArgs = null;
				break;
		}
		return new CursorLoader(this, uri, cols, where, whereArgs, sort);
	}

	/**
	 * Returns a longer copy and leaves the shared column array unchanged: five columns give six,
	 * with audio_id last.
	 */
	private static String[] withAudioId(String[] cols)
	{
		String[] result = new String[cols.length + 1];
		System.arraycopy(cols, 0, result, 0, cols.length);
		result[cols.length] = MediaStore.Audio.Playlists.Members.AUDIO_ID;
		return result;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		mAdapter.swapCursor(null);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Starts the service and registers mListener, whose onConnected reloads the list when it
		// is the queue.
		mServiceController.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Unregisters the listener, so a stopped activity no longer restarts loaders or refreshes
		// rows.
		mServiceController.onStop();
	}

	@Override
	public MediaPlayerConnection getServiceController()
	{
		// Lets fragments hosted here reach the same connection.
		return mServiceController;
	}
}
