package com.selnenix.cartunes.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.MusicUtils;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.engine.PlayState.PlayStatus;

import java.util.Random;

/**
 * ShuffleMode implements the behavior for shuffle, repeat and infinite shuffle
 * playlist modes.
 */

public class ShuffleMode 
{
	// These numbers are written to the prefs -- do NOT change.
	public final static int 
		REPEAT_NONE		= 0,
		REPEAT_CURRENT	= 1,
		REPEAT_ALL		= 2;

	// These numbers are written to the prefs. Do NOT change.
	public final static int 
		SHUFFLE_NONE = 0, 
		SHUFFLE_NORMAL = 1, 
		SHUFFLE_INFINITE = 2;
	
	/**
	 * Only filled in infinite mode; updateInfinitePlaylist draws from it and assumes it is
	 * non-null there.
	 */
	long[] mFullTrackList = null;
	/**
	 * One shared randomizer, so its avoid-the-last-pick memory spans both getRandom and track
	 * selection.
	 */
	final Shuffler mRand = new Shuffler();

	Context	mContext;
	NowPlaying mNowPlaying;
	NowPlayingList mNowPlayingList;
	int mShuffleMode = SHUFFLE_NONE;
	/**
	 * Shuffle mode in effect before infinite mode was entered; disableInfinitePlaylist returns to
	 * it.
	 */
	int mPrevShuffleMode = SHUFFLE_NONE;
	int mRepeatMode = REPEAT_NONE;
	boolean mOneShot;

	public ShuffleMode(Context context, NowPlaying nowPlaying)
	{
		mContext = context;
		mNowPlaying = nowPlaying;
		mNowPlayingList = nowPlaying.getList();
	}

	int getShuffleMode()
	{
		return mShuffleMode;
	}
	
	int getPrevShuffleMode()
	{
		return mPrevShuffleMode;
	}
	
	int getRepeatMode()
	{
		return mRepeatMode;
	}
	
	boolean isRepeatCurrent()
	{
		return mRepeatMode == REPEAT_CURRENT;
	}
	
	boolean isOneShot()
	{
		return mOneShot;
	}

	/**
	 * One-shot play cannot repeat, so turning it on forces repeat off.
	 */
	void setOneShotMode(boolean isOneShot)
	{
		mOneShot = isOneShot;
		if (isOneShot) mRepeatMode = REPEAT_NONE;
	}

	/**
	 * Returns 0 for an empty list because Shuffler.nextInt returns 0 for a non-positive interval.
	 */
	int getRandom()
	{
		return mRand.nextInt(mNowPlayingList.size());
	}
	
	/**
	 * Cycle through the three repeat modes, alert the user with a UI banner
	 * each time.
	 */
	void cycleRepeat()
	{
		if (mRepeatMode == REPEAT_NONE) {
			mRepeatMode = REPEAT_ALL;
			CarTunesApp.getApplication(mContext).showToast(R.string.repeat_all_notif);
		}
		else if (mRepeatMode == REPEAT_ALL) {
			// Repeat-current and shuffle exclude each other, so entering repeat-current turns
			// shuffle off.
			mRepeatMode = REPEAT_CURRENT;
			if (mShuffleMode != SHUFFLE_NONE) mShuffleMode = SHUFFLE_NONE;
			CarTunesApp.getApplication(mContext).showToast(R.string.repeat_current_notif);	
		}
		else {
			mRepeatMode = REPEAT_NONE;
			CarTunesApp.getApplication(mContext).showToast(R.string.repeat_off_notif);
		}
	}
	
