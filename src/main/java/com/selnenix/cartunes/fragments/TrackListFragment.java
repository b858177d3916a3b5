/*
 * Loads every MediaStore track flagged as music that has a non-empty title, sorted by title, and
 * shows the rows through a TrackCursorAdapter. The loader id is the Track type's ordinal, so it
 * does not clash with the playlist list, which uses the Playlist ordinal. The adapter's row menus
 * go to a TrackMenuFragment that createAdapter adds to the activity.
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
import com.selnenix.cartunes.data.TrackCursorAdapter;
import com.selnenix.cartunes.engine.MediaPlayerConnection;

/**
 * Track list of the media library: every music track by title; a tap plays the list from there.
 */
public class TrackListFragment extends AbstractMediaLibraryFragment
{
	/**
	 * This projection also sets which columns the adapter's cursor carries.
	 */
	public static final String[] TRACK_COLS = new String[]
	{
			MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.ALBUM_ID,
			MediaStore.Audio.Media.DURATION,
			MediaStore.Audio.Media.TRACK
	};

	public static TrackListFragment newInstance(boolean isListMode)
	{
		return withListMode(new TrackListFragment(), isListMode);
	}

	@Override
	public int getCursorLoaderId()
	{
		return MediaLibraryActivity.Type.Track.ordinal();
	}

	@Override
	public CursorRecyclerViewAdapter<?> createAdapter()
	{
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		// The host activity must implement ServiceControllerHolder, or the cast throws. Each call
		// adds a new headless TrackMenuFragment.
		return new TrackCursorAdapter(activity, (MediaPlayerConnection.ServiceControllerHolder) activity,
				TrackMenuFragment.newInstance(activity, null), MediaLibraryActivity.Type.Track);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// The IS_MUSIC = 1 test leaves out audio that MediaStore does not flag as music, such as
		// ringtones.
		return new CursorLoader(mContext, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLS,
				MediaStore.Audio.Media.IS_MUSIC + " = 1 AND " + MediaStore.Audio.Media.TITLE + " != ''",
				null, MediaStore.Audio.Media.TITLE + " ASC");
	}
}
