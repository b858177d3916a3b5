/*
 * Supplies the base library tab with an album query, an album adapter and a loader id. The base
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
import com.selnenix.cartunes.data.AlbumCursorAdapter;
import com.selnenix.cartunes.data.CursorRecyclerViewAdapter;

/**
 * Album list of the media library, loaded from MediaStore.
 */
public class AlbumListFragment extends AbstractMediaLibraryFragment
{
	/**
	 * Only these four columns are fetched, so the adapter can read nothing else from the cursor.
	 */
	private static final String[] mCursorCols = new String[]
	{
			MediaStore.Audio.Albums._ID,
			MediaStore.Audio.Albums.ALBUM,
			MediaStore.Audio.Albums.ARTIST,
			MediaStore.Audio.Albums.ALBUM_ART
	};

	public static AlbumListFragment newInstance(boolean isListMode)
	{
		// withListMode stores the flag as an argument, so the layout choice survives the fragment
		// being re-created.
		return withListMode(new AlbumListFragment(), isListMode);
	}

	@Override
	public int getCursorLoaderId()
	{
		// The loader manager reuses a loader by id, so this tab's id must differ from the other
		// tabs'; it does as long as each tab takes its own Type.
		return MediaLibraryActivity.Type.Album.ordinal();
	}

	@Override
	public CursorRecyclerViewAdapter<?> createAdapter()
	{
		return new AlbumCursorAdapter((AppCompatActivity) getActivity(), isListLayout());
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// The selection is null, so every album on external storage is listed, sorted by album
		// name.
		return new CursorLoader(mContext, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				mCursorCols, null, null, MediaStore.Audio.Albums.ALBUM + " ASC");
	}
}
