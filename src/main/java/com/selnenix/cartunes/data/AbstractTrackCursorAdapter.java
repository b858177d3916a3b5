/*
 * Binds MediaStore track cursor rows to TrackListViewHolder rows in one of three styles: plain
 * library rows, album rows with track numbers, or artist lists where the first track of each album
 * carries a header. swapCursor looks up column indexes in the incoming cursor first, and
 * getItemViewType and onBindViewHolder then read through those cached indexes. The view type
 * chosen for each position picks the layout in onCreateViewHolder and decides which fields
 * onBindViewHolder fills. Subclasses supply the play indicator refresh and row click handling.
 */
package com.selnenix.cartunes.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.MusicUtils;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.albumart.AlbumArtLazyViewInterface;
import com.selnenix.cartunes.albumart.AlbumArtUtils;
import com.selnenix.cartunes.fragments.TrackMenuFragment;

public abstract class AbstractTrackCursorAdapter extends CursorRecyclerViewAdapter<TrackListViewHolder> {

	/**
	 * Row view types returned by getItemViewType: the SIMPLE types use the album item layout,
	 * NORMAL uses the library item layout, and the HEADER types use the header layout.
	 */
	private static int NORMAL_VIEW_TYPE = 0;
	private static int SIMPLE_NORMAL_VIEW_TYPE = 1;
	static int SIMPLE_LAST_VIEW_TYPE = 2;
	private static int HEADER_FIRST_VIEW_TYPE = 3;
	static int HEADER_NORMAL_VIEW_TYPE = 4;
	static int HEADER_LAST_VIEW_TYPE = 5;

	boolean mIsEditMode;
	/**
	 * Column indexes stay -1 until a cursor with columns is swapped in, and -1 is also what
	 * getColumnIndex returns for a column the cursor lacks.
	 */
	private int mTitleColumn = -1;
	private int mArtistColumn = -1;
	private int mAlbumColumn = -1;
	private int mAlbumIdColumn = -1;
	private int mDurationColumn = -1;
	private int mAudioIdColumn = -1;
	private int mAlbumTrackNumColumn = -1;
	private int mPlaylistMemberIdColumn = -1;
	protected Context mApplicationContext;
	protected TrackMenuFragment mMenuFragment;
	MediaLibraryActivity.Type mListType;
	protected Animation mBlinkAnimation;
	private final String mUnknownArtist;

	public AbstractTrackCursorAdapter(Context context,
									  TrackMenuFragment menuFragment, MediaLibraryActivity.Type listType) {
		// The adapter starts with no cursor; rows only appear once swapCursor is called.
		super(context, null);
		mApplicationContext = context.getApplicationContext();
		mMenuFragment = menuFragment;
		mListType = listType;

		mBlinkAnimation = AnimationUtils.loadAnimation(mApplicationContext,
				R.anim.blink);

		// cache empty strings
		mUnknownArtist = mApplicationContext
				.getString(R.string.unknown_artist_name);

	}

	@Override
	public TrackListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		int layout;
		if (viewType == SIMPLE_NORMAL_VIEW_TYPE || viewType == SIMPLE_LAST_VIEW_TYPE )
			layout = R.layout.track_list_album_item;
		else if (viewType == NORMAL_VIEW_TYPE)
			layout = R.layout.media_library_list_item;
		else
			layout = R.layout.track_list_album_header_item;

		View itemView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

