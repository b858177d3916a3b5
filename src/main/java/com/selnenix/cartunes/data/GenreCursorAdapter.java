/*
 * Binds a cursor of MediaStore genres to card or list rows, depending on a flag fixed at
 * construction. swapCursor looks up the name and id column indices once per new cursor, and each
 * bind reads those columns at the cursor's current row. Each ViewHolder keeps its genre's id and
 * title, so taps open the track list for that genre and the overflow button opens the genre popup
 * menu. One GenreMenuFragment, created in the constructor, is shared by every holder.
 */
package com.selnenix.cartunes.data;

import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.activities.TrackListActivity;
import com.selnenix.cartunes.fragments.GenreMenuFragment;
import com.selnenix.cartunes.view.GenericLibraryViewHolder;

public class GenreCursorAdapter extends CursorRecyclerViewAdapter<GenreCursorAdapter.ViewHolder> 
{
	/** {@inheritDoc} */
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// viewType is ignored; every row uses the same layout, picked by mIsListView.
		int layout = R.layout.media_library_cardview;
		if (mIsListView)
		{
			layout = R.layout.media_library_list_item_multiart;
		}

		View view = LayoutInflater.from(parent.getContext()).inflate(
				layout, parent, false);
		return new ViewHolder(view);
	}
	
	private AppCompatActivity mActivity = null;
	private GenreMenuFragment mMenuFragment = null;
	boolean mIsListView = false;

	public GenreCursorAdapter(AppCompatActivity activity, boolean isListView) 
	{
		// The base adapter starts with no cursor; data arrives later through swapCursor.
		super(activity.getApplicationContext(), null);
		mActivity = activity;
		mMenuFragment = GenreMenuFragment.newInstance(mActivity);
		mIsListView = isListView;
	}
	
	/** {@inheritDoc} */
	@Override
	public Cursor swapCursor(Cursor c) 
	{
		// Indices are read before the base swap, so binds triggered by the swap already use the
		// new cursor's columns. A null cursor leaves the old indices in place.
		getColumnIndices(c);
		return super.swapCursor(c);
	}

	private int mIdColumn = -1;
	private int mNameColumn = -1;

	private void getColumnIndices(Cursor cursor) 
	{
		if (cursor != null) 
		{
			// getColumnIndex returns -1 for a missing column, and that disables binding and
			// section titles below.
			mNameColumn = cursor.getColumnIndex(MediaStore.Audio.Genres.NAME);
			mIdColumn = cursor.getColumnIndex(MediaStore.Audio.Genres._ID);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor, int position) {
		// If a column is missing or the cursor is closed, nothing is written and the holder keeps
		// whatever it showed before.
		if (mNameColumn >= 0 && mIdColumn >= 0 && !cursor.isClosed()) 
		{
			String genreName = cursor.getString(mNameColumn);
			long genreid = cursor.getLong(mIdColumn);
			viewHolder.setGenre(genreid, genreName);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public String getSectionTitle(Cursor cursor) 
	{
		// Returns the genre name at the cursor's current row, or null under the same conditions
		// that skip binding.
		if ((mNameColumn >= 0) && (mIdColumn >= 0) && (!cursor.isClosed())) 
		{
			return cursor.getString(mNameColumn);
		}
		return null;
	}
	
	public class ViewHolder extends GenericLibraryViewHolder
	{
		/**
		 * Stays -1, with a null title, until setGenre is called for this holder.
		 */
		long mGenreId = -1;
		String mGenreTitle = null;
		
		public ViewHolder(View v) {
			super(v);
		}

		public void setGenre(long genreid, String genreTitle)
		{
			mGenreId = genreid;
			mGenreTitle = genreTitle;
			setText(genreTitle);
			// The art is keyed by genre type and id, so a recycled holder switches art together
			// with its text.
			getAlbumArtView().setAlbumArt(MediaLibraryActivity.Type.Genre, genreid);
		}
		
		public String getGenreTitle()
		{
			return mGenreTitle;
		}
		
		public long getGenreId()
		{
			return mGenreId;
		}

		/** {@inheritDoc} */
		@Override
		public void clickedPopupMenu(View v) {
			mMenuFragment.showPopupMenu(v, mGenreTitle, mGenreId);
		}

		/** {@inheritDoc} */
		@Override
		public void clickedView(View v) {
			// The fragment's activity is used as the launch context because the adapter itself
			// holds only the application context.
			TrackListActivity.startTrackListActivity(mMenuFragment.getActivity(), MediaLibraryActivity.Type.Genre, getGenreTitle(), getGenreId());
		}
	}		
}
