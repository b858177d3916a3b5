package com.selnenix.cartunes.activities;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.data.SearchResultsCursorAdapter;
import com.selnenix.cartunes.engine.MediaPlaybackListener;
import com.selnenix.cartunes.engine.MediaPlayerConnection;
import com.selnenix.cartunes.engine.PlayState;
import com.selnenix.cartunes.fragments.AlbumListFragment;
import com.selnenix.cartunes.fragments.ArtistListFragment;
import com.selnenix.cartunes.fragments.GenreListFragment;
import com.selnenix.cartunes.fragments.PlaylistListFragment;
import com.selnenix.cartunes.fragments.TrackListFragment;
import com.selnenix.cartunes.themes.ThemeManager;
import com.selnenix.cartunes.view.NowPlayingView;

/**
 * The media library: tabs for artists, albums, genres, playlists and tracks, a search field whose
 * results replace the tabs while it holds text, and the now playing bar.
 */
public class MediaLibraryActivity extends AppCompatActivity implements MediaPlayerConnection.ServiceControllerHolder,
		LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * The kinds of list the library shows. The ordinal doubles as a loader id, so the order
	 * matters.
	 */
	public enum Type
	{
		Artist, Album, Track, Playlist, RecentlyAdded, Podcasts, Genre, NowPlaying;

		/**
		 * Lists made of many albums show a collage of album art.
		 */
		public boolean isMultiArt()
		{
			return this == Playlist || this == RecentlyAdded || this == Podcasts || this == Genre;
		}
	}

	/**
	 * The columns requested from the search URI, in the order the search adapter reads them.
	 */
	private static final String[] mSearchCols = new String[] {
			MediaStore.Audio.Media._ID, MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TITLE, "data1", "data2"
	};

	private MediaPlayerConnection mServiceController;
	private NowPlayingView mNowPlayingView;
	private ViewPager mViewPager;
	private RecyclerView mSearchResults;
	private SearchResultsCursorAdapter mSearchAdapter;

	// Held in a field: the event manager keeps listeners only weakly.
	private MediaPlaybackListener mListener = new MediaPlaybackListener() {
		@Override
		public void onConnected() {
		}

		@Override
		public void receive(PlayState.MediaPlaybackNotification what) {
			// the play indicator of a listed or found track follows the playing track; the pager's
			// children are the tabs' views and the tab strip, which has no list
			for (int i = 0; i < mViewPager.getChildCount(); i++) {
				// Each pager child is either a tab's view or the tab strip. The strip has no
				// recyclerView, so findViewById returns null for it.
				RecyclerView list = (RecyclerView) mViewPager.getChildAt(i).findViewById(R.id.recyclerView);
				if (list != null) {
					list.getAdapter().notifyDataSetChanged();
				}
			}
			mSearchAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The connection must exist before super.onCreate re-attaches fragments, which ask for it.
		mServiceController = new MediaPlayerConnection(this, mListener);
		ThemeManager.getInstance().applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_library);
		CarTunesApp.hideSystemUI(this);

		mNowPlayingView = (NowPlayingView) findViewById(R.id.nowPlayingView);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// FragmentPagerAdapter keeps the fragments it makes. The getItem cases and mTitles must
		// stay in the same order.
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			private final int[] mTitles = new int[] {R.string.library_artists, R.string.library_albums,
					R.string.library_genres, R.string.library_playlists, R.string.library_tracks};

			@Override
			public Fragment getItem(int position) {
				switch (position) {
					case 0: return ArtistListFragment.newInstance(false);
					case 1: return AlbumListFragment.newInstance(false);
					case 2: return GenreListFragment.newInstance(false);
					case 3: return PlaylistListFragment.newInstance(false);
					// Position 4 and any higher position give the tracks tab.
					default: return TrackListFragment.newInstance(true);
				}
			}

			@Override
			public int getCount() {
				return mTitles.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(mTitles[position]);
			}
		});

		mSearchResults = (RecyclerView) findViewById(R.id.searchResults);
		mSearchResults.setLayoutManager(new LinearLayoutManager(this));
		mSearchAdapter = new SearchResultsCursorAdapter(this, this, true);
		mSearchResults.setAdapter(mSearchAdapter);

		EditText searchText = (EditText) findViewById(R.id.searchText);
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The text is trimmed, so a field holding only spaces brings the tabs back.
				search(s.toString().trim());
			}
		});
	}

	/**
	 * An empty filter brings the tabs back; any other text lists what matches it.
	 */
	private void search(String filter)
	{
		boolean searching = filter.length() > 0;
		mViewPager.setVisibility(searching ? View.GONE : View.VISIBLE);
		mSearchResults.setVisibility(searching ? View.VISIBLE : View.GONE);
		if (searching) {
			Bundle args = new Bundle();
			args.putString("filter", filter);
			// Restarting drops the previous query, so each edit replaces the results instead of
			// queuing another load.
			getSupportLoaderManager().restartLoader(0, args, this);
		} else {
			// Destroying the loader triggers onLoaderReset, which empties the results list.
			getSupportLoaderManager().destroyLoader(0);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Uri.encode keeps the filter one path segment. "AC/DC" becomes "AC%2FDC".
		Uri uri = Uri.parse("content://media/external/audio/search/fancy/" + Uri.encode(args.getString("filter")));
		return new CursorLoader(this, uri, mSearchCols, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		mSearchAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Drops the loader's cursor so the adapter does not read it after a reset.
		mSearchAdapter.swapCursor(null);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The connection opens on start and closes on stop, the same pairing as MainActivity.
		mServiceController.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// refresh reads the controller, so it is set before the listener can call refresh
		mNowPlayingView.setServiceController(mServiceController);
		mNowPlayingView.registerServiceControllerListener();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// This removal pairs with the registration in onResume.
		mNowPlayingView.removeServiceControllerListener();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		mServiceController.onStop();
	}

	@Override
	public MediaPlayerConnection getServiceController()
	{
		return mServiceController;
	}
}