	/**
	 * Toggle shuffle mode, show user a banner notification.
	 */
	void toggleShuffle()
	{
		if (mShuffleMode == SHUFFLE_NONE) {
			mShuffleMode = SHUFFLE_NORMAL;
			// Turning shuffle on lifts repeat-current to repeat-all, keeping the two modes
			// exclusive.
			if (mRepeatMode == REPEAT_CURRENT) {
				mRepeatMode = REPEAT_ALL;
			}
			CarTunesApp.getApplication(mContext).showToast(R.string.shuffle_on_notif);
		}
		else if (mShuffleMode == SHUFFLE_NORMAL || mShuffleMode == SHUFFLE_INFINITE) {
			mShuffleMode = SHUFFLE_NONE;
			CarTunesApp.getApplication(mContext).showToast(R.string.shuffle_off_notif);
		} 
		else {
			Log.e("CarTunes", "ShuffleMode: Invalid shuffle mode: " + mShuffleMode);
		}
	}

	/**
	 * Returns false and leaves the list null if reading throws a RuntimeException.
	 */
	private boolean readFullTrackList() 
	{
		try {
			mFullTrackList = MusicUtils.readFullTrackList(mContext, true);
		} 
		catch (RuntimeException ex) {
			mFullTrackList = null;
			Log.e("CarTunes", "ShuffleMode: Failed to create shuffle list", ex);
		}
		return (mFullTrackList == null) ? false : true;
	}

	void disableInfinitePlaylist() 
	{		
		if (mShuffleMode == SHUFFLE_INFINITE) {
			// Take shuffle mode off
			if (mPrevShuffleMode == SHUFFLE_NORMAL) {
				mShuffleMode = SHUFFLE_NORMAL;
			} 
			else {
				mShuffleMode = SHUFFLE_NONE;
			}
		}
	}

	/**
	 * Sets the shuffle mode. Entering infinite shuffle mode rebuilds the play
	 * list from the full track list.
	 */
	void setShuffleMode(MediaPlayerTransaction transaction, int newShuffleMode) 
	{
		// An empty list forces the setup through even when the mode is unchanged, so infinite mode
		// can be refilled.
		if ((mShuffleMode != newShuffleMode) || (mNowPlayingList.isEmpty())) {

			// Recorded only on entry, so calling again while already infinite does not overwrite
			// the mode to return to.
			if (newShuffleMode == SHUFFLE_INFINITE && mShuffleMode != SHUFFLE_INFINITE) {
				mPrevShuffleMode = mShuffleMode;
			}
			mShuffleMode = newShuffleMode;
	
			// Initialize the playlist and add some tracks
			if (mShuffleMode == SHUFFLE_INFINITE) {
				if (readFullTrackList()) {
					mNowPlayingList.clear();
					updateInfinitePlaylist(transaction);
					// Start playback at the first freshly added random track.
					transaction.setQueuePosition(0);
				} 
				else {
					// We couldn't access the track list for some reason, reset shuffle mode to none.
					mShuffleMode = SHUFFLE_NONE;				
				}
			}
		}
	}

	/**
	 * Keeps the infinite shuffle queue filled with upcoming random tracks.
	 *
	 * @param transaction
	 */
	void updateInfinitePlaylist(MediaPlayerTransaction transaction) 
	{
		// In infinite shuffle mode, trim old history and top the queue up to
		// 10 upcoming tracks.
		if (mShuffleMode == SHUFFLE_INFINITE) {
			// Trim old history items
			if (mNowPlayingList.getQueuePosition() > 10) {
				// Keeps the nine tracks before the current one; at position 15, tracks 0-5 go and
				// the current track lands at 9.
				mNowPlayingList.removeTracks(transaction, 0, mNowPlayingList.getQueuePosition() - 9);
			}
			// Number of tracks to add to have 10 upcoming tracks
			int nextTracks = 10 - (mNowPlayingList.size() - ((mNowPlayingList.getQueuePosition() < 0) ? -1 : mNowPlayingList.getQueuePosition()));
			// Zero passes this test and appends an empty array; a negative count appends nothing.
			if (nextTracks >= 0) {
				long[] newTrackArray = new long[nextTracks];
				for (int i=0; i < nextTracks; i++) {
					// Random picks may repeat tracks; Shuffler only avoids the same index twice in
					// a row.
					int idx = mRand.nextInt(mFullTrackList.length);
					newTrackArray[i] = mFullTrackList[idx];
				}
				mNowPlayingList.addToPlayList(transaction, newTrackArray, mNowPlayingList.size());
				CarTunesApp.log(LogLevel.VERBOSE, "ShuffleMode.updateInfinitePlaylist(): New infinite playlist="+mNowPlayingList);
			}
		}
	}

