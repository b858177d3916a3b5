package com.selnenix.cartunes.fragments;

import android.content.Context;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.engine.MediaPlayerConnection;

/**
 * Headless fragment that holds the popup menu actions for an album row. The host must implement
 * MediaPlayerConnection.ServiceControllerHolder.
 */
public class AlbumMenuFragment extends Fragment {

	private MediaPlayerConnection mServiceController;
	private Context mContext;

	public static AlbumMenuFragment newInstance(AppCompatActivity activity)
	{
		AlbumMenuFragment fragment = new AlbumMenuFragment();
		fragment.setRetainInstance(false);
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		transaction.add(fragment, "AlbumMenuFragment");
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

	public void showPopupMenu(View v, String album, final long albumid)
	{
		PopupMenu popup = new PopupMenu(getActivity(), v);
		popup.getMenuInflater().inflate(R.menu.library_general_menu, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				onOptionsItemSelected(item, albumid);
				return true;
			}
		});
		popup.show();
	}

	public void onOptionsItemSelected(MenuItem item, long albumid)
	{
		long[] list = ArtistMenuFragment.getSongList(mContext, MediaStore.Audio.Media.ALBUM_ID, albumid);
		if (item.getItemId() == R.id.action_play)
		{
			mServiceController.playAll(mContext, list, 0);
		}
		else if (item.getItemId() == R.id.action_add_to_queue)
		{
			mServiceController.addToCurrentPlaylist(mContext, list);
		}
	}
}
