/*
 * Track list adapter for the music chooser screen. Tapping a row hides the soft keyboard, records
 * that row's adapter position and hands the track name, artist and audio id to the activity. The
 * play indicator is drawn only on the recorded row.
 */
package com.selnenix.cartunes.data;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.activities.MusicChooser;

public class MusicChooserCursorAdapter extends AbstractTrackCursorAdapter
{
	MusicChooser mActivity = null;
	int mSelectedPosition = -1;
	
	public MusicChooserCursorAdapter(MusicChooser activity) 
	{
		super(activity, null, MediaLibraryActivity.Type.Track);
		mActivity = activity;
	}

	/** {@inheritDoc} */
	@Override
	public void handleRowClick(TrackListViewHolder vh) 
	{
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden on every tap, including one that clears the selection.
		imm.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getRootView().getWindowToken(), 0);

		// With no holder or no cursor, the activity receives null name and artist and id -1.
		if (vh != null && getCursor() != null)
		{
			mSelectedPosition = vh.getAdapterPosition();
			mActivity.setSelected(vh.getTrackName(), vh.getArtistName(), vh.getAudioId());
		}
		else
		{
			mActivity.setSelected(null, null, -1L);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void refreshPlayIndicator(TrackListViewHolder vh) 
	{
		// mSelectedPosition starts at -1, so no row shows the indicator until a row has been
		// tapped.
		if (vh.getAdapterPosition() == mSelectedPosition)
		{
			vh.showPlayIndicator(mBlinkAnimation, mActivity.isPlaying());
		}
		else
		{
			vh.hidePlayIndicator();
		}
	}
}