	/* load and save repeat and shuffle state */
	
	void save(Editor prefsEditor)
	{
		prefsEditor.putInt("repeatmode", mRepeatMode);
		prefsEditor.putInt("shufflemode", mShuffleMode);
		prefsEditor.putInt("prevShufflemode", mPrevShuffleMode);
	}
	
	void reload(SharedPreferences preferences)
	{
		mOneShot = false;

		int repmode = preferences.getInt("repeatmode", REPEAT_NONE);
		// Unknown stored values fall back to no repeat.
		if (repmode != REPEAT_ALL && repmode != REPEAT_CURRENT) {
			repmode = REPEAT_NONE;
		}
		mRepeatMode = repmode;

		mPrevShuffleMode = preferences.getInt("prevShufflemode", SHUFFLE_NONE);
		// Only normal shuffle is a valid mode to return to, so anything else becomes none.
		if (mPrevShuffleMode != SHUFFLE_NORMAL) {
			mPrevShuffleMode = SHUFFLE_NONE;
		}
		
		int shufmode = preferences.getInt("shufflemode", SHUFFLE_NONE);
		if (shufmode != SHUFFLE_INFINITE && shufmode != SHUFFLE_NORMAL) {
			shufmode = SHUFFLE_NONE;
		}
		// The track list is not saved, so it is reread here; if that fails, infinite mode is
		// dropped.
		if (shufmode == SHUFFLE_INFINITE) {
			// In infinite mode, can not keep the full track list across restarts.
			if (!readFullTrackList()) {
				shufmode = SHUFFLE_NONE;
			}
		}
		
		// Logs the mode held before the reloaded value is assigned below.
		Log.v("CarTunes", "ShuffleMode: reload mode: " + mShuffleMode);
		mShuffleMode = shufmode;
	}

	/**
	 * Moves to the previous track: back through the history in normal shuffle
	 * mode, otherwise to the previous queue position, wrapping to the end.
	 * 
	 * @param transaction
	 */
	void selectPreviousTrack(MediaPlayerTransaction transaction)
	{
		if (mShuffleMode == SHUFFLE_NORMAL) {
			// Normal shuffle steps back through the play history instead of the queue order.
			mNowPlayingList.popHistory(transaction);
		} 
		else { // SHUFFLE_NONE and SHUFFLE_INFINITE
			int queuePosition = mNowPlayingList.getQueuePosition();
			if (queuePosition > 0) {
				transaction.setQueuePosition(queuePosition - 1);
			} 
			else {
				// At position 0 or below, wraps to the last track, so "previous" cycles around the
				// list.
				transaction.setQueuePosition(mNowPlayingList.size() - 1);
			}
		}
	}
	boolean hasNextTrack()
	{
		boolean has_next = false;
		
		// No next track only at the end of an unshuffled list, or when every track has been played
		// in normal shuffle, and in both cases only without repeat. Infinite mode always has one.
		if (!((mShuffleMode == SHUFFLE_NONE) && (mRepeatMode == REPEAT_NONE) &&
			(mNowPlayingList.getQueuePosition() >= mNowPlayingList.size()-1))
			&& !((mShuffleMode == SHUFFLE_NORMAL) && (mRepeatMode == REPEAT_NONE) && 
		               (mNowPlayingList.getUnplayedCount() <= 0))) 
		{
			has_next = true;
		}	
		return has_next;
	}

