/*
 * Turns the general library popup menu for one playlist row into calls on the host's media player
 * connection. newInstance adds the fragment with no view and no back-stack entry; onAttach then
 * caches the controller and context, so showPopupMenu and onOptionsItemSelected need the fragment
 * to be attached first. Both actions pick their track source in the same order: the podcasts id,
 * then the recently added type, then a MediaStore playlist id.
 */
package com.selnenix.cartunes.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.selnenix.cartunes.MusicUtils;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.engine.MediaPlayerConnection;

/**
 * Headless fragment that holds the popup menu actions for a playlist row: a playlist, the recently
 * added tracks or the podcasts. The host must implement
 * MediaPlayerConnection.ServiceControllerHolder.
 */
public class PlaylistMenuFragment extends Fragment {

	private MediaPlayerConnection mServiceController;
	private Context mContext;

	public static PlaylistMenuFragment newInstance(AppCompatActivity activity)
	{
		PlaylistMenuFragment fragment = new PlaylistMenuFragment();
		fragment.setRetainInstance(false);
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		// The tag lets the fragment manager find the fragment again. commit() is asynchronous, so
		// the returned fragment is not attached, and its fields stay null, until the transaction
		// runs.
		transaction.add(fragment, "PlaylistMenuFragment");
		transaction.disallowAddToBackStack();
		transaction.commit();
		return fragment;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The cast throws ClassCastException when the host activity does not implement
		// ServiceControllerHolder.
		mServiceController = ((MediaPlayerConnection.ServiceControllerHolder)context).getServiceController();
		mContext = context;
	}

	public void showPopupMenu(View v, final MediaLibraryActivity.Type type, String title, final long playlistid)
	{
		PopupMenu popup = new PopupMenu(getActivity(), v);
		popup.getMenuInflater().inflate(R.menu.library_general_menu, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// Returning true marks every click as handled, even for ids that
				// onOptionsItemSelected ignores.
				onOptionsItemSelected(item, type, playlistid);
				return true;
			}
		});
		popup.show();
	}

	public void onOptionsItemSelected(MenuItem item, MediaLibraryActivity.Type type, long playlistid)
	{
		// The podcasts row comes as a playlist with the podcasts id.
		boolean isPodcasts = playlistid == PlaylistListFragment.PODCAST_PLAYLIST_ID;
		if (item.getItemId() == R.id.action_play)
		{
			if (isPodcasts) {
				// The podcasts check comes before the type check, so the podcasts row plays
				// podcasts whatever type it was shown with.
				mServiceController.playAll(mContext, MusicUtils.getPodcasts(mContext, -1), 0);
			} else if (type == MediaLibraryActivity.Type.RecentlyAdded) {
				mServiceController.playRecentlyAdded(mContext);
			} else {
				mServiceController.playPlaylist(mContext, playlistid);
			}
		}
		else if (item.getItemId() == R.id.action_add_to_queue)
		{
			long[] list;
			if (isPodcasts) {
				list = MusicUtils.getPodcasts(mContext, -1);
			} else if (type == MediaLibraryActivity.Type.RecentlyAdded) {
				list = MusicUtils.getRecentlyAdded(mContext, -1);
			} else {
				list = MusicUtils.getSongListForPlaylist(mContext, playlistid, -1);
			}
			// Menu ids other than play and add-to-queue fall through and do nothing.
			mServiceController.addToCurrentPlaylist(mContext, list);
		}
	}
}
