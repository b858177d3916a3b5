/*
 * Lists audio genres from the media store in the media library, giving
 * AbstractMediaLibraryFragment a loader, a loader id and a genre adapter.
 */
package com.selnenix.cartunes.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;

import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.data.CursorRecyclerViewAdapter;
import com.selnenix.cartunes.data.GenreCursorAdapter;

public class GenreListFragment extends AbstractMediaLibraryFragment
{
    private static final String[] mCursorCols = new String[]
    {
    		MediaStore.Audio.Genres._ID,
    		MediaStore.Audio.Genres.NAME
    };

	/**
	 * The layout mode is kept in the fragment arguments under isListMode, so it survives when the
	 * framework recreates the fragment.
	 */
	public static GenreListFragment newInstance(boolean isListMode)
	{
	    GenreListFragment fragment = new GenreListFragment();
		fragment.setRetainInstance(false);

		Bundle args = new Bundle();
		args.putBoolean("isListMode", isListMode);
		fragment.setArguments(args);

	    return fragment;
	}

	@Override
    public int getCursorLoaderId()
    {
    	// The loader id is the position of Genre in MediaLibraryActivity.Type.
    	return MediaLibraryActivity.Type.Genre.ordinal();
    }

	@Override
	public CursorRecyclerViewAdapter<?> createAdapter()
	{
		// create the genres list adapter
        return new GenreCursorAdapter((AppCompatActivity) getActivity(), isListLayout());
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
        // Genres with an empty name are left out, rows come back sorted by name in ascending
        // order, and only the id and name columns are fetched.
        StringBuilder where = new StringBuilder();
        where.append(MediaStore.Audio.Genres.NAME + " != ''");

        return new CursorLoader(mContext, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                mCursorCols, where.toString(), null, "name ASC");
	}
}