	/**
	 *  Selects the next track. Without repeat, the list ends after going
	 *  through it once unless forced.
	 *  
	 *  In normal shuffle mode, 'next' picks a random track that hasn't been
	 *  played yet; played tracks and the current one are skipped over.
	 */
	void selectNextTrack(MediaPlayerTransaction transaction, boolean force)
	{
		// Assume playback continues
		transaction.setStatus(PlayStatus.Playing);
		
		// Infinite shuffle queue
		if (mShuffleMode == SHUFFLE_INFINITE) { 
			updateInfinitePlaylist(transaction);
			// The refill above runs first, so the position after the current one already holds a
			// track.
			transaction.setQueuePosition(mNowPlayingList.getQueuePosition() + 1);
		} 
		
		else {	// SHUFFLE_NONE (or SHUFFLE_NORMAL)
			
			int prevQueuePosition = mNowPlayingList.getQueuePosition();
			int newQueuePosition = -1;
			int numUnplayed;
			int skip;
			
			// Special case for list size of 1 and shuffle on.
			if (mShuffleMode == SHUFFLE_NORMAL && mNowPlayingList.size() <= 1) {
				newQueuePosition = 0;
			} 
			
			else if (mShuffleMode == SHUFFLE_NORMAL) {

				numUnplayed = mNowPlayingList.getUnplayedCount();
				if (numUnplayed <= 0) {
					// All tracks played
					if (mRepeatMode == REPEAT_ALL || force) {
						CarTunesApp.showToast(mContext, R.string.playlist_repeat);
						mNowPlayingList.clearHistory();
						// Forgets the last random value, which referred to the cleared history.
						mRand.clear(); // Previous tracks don't matter anymore
						// Pick from every track except the current one
						numUnplayed = mNowPlayingList.size() - 1;
					} 
					else {
						// Don't loop back to start of play list
						CarTunesApp.showToast(mContext, R.string.playlist_completed);
						transaction.setStatus(PlayStatus.Completed);
						return;
					}
				}
				
				/*
				 * Walk to the skip-th unplayed track, excluding the current one.
				 */
				skip = mRand.nextInt(numUnplayed);
				CarTunesApp.log(LogLevel.VERBOSE, "ShuffleMode.selectNextTrack(), numUnplayed=%d, random skip=%d", numUnplayed, skip);
				int next = -1;
				while (true) {
					next++; // Cover -1 on first iteration
					skip--;
					// Skip over the current track and the already played ones
					while (next == prevQueuePosition || mNowPlayingList.isPlayed(next)) {
						next++;
					}
					if (skip < 0) { // We skipped enough unplayed tracks
						break;
					}
				}
				newQueuePosition = next;
			} 
			else { // SHUFFLE_NONE 

				// Step to the next track in the list, if any
				if (prevQueuePosition < mNowPlayingList.size()-1) {
					newQueuePosition = prevQueuePosition + 1;
				} 
				else {
					// The last track, stop or loop.
					if (mRepeatMode == REPEAT_NONE && !force) {
						transaction.setStatus(PlayStatus.Completed);
						return;
					} 
					else if (mRepeatMode == REPEAT_ALL || force) {
						CarTunesApp.showToast(mContext, R.string.playlist_repeat);
						// Loop to first track
						newQueuePosition = 0;
					}
				}
			}
			
			// Move to target queue position if one was set
			if (newQueuePosition >= 0) {
				transaction.setQueuePosition(newQueuePosition);
			}
			
		}
	}

	/**
	 * Queue shuffle randomizer.
	 */
	private static class Shuffler {

		private int mPrevious = -1;
		private Random mRandom = new Random();

		/**
		 * @param interval
		 *            Calculated value will be less than this. Usually this will
		 *            be size of the remaining " unplayed" songs from the play
		 *            list.
		 * @return A random value below "interval", avoiding the previous one
		 *         when possible; 0 for an empty interval.
		 */
		public int nextInt(int interval)
		{
			int ret;
			// Redraws while the result equals the previous one, unless only one value is possible,
			// so it never loops forever.
			if (interval > 0) {
				do {
					ret = mRandom.nextInt(interval);
				} 
				while (ret == mPrevious && interval > 1);
				mPrevious = ret;
				return ret;
			}
			// An empty or negative interval gives 0 and does not touch the stored previous value.
			return 0;
		}

		/**
		 * Forget any history.
		 */
		void clear()
		{
			mPrevious = -1;
		}
	}

}
