/*
 * Binds MediaStore artist cursor rows to card or list items that show the artist name and art.
 * Tapping a row opens that artist's track list, and its menu control opens a popup from the
 * adapter's ArtistMenuFragment. swapCursor caches the id and name column positions before passing
 * the cursor to the base class. Binding and section titles use those positions and do nothing
 * while either one is missing or the cursor is closed.
 */
package com.selnenix.cartunes.data;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.activities.TrackListActivity;
import com.selnenix.cartunes.fragments.ArtistMenuFragment;
import com.selnenix.cartunes.view.GenericLibraryViewHolder;

public class ArtistCursorAdapter extends CursorRecyclerViewAdapter<ArtistCursorAdapter.ViewHolder> {

	// Column indices of various attributes
	private int mArtistIdColumn = -1;
	/**
	 * Stays -1 until swapCursor finds the artist column.
	 */
	private int mArtistNameColumn = -1;
	private Activity mActivity;
	private Context mApplicationContext;
	private ArtistMenuFragment mMenuFragment;
	boolean mIsListView;

	private final String mUnknownArtist;

	public ArtistCursorAdapter(AppCompatActivity activity, boolean isListView) {
		super(activity.getApplicationContext(), null);
		mActivity = activity;
		mApplicationContext = mActivity.getApplicationContext();
		// A single menu fragment is shared by every ViewHolder this adapter creates.
		mMenuFragment = ArtistMenuFragment.newInstance(activity);
		mIsListView = isListView;

		// cache empty string
		mUnknownArtist = mApplicationContext
				.getString(R.string.unknown_artist_name);
	}

	/**
	 * Keeps the id and name from the last setArtist call, so the popup and the track list open for
	 * the artist currently shown in this row.
	 */
	public static class ViewHolder extends GenericLibraryViewHolder {
		String mArtistName;
		long mArtistId;
		ArtistMenuFragment mMenuFragment;

		public ViewHolder(ArtistMenuFragment menuFragment, View v) {
			super(v);
			mMenuFragment = menuFragment;
		}

		public void setArtist(String artistName, long artistid) {
			mArtistId = artistid;
			mArtistName = artistName;
			setText(artistName);
		}

		public String getArtistName() {
			return mArtistName;
		}

		public long getArtistId() {
			return mArtistId;
		}

		@Override
		public void clickedPopupMenu(View v) {
			mMenuFragment.showPopupMenu(v, mArtistName, mArtistId);
		}

		@Override
		public void clickedView(View v) {
			TrackListActivity.showArtistTrackList(mMenuFragment.getActivity(), getArtistName(), getArtistId());
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		int layout = R.layout.media_library_cardview;
		// List or card layout is chosen once, from the flag given to the constructor.
		if (mIsListView)
			layout = R.layout.media_library_list_item;

		View view = LayoutInflater.from(parent.getContext()).inflate(layout,
				parent, false);

		return new ViewHolder(mMenuFragment, view);
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		getColumnIndices(c);
		return super.swapCursor(c);
	}

	// Column indices depend on what columns are queried and result order. Set
	// column indices here if they are used.
	private void getColumnIndices(Cursor cursor) {
		if (cursor != null) {
			// The artist id is read from the _id column of the artist cursor.
			mArtistIdColumn = cursor.getColumnIndex("_id");
			mArtistNameColumn = cursor
					.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
		}
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, Cursor artistCursor,
			int position) {

		// make sure the cursor is valid
		if (mArtistIdColumn >= 0 && mArtistNameColumn >= 0 && !artistCursor.isClosed()) {

			// get the artist id and artist name from the db
			long aid = artistCursor.getLong(mArtistIdColumn);
			String artist = artistCursor.getString(mArtistNameColumn);

			// check if the artist name is empty
			if (artist == null || artist.equals("")) {
				// An empty or null name is shown as the cached unknown artist string, and the
				// holder stores that string as the artist name.
				artist = mUnknownArtist;
			}

			// set the new views textview
			viewHolder.setArtist(artist, aid);

			// The art is keyed only by artist id as an Artist lookup, with no wrapper.
			viewHolder.getAlbumArtView().setAlbumArt(MediaLibraryActivity.Type.Artist, aid);

		}
	}

	@Override
	public String getSectionTitle(Cursor artistCursor) {
		// Returns the artist name as the section title, or null under the same conditions that
		// skip binding.
		return (mArtistIdColumn >= 0 && mArtistNameColumn >= 0 && !artistCursor
				.isClosed()) ? artistCursor.getString(mArtistNameColumn) : null;
	}

}
