/*
 * Binds MediaStore album cursor rows to card or list items that show the album name, artist name
 * and album art. Tapping a row opens that album's track list, and its menu control opens a popup
 * from the adapter's AlbumMenuFragment. swapCursor caches column positions by name before handing
 * the cursor to the base class. onBindViewHolder and getSectionTitle read those positions and do
 * nothing while the id or artist column is missing or the cursor is closed.
 */
package com.selnenix.cartunes.data;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.activities.TrackListActivity;
import com.selnenix.cartunes.albumart.AlbumArtUtils;
import com.selnenix.cartunes.fragments.AlbumMenuFragment;
import com.selnenix.cartunes.view.GenericLibraryViewHolder;

public class AlbumCursorAdapter extends
		CursorRecyclerViewAdapter<AlbumCursorAdapter.ViewHolder> {

	/**
	 * Each index is -1 until swapCursor finds the named column.
	 */
	private int mAlbumIdColumn = -1;
	private int mAlbumNameColumn = -1;
	private int mArtistNameColumn = -1;
	private int mAlbumArtColumn = -1;
	private Activity mActivity;
	private Context mApplicationContext;
	private AlbumMenuFragment mMenuFragment;
    boolean mIsListView;

	private final String mUnknownAlbum;
	private final String mUnknownArtist;

    public AlbumCursorAdapter(AppCompatActivity activity, boolean isListView) {
		super(activity.getApplicationContext(), null);
		mActivity = activity;
		mApplicationContext = mActivity.getApplicationContext();
        // One menu fragment is created per adapter and handed to every ViewHolder it creates.
        mMenuFragment = AlbumMenuFragment.newInstance(activity);
        mIsListView = isListView;

		// cache empty strings
		mUnknownAlbum = mApplicationContext
				.getString(R.string.unknown_album_name);
		mUnknownArtist = mApplicationContext
				.getString(R.string.unknown_artist_name);

	}

	/**
	 * Holds the values from the last setInfo call, so click handlers act on the album currently
	 * bound to this row.
	 */
	public static class ViewHolder extends GenericLibraryViewHolder {
		String mArtistName;
		String mAlbumName;
		long mAlbumId;
		AlbumCursorAdapter mAdapter;
		AlbumMenuFragment mMenuFragment;

		public ViewHolder(AlbumMenuFragment menuFragment, View v) {
			super(v);
			mMenuFragment = menuFragment;
		}

		public void setInfo(String artistName, String albumName, long albumId) {
			mArtistName = artistName;
			mAlbumName = albumName;
			mAlbumId = albumId;

			// The album name is passed as the first text and the artist as the second.
			setText(albumName, artistName);
		}

		public String getArtistName() {
			return mArtistName;
		}

		public String getAlbumName() {
			return mAlbumName;
		}

		public long getAlbumId() {
			return mAlbumId;
		}

		@Override
		public void clickedPopupMenu(View v) {
			mMenuFragment.showPopupMenu(v, mAlbumName, mAlbumId);
		}

		@Override
		public void clickedView(View v) {
			TrackListActivity.showAlbumTrackList(mMenuFragment.getActivity(), getArtistName(), getAlbumName(), getAlbumId());
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		int layout = R.layout.media_library_cardview;
        // The layout is fixed when the adapter is built, so every holder uses the same one.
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
			// Columns are looked up by their literal names; an absent column leaves its index at
			// -1.
			mAlbumIdColumn = cursor.getColumnIndex("_id");
			mAlbumNameColumn = cursor
					.getColumnIndex("album");
			mArtistNameColumn = cursor
					.getColumnIndex("artist");
			mAlbumArtColumn = cursor.getColumnIndex("album_art");
		}
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor, int position) {
		// make sure the cursor is valid
		if (mAlbumIdColumn >= 0 && mArtistNameColumn >= 0
				&& !cursor.isClosed()) {
			long aid = cursor.getLong(mAlbumIdColumn);

			// check if the artist name is valid
			String artist = cursor.getString(mArtistNameColumn);
			String album = cursor.getString(mAlbumNameColumn);

			AlbumArtUtils.AlbumSongIdWrapper albumWrapper = null;

			// The art wrapper is built only for a known artist, so rows with an unknown artist
			// pass a null wrapper to setAlbumArt.
			if (artist == null || artist.equals("")) {
				artist = mUnknownArtist;
			} else {
				// The wrapper is built before the album fallback below, so it holds the album name
				// as read, which may be null or empty.
				albumWrapper = new AlbumArtUtils.AlbumSongIdWrapper(aid, -1, artist, album);
				// The wrapper's art path comes from the album_art column of the cursor.
				albumWrapper.artPath = cursor.getString(mAlbumArtColumn);
			}

			// check if the album name is valid
			if (album == null || album.equals(""))
				album = mUnknownAlbum;

			// set the new view's textviews
			viewHolder.setInfo(artist, album, aid);

			// set the new view's album art
			viewHolder.getAlbumArtView().setAlbumArt(MediaLibraryActivity.Type.Album, aid, albumWrapper);

		}
	}

	@Override
	public String getSectionTitle(Cursor cursor) {
		// The section title is the album name, guarded by the same checks as binding.
		return (mAlbumIdColumn >= 0 && mArtistNameColumn >= 0 && !cursor
				.isClosed()) ? cursor.getString(mAlbumNameColumn) : null;
	}

}
