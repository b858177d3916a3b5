package com.selnenix.cartunes.fragments;

import android.content.Context;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.selnenix.cartunes.MusicUtils;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.engine.MediaPlayerConnection;

/**
 * Headless fragment that holds the popup menu actions for an artist row (and, through
 * AlbumMenuFragment, an album row). The host must implement
 * MediaPlayerConnection.ServiceControllerHolder.
 */
public class ArtistMenuFragment extends Fragment {

	private MediaPlayerConnection mServiceController;
	private Context mContext;

	public static ArtistMenuFragment newInstance(AppCompatActivity activity)
	{
		return add(activity, new ArtistMenuFragment());
	}

	/**
	 * Adds the headless fragment to the activity, tagged with its class name.
	 */
	static <T extends ArtistMenuFragment> T add(AppCompatActivity activity, T fragment)
	{
		fragment.setRetainInstance(false);
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		// The tag is the simple class name, so the artist and album menus get different tags.
		transaction.add(fragment, fragment.getClass().getSimpleName());
		transaction.disallowAddToBackStack();
		// commit only schedules the add. onAttach, and so the service controller, comes later.
		transaction.commit();
		return fragment;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Throws ClassCastException if the host does not implement ServiceControllerHolder.
		mServiceController = ((MediaPlayerConnection.ServiceControllerHolder)context).getServiceController();
		mContext = context;
	}

	public void showPopupMenu(View v, String artist, final long artistid)
	{
		PopupMenu popup = new PopupMenu(getActivity(), v);
		popup.getMenuInflater().inflate(R.menu.library_general_menu, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				onOptionsItemSelected(item, artistid);
				// Every item click is consumed.
				return true;
			}
		});
		popup.show();
	}

	/**
	 * The track column that holds the id of the row's artist; AlbumMenuFragment's is the album's.
	 */
	String getIdColumn()
	{
		return MediaStore.Audio.Media.ARTIST_ID;
	}

	/**
	 * artistid holds an album id for AlbumMenuFragment. Only music rows are used. Sorting by
	 * ALBUM_ID after the name keeps the tracks of same-named albums from mixing.
	 */
	public void onOptionsItemSelected(MenuItem item, long artistid)
	{
		// the tracks album by album in track order, as the track lists show them
		long[] list = MusicUtils.getSongListForCursor(MusicUtils.query(mContext, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Audio.Media._ID},
				getIdColumn() + " = ? AND " + MediaStore.Audio.Media.IS_MUSIC + " = 1", new String[] {String.valueOf(artistid)},
				MediaStore.Audio.Media.ALBUM + ", " + MediaStore.Audio.Media.ALBUM_ID + ", " + MediaStore.Audio.Media.TRACK));
		if (item.getItemId() == R.id.action_play)
		{
			// Playback starts at the first track of the list.
			mServiceController.playAll(mContext, list, 0);
		}
		else if (item.getItemId() == R.id.action_add_to_queue)
		{
			mServiceController.addToCurrentPlaylist(mContext, list);
		}
	}
}
