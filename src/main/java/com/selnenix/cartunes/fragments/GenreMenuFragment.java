/*
 * A fragment with no view that shows a popup menu for one genre and sends the Play or Add to queue
 * choice to the media player service controller. newInstance adds it to the activity with no back
 * stack entry. onAttach takes the controller from the host, which must implement
 * ServiceControllerHolder. Because commit only schedules the transaction, play and addToQueue can
 * reach the controller only after onAttach has run.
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
import com.selnenix.cartunes.engine.MediaPlayerConnection;

public class GenreMenuFragment extends Fragment {

	private MediaPlayerConnection mServiceController;
	private Context mContext;

    // create a new instance of the fragment
    public static GenreMenuFragment newInstance(AppCompatActivity activity)
    {
    	GenreMenuFragment fragment = new GenreMenuFragment();
    	fragment.setRetainInstance(false);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(fragment, "GenreMenuFragment");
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

    /**
     * Each menu tap is forwarded with the genre id captured here; the listener returns false after
     * handling it.
     */
    public void showPopupMenu(View v, String genre, final long genreid)
    {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.getMenuInflater().inflate(R.menu.library_general_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				onOptionsItemSelected(item, genreid);
		        return false;
			}
        });
        popup.show();
    }

	public void onOptionsItemSelected(MenuItem item, long genreid)
	{
		if (item.getItemId() == R.id.action_play)
		{
			play(genreid);
		}
		else if (item.getItemId() == R.id.action_add_to_queue)
		{
			addToQueue(genreid);
		}
	}

	public void play(long id)
	{
		mServiceController.playGenre(mContext, id);
	}

	public void addToQueue(long id)
	{
		// Gathers the genre's song ids and appends them to the current playlist rather than
		// replacing it.
		long[] selectList = MusicUtils.getSongListForGenre(mContext, id, -1);
		mServiceController.addToCurrentPlaylist(mContext, selectList);
	}
}
