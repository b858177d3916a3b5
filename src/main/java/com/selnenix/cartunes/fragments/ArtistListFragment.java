/*
 * Supplies the base library tab with an artist query, an artist adapter and a loader id. The base
 * class starts the loader once the activity exists and swaps each finished cursor into the
 * adapter.
 */
package com.selnenix.cartunes.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;

import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.data.ArtistCursorAdapter;
import com.selnenix.cartunes.data.CursorRecyclerViewAdapter;

/**
 * Artist list of the media library, loaded from MediaStore.
 */
public class ArtistListFragment extends AbstractMediaLibraryFragment
{
	/**
	 * Only the row id and the artist name are fetched, so the adapter has nothing else to read.
	 */
	private static final String[] mCursorCols = new String[]
	{
			MediaStore.Audio.Artists._ID,
			MediaStore.Audio.Artists.ARTIST
	};

	public static ArtistListFragment newInstance(boolean isListMode)
	{
		return withListMode(new ArtistListFragment(), isListMode);
	}

	@Override
	public int getCursorLoaderId()
	{
		// Each tab takes its own Type ordinal, which keeps this loader apart from the album tab's.
		return MediaLibraryActivity.Type.Artist.ordinal();
	}

	@Override
	public CursorRecyclerViewAdapter<?> createAdapter()
	{
		return new ArtistCursorAdapter((AppCompatActivity) getActivity(), isListLayout());
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// The selection is null, so every artist on external storage is listed, sorted by name.
		return new CursorLoader(mContext, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
				mCursorCols, null, null, MediaStore.Audio.Artists.ARTIST + " ASC");
	}
}
