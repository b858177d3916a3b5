package com.selnenix.cartunes.fragments;

import android.content.Context;
import android.database.Cursor;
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
 * Headless fragment that holds the popup menu actions for an artist row. The host must implement
 * MediaPlayerConnection.ServiceControllerHolder.
 */
public class ArtistMenuFragment extends Fragment {

	private MediaPlayerConnection mServiceController;
	private Context mContext;

	public static ArtistMenuFragment newInstance(AppCompatActivity activity)
	{
		ArtistMenuFragment fragment = new ArtistMenuFragment();
		fragment.setRetainInstance(false);
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		transaction.add(fragment, "ArtistMenuFragment");
		transaction.disallowAddToBackStack();
		transaction.commit();
		return fragment;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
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
				return true;
			}
		});
		popup.show();
	}

	public void onOptionsItemSelected(MenuItem item, long artistid)
	{
		long[] list = getSongList(mContext, MediaStore.Audio.Media.ARTIST_ID, artistid);
		if (item.getItemId() == R.id.action_play)
		{
			mServiceController.playAll(mContext, list, 0);
		}
		else if (item.getItemId() == R.id.action_add_to_queue)
		{
			mServiceController.addToCurrentPlaylist(mContext, list);
		}
	}

	/**
	 * The music tracks whose column (artist or album id) holds the id, album by album in track
	 * order, as the track lists show them.
	 */
	static long[] getSongList(Context context, String column, long id)
	{
		Cursor cursor = MusicUtils.query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Audio.Media._ID},
				column + " = ? AND " + MediaStore.Audio.Media.IS_MUSIC + " = 1", new String[] {String.valueOf(id)},
				MediaStore.Audio.Media.ALBUM + ", " + MediaStore.Audio.Media.ALBUM_ID + ", " + MediaStore.Audio.Media.TRACK);
		if (cursor == null) {
			return new long[0];
		}
		long[] list = new long[cursor.getCount()];
		for (int i = 0; cursor.moveToNext(); i++) {
			list[i] = cursor.getLong(0);
		}
		cursor.close();
		return list;
	}
}
