/*
 * Shows the play queue, in queue order, with track details read from a cursor of media rows.
 * swapCursor takes a snapshot of the queue from the MediaPlayerConnection and copies the cursor's
 * _ID values into mCursorIdxs. It then removes from the queue any track the cursor lacks. Each
 * bind looks up the queued id in mCursorIdxs and moves the cursor to that row. removeItem and
 * moveItem change the queue through the connection and keep the local snapshot in step.
 */
package com.selnenix.cartunes.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.engine.MediaPlayerConnection;
import com.selnenix.cartunes.fragments.TrackMenuFragment;

import java.util.Arrays;

public class NowPlayingAdapter extends AbstractTrackCursorAdapter
{
	private long[] mNowPlaying;
	/**
	 * The count of valid entries in mNowPlaying, which removeItem lowers without shrinking the
	 * array.
	 */
	private int mSize;
	private long[] mCursorIdxs;
	MediaPlayerConnection mMediaPlayerConnection = null;
	
	public NowPlayingAdapter(Context context, MediaPlayerConnection mediaPlayerConnection, TrackMenuFragment menuFragment) {
		super(context, menuFragment, MediaLibraryActivity.Type.NowPlaying);
		mMediaPlayerConnection = mediaPlayerConnection;
	}

	/** {@inheritDoc} */
	@Override
	public void handleRowClick(TrackListViewHolder vh) 
	{
		// The list position is the queue position, so the tapped entry becomes the current queue
		// position.
		mMenuFragment.setPlayQueuePosition(vh.getListPosition());
	}

	/** {@inheritDoc} */
	@Override
	public void refreshPlayIndicator(TrackListViewHolder vh) 
	{
		int position = mMediaPlayerConnection.getQueuePosition();
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "NowPlayingAdapter.refreshPlayIndicator(), queuePosition=%d, vh.getListPosition=%d, vh.getAdapterPosition=%d, vh.getLayoutPosition=%d", 
			position, vh.getListPosition(), vh.getAdapterPosition(), vh.getLayoutPosition());
		
		// Compares queue positions, not track ids, so only one of several queued copies of the
		// same track is marked.
		if (vh.getListPosition() == position)
		{
			vh.showPlayIndicator(mBlinkAnimation, mMediaPlayerConnection.isPlaying());
		}
		else
		{
			vh.hidePlayIndicator();
		}
	}
	
	@Override
	public long getItemId(int position) 
	{
		// Gives the queued track id at position, or 0 when there is no snapshot or position is at
		// or beyond mSize.
		if (mNowPlaying != null && position >= 0 && position < mNowPlaying.length)
		{
			if (position < mSize)
			{
				return mNowPlaying[position];
			}
		}
		return 0;
	}
	
    @Override
    public int getItemCount() {
		if (mDataValid && mNowPlaying != null)
		{
			return mSize;
		}
		else
		{
			return 0;
		}
    }
	
	@Override
	public Cursor swapCursor(Cursor cursor) 
	{
		if (cursor != null)
		{
			// The queue snapshot is refreshed only for a non-null cursor; a null cursor keeps the
			// previous snapshot.
			mNowPlaying = mMediaPlayerConnection.getQueue();
			mSize = mNowPlaying.length;
			int size = cursor.getCount();
			mCursorIdxs = new long[size];
			cursor.moveToFirst();
			int colidx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
			// Arrays.binarySearch needs these ids in ascending order, so the cursor has to return
			// rows sorted by _ID ascending.
			for (int i = 0; i < size; i++)
			{
				mCursorIdxs[i] = cursor.getLong(colidx);
				cursor.moveToNext();
			}
			cursor.moveToFirst();
			// drop queued tracks that are no longer in the cursor
			int removed = 0;
			// For example, with queue [5, 9, 12] and cursor ids [5, 12], track 9 is not found and
			// is removed through the connection.
			for (int i = mNowPlaying.length - 1; i >= 0; i--)
			{
				long trackid = mNowPlaying[i];
				int crsridx = Arrays.binarySearch(mCursorIdxs, trackid);
				if (crsridx < 0)
				{
					removed += mMediaPlayerConnection.removeTrack(trackid);
				}
			}
			if (removed > 0)
			{
				// After any removal the snapshot is taken again, so mSize matches the connection's
				// queue.
				mNowPlaying = mMediaPlayerConnection.getQueue();
				mSize = mNowPlaying.length;
				if (mNowPlaying.length == 0)
				{
					mCursorIdxs = null;
				}
			}
		}
		
		return super.swapCursor(cursor);
	}

	private Cursor searchCursorById(long id) 
	{
		Cursor cursor = getCursor();
		// A negative search result means the id is not in the cursor; onBindViewHolder detects
		// this case through cursor.getPosition().
		int cursorPosition = Arrays.binarySearch(mCursorIdxs, id);
		cursor.moveToPosition(cursorPosition);
		return cursor;
	}
	
	/** {@inheritDoc} */
	@Override
	public void onBindViewHolder(TrackListViewHolder viewHolder, int position) 
	{
		if (!mDataValid)
		{
			throw new IllegalStateException("this should only be called when the cursor is valid");
		}
		long id = getItemId(position);
		Cursor cursor = searchCursorById(id);
		if (cursor.getPosition() >= 0)
		{
			onBindViewHolder(viewHolder, cursor, position);
		}
		else
		{
			// A queued id with no cursor row is shown with empty title and artist and keeps its
			// id.
			viewHolder.setTrack("", "", position, id);
		}
	}
	
	/**
	 * 
	 * @param which
	 *            queue position of the item to remove
	 * @return true if the specified item was
	 *         found in the playlist and removed from it
	 */
	public boolean removeItem(int which) 
	{
		// Removes the single queue position which..which, then shifts the later local entries
		// left. For example, [5, 9, 12] with which=1 becomes [5, 12, 12] and mSize drops from 3 to
		// 2.
		int numremoved = mMediaPlayerConnection.removeTracks(which, which);
		if (numremoved == 0) 
		{
			return false;
		}
		mSize--;
		for (int i = which; i < mSize; i++)
		{
			mNowPlaying[i] = mNowPlaying[i + 1];
		}
		notifyItemRemoved(which);
		return true;
	}
	
	public void moveItem(int from, int to)
	{
		mMediaPlayerConnection.moveQueueItem(from, to);
		// The queue is fetched again rather than reordered locally; mSize stays valid because a
		// move keeps the length.
		mNowPlaying = mMediaPlayerConnection.getQueue();
		notifyItemMoved(from, to);
	}
}
