package com.selnenix.cartunes.fragments;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.data.CursorRecyclerViewAdapter;
import com.selnenix.cartunes.data.PlaylistCursorAdapter;

/**
 * Playlist list of the media library: the adapter's recently added row, a podcasts row, then the
 * playlists from MediaStore.
 */
public class PlaylistListFragment extends AbstractMediaLibraryFragment
{
	/**
	 * PlaylistCursorAdapter's id for the podcasts row; TrackListActivity and PlaylistMenuFragment
	 * read a playlist with this id as the podcasts.
	 */
	public static final long PODCAST_PLAYLIST_ID = 820;

	/**
	 * Shared by the MediaStore query and the podcasts MatrixCursor, so both parts of the
	 * MergeCursor have the same columns and the adapter reads them alike.
	 */
	private static final String[] mCursorCols = new String[]
	{
			MediaStore.Audio.Playlists._ID,
			MediaStore.Audio.Playlists.NAME
	};

	public static PlaylistListFragment newInstance(boolean isListMode)
	{
		return withListMode(new PlaylistListFragment(), isListMode);
	}

	@Override
	public int getCursorLoaderId()
	{
		// The type's ordinal as loader id gives each library type its own loader.
		return MediaLibraryActivity.Type.Playlist.ordinal();
	}

	@Override
	public CursorRecyclerViewAdapter<?> createAdapter()
	{
		return new PlaylistCursorAdapter((AppCompatActivity) getActivity(), isListLayout());
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Playlists with an empty name are left out; the rest are sorted by name.
		return new CursorLoader(mContext, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				mCursorCols, MediaStore.Audio.Playlists.NAME + " != ''", null, "name ASC") {
			@Override
			public Cursor loadInBackground()
			{
				// the loader closes the merged cursor, and with it both parts, when it is replaced
				MatrixCursor podcasts = new MatrixCursor(mCursorCols);
				podcasts.addRow(new Object[] {PODCAST_PLAYLIST_ID, getContext().getString(R.string.podcasts_title)});
				// The podcasts row goes before every MediaStore playlist.
				return new MergeCursor(new Cursor[] {podcasts, super.loadInBackground()});
			}
		};
	}
}