		return new TrackListViewHolder(this, mMenuFragment, mApplicationContext.getResources(), viewType, itemView);
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		// Indexes are recomputed before the base class installs the cursor, so no bind can read
		// the new cursor through the old cursor's column positions.
		getColumnIndices(c);
		return super.swapCursor(c);
	}

	@Override
	public int getItemViewType(int position) {
		// Only album and artist lists use the album item and header layouts; every other list type
		// gets NORMAL_VIEW_TYPE.
		if (mListType == MediaLibraryActivity.Type.Album || mListType == MediaLibraryActivity.Type.Artist) {
			if (mListType == MediaLibraryActivity.Type.Album )
				return SIMPLE_NORMAL_VIEW_TYPE;
			else if (mListType == MediaLibraryActivity.Type.Artist && position == 0 )
				return HEADER_FIRST_VIEW_TYPE;
			else if (mListType == MediaLibraryActivity.Type.Artist && mDataValid && position > 0 ) {
				Cursor cursor = getCursor();
				// This moves the shared cursor, which ends up at the requested position after both
				// reads.
				cursor.moveToPosition(position-1);
				long prevAlbumId = cursor.getLong(mAlbumIdColumn);

				cursor.moveToPosition(position);
				long currAlbumId = cursor.getLong(mAlbumIdColumn);

				boolean isLastRow = position == getCursor().getCount()-1 ? true : false;
				if ( prevAlbumId != currAlbumId && isLastRow)
					return HEADER_LAST_VIEW_TYPE;
				else if ( prevAlbumId != currAlbumId && !isLastRow)
					return HEADER_NORMAL_VIEW_TYPE;
				else if ( prevAlbumId == currAlbumId && isLastRow )
					return SIMPLE_LAST_VIEW_TYPE;
			}

			// Reached by artist rows that continue an album without being last, and by any artist
			// row while mDataValid is false.
			return SIMPLE_NORMAL_VIEW_TYPE;
		}
		else
			return NORMAL_VIEW_TYPE;
	}

	// Column indices depend on what columns are queried and result order. Set
	// column indices here if they are used.
	private void getColumnIndices(Cursor cursor) {
		if (cursor != null) {
			// A cursor with no columns leaves the earlier indexes in place.
			if (cursor.getColumnCount() > 0) {
				mTitleColumn = cursor
						.getColumnIndex(MediaStore.Audio.Media.TITLE);
				mArtistColumn = cursor
						.getColumnIndex(MediaStore.Audio.Media.ARTIST);
				mAlbumColumn = cursor
						.getColumnIndex(MediaStore.Audio.Media.ALBUM);
				mAlbumIdColumn = cursor
						.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
				mDurationColumn = cursor
						.getColumnIndex(MediaStore.Audio.Media.DURATION);
				mAlbumTrackNumColumn = cursor
						.getColumnIndex(MediaStore.Audio.Media.TRACK);
				mPlaylistMemberIdColumn = cursor
						.getColumnIndex(MediaStore.Audio.Playlists.Members._ID);

                // this will do an audio_id column query first, then if that
                // doesn't exist it will grab the _id column
                try {
                    // getColumnIndexOrThrow throws IllegalArgumentException when the column is
                    // absent, so cursors without an audio_id column fall back to _id; if _id is
                    // also missing, the second call throws out of swapCursor.
                    mAudioIdColumn = cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
                } catch (IllegalArgumentException e) {
                    mAudioIdColumn = cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                }
			}
		}
	}

    @Override
    public void onBindViewHolder(TrackListViewHolder vh, Cursor cursor, int position) {
        // Nothing is bound until a cursor with an artist column has been swapped in, and nothing
        // is bound from a closed cursor.
        if (mArtistColumn >= 0 && !cursor.isClosed()) {
                CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "AbstractTrackCursorAdapter.onBindViewHolder(), position=%d, vh.getListPosition=%d, vh.getAdapterPosition=%d, vh.getLayoutPosition=%d",
                        position, vh.getListPosition(), vh.getAdapterPosition(), vh.getLayoutPosition());
                String artistName = cursor.getString(mArtistColumn);
                String albumName = cursor.getString(mAlbumColumn);
                long albumId = cursor.getLong(mAlbumIdColumn);
                long audioId = cursor.getLong(mAudioIdColumn);
                // The value is -1 when the cursor has no playlist member column.
                long playlistMemberId = mPlaylistMemberIdColumn < 0 ? -1 : cursor.getLong(mPlaylistMemberIdColumn);
                AlbumArtLazyViewInterface albumArtView = null;

                // set the artist name
                if (vh.getViewType() == NORMAL_VIEW_TYPE) {
                    albumArtView = vh.getAlbumArtView();
                    if (artistName == null || artistName.equals("")) {
                        artistName = mUnknownArtist;
                    }
                }
                else if (vh.getViewType() != SIMPLE_NORMAL_VIEW_TYPE && vh.getViewType() != SIMPLE_LAST_VIEW_TYPE) {
                    vh.setHeaderText(albumName);
                }

                // set the track info
                if (mListType == MediaLibraryActivity.Type.Album || mListType == MediaLibraryActivity.Type.Artist) {
                    vh.setTrack(cursor.getString(mTitleColumn), position, audioId, playlistMemberId);
                }
                else {
                    vh.setTrack(cursor.getString(mTitleColumn), artistName, position, audioId);
                    vh.mPlaylistMemberId = playlistMemberId;
                }

                // set the track duration
                int secs = cursor.getInt(mDurationColumn) / 1000;
                vh.mDuration.setText(secs == 0 ? "" : MusicUtils.makeTimeString(mApplicationContext, secs));

                // refresh the play indicator
                refreshPlayIndicator(vh);

                // set the track number for album and artist rows
                if (vh.getViewType() != NORMAL_VIEW_TYPE) {
                    // A parsed value of 0 or less clears the text, so a reused holder does not
                    // keep the previous row's number.
                    int trackNumber = MusicUtils.getTrackFromDatabaseValue(cursor.getString(mAlbumTrackNumColumn));
                    if (trackNumber > 0) {
                        vh.mTrackNumView.setText("" + trackNumber);
                    } else {
                        vh.mTrackNumView.setText("");
                    }
                }

                // set the album art
                if (vh.getViewType() != SIMPLE_NORMAL_VIEW_TYPE && vh.getViewType() != SIMPLE_LAST_VIEW_TYPE &&
                        albumArtView != null) {
                    // albumArtView is only set for normal rows
                    AlbumArtUtils.AlbumSongIdWrapper newWrapper = new AlbumArtUtils.AlbumSongIdWrapper(albumId, audioId, artistName, albumName);
                    albumArtView.setAlbumArt(MediaLibraryActivity.Type.Track, audioId, newWrapper);
                }
        }
    }

	@Override
	public String getSectionTitle(Cursor cursor) {
		// Returns the track title as the section title, or null before a title column is known or
		// once the cursor is closed.
		return (mTitleColumn >= 0 && !cursor.isClosed()) ? cursor
				.getString(mTitleColumn) : null;
	}

	public abstract void refreshPlayIndicator(TrackListViewHolder vh);

	public abstract void handleRowClick(TrackListViewHolder vh);
}
