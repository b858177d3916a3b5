/*
 * Shows the per-track popup menu of the media library and carries out the chosen action.
 * newInstance adds the fragment to the activity by tag, with no container view. onAttach takes the
 * activity's MediaPlayerConnection. onCreate reads from the arguments whether the list is a play
 * list or the play queue. showPopupMenu inflates the menu, hides entries that don't apply to that
 * list, and routes each click through onOptionsItemSelected to a method that uses the player
 * connection, MusicUtils, the MediaStore content resolver or a dialog. Making a new play list
 * takes two steps: newPlaylist stores the track id, and onActivityResult adds that track once the
 * name dialog returns.
 */
package com.selnenix.cartunes.fragments;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.selnenix.cartunes.MusicUtils;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.data.CursorRecyclerViewAdapter;
import com.selnenix.cartunes.engine.MediaPlayerConnection;

public class TrackMenuFragment extends Fragment
{
    private Activity mActivity;
    private Context mContext;
    /**
     * Player connection taken from the host activity in onAttach; every playback call here goes
     * through it, so those calls need the fragment to be attached first.
     */
    private MediaPlayerConnection mServiceController;
    /**
     * True when the arguments mark the list as NowPlaying; the "Add to Play Queue" entry is then
     * hidden.
     */
    private boolean mIsPlayQueue = false;
    /**
     * Play list id from the arguments. -1, the default when the key is absent, means the list is
     * not a play list, which hides "Remove From Play List". Otherwise it is the id used to build
     * the members URI in removeFromPlaylist.
     */
    private long mPlaylistId = -1;
    /**
     * Track waiting to be added to a play list that is still being named; set by newPlaylist and
     * read in onActivityResult.
     */
    private long mTrackForPlaylist = -1;

    /**
     * Create a new instance of TrackMenuFragment, creating and adding it to the given activity's fragment manager.
     */
    public static TrackMenuFragment newInstance(AppCompatActivity activity, Bundle args)
    {
        // Create a new fragment that is set to not retain its state across activity recreates.
        TrackMenuFragment fragment = new TrackMenuFragment();
        fragment.setRetainInstance(false);
        fragment.setArguments(args);

        // The fragment is added by tag only, with no container, so it has no view and only handles
        // menus and dialog results. commit is asynchronous, so onAttach and onCreate may not have
        // run yet when the instance is returned.
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.add(fragment, "TrackMenuFragment");
        ft.disallowAddToBackStack();
        ft.commit();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Missing keys fall back to -1 and, for the type, to null, which leaves both defaults
            // in place.
            mPlaylistId = getArguments().getLong("mPlaylistId", -1);
            MediaLibraryActivity.Type trackListType = (MediaLibraryActivity.Type) getArguments().getSerializable("track_list_type");
            if (MediaLibraryActivity.Type.NowPlaying == trackListType) {
                mIsPlayQueue = true;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mActivity = (Activity) context;
        // The host activity must implement MediaPlayerConnection.ServiceControllerHolder, or this
        // cast throws ClassCastException at attach time.
        mServiceController = ((MediaPlayerConnection.ServiceControllerHolder) mActivity).getServiceController();
        mContext = context;
    }

    public void showPopupMenu(View view, final String trackName, final long trackid, final long playlistMemberId)
    {
        // Create
        PopupMenu popup = new PopupMenu(getActivity(), view);

        // Populate
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.library_track_menu, popup.getMenu());

        // Callback
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                onOptionsItemSelected(menuItem, trackName, trackid, playlistMemberId);
                // Returning false reports the click as not consumed; the action has already run in
                // onOptionsItemSelected.
                return false;
            }
        });

        // Add "Add to Play List" submenu
        SubMenu sub = popup.getMenu().findItem(R.id.action_add_to_playlist).getSubMenu();
        // Fills the submenu with items whose ids are PLAYLIST_SELECTED (an existing play list) or
        // NEW_PLAYLIST, matched in onOptionsItemSelected.
        MusicUtils.makePlaylistMenu(mContext, sub);

        // Hide "Remove From Play List" option for all but valid Play Lists
        if (mPlaylistId < 0) {
            popup.getMenu().findItem(R.id.action_remove_from_playlist).setVisible(false) ;
        }

        // Hide "Add to Play Queue" if tracks are already in the queue
        if (mIsPlayQueue) {
            popup.getMenu().findItem(R.id.action_add_to_queue).setVisible(false) ;
        }

        // Show
        popup.show();
    }

    /**
     * Dispatches by item id. The track id goes to the queue, ringtone, delete and play list
     * actions, the member id only to removal, and the name only to the delete prompt. Ids that
     * match no branch are ignored.
     */
    public void onOptionsItemSelected(MenuItem menuItem, String trackName, long trackid, long playlistMemberId) {
        if (menuItem.getItemId() == R.id.action_add_to_queue) {
            addToQueue(trackid);
        } else if (menuItem.getItemId() == R.id.action_remove_from_playlist) {
            removeFromPlaylist(playlistMemberId);
        } else if (menuItem.getItemId() == R.id.action_set_ringtone) {
            setRingtone(trackid);
        } else if (menuItem.getItemId() == R.id.action_delete_item) {
            deleteTrack(trackid, trackName);
        } else if (menuItem.getItemId() == MusicUtils.Defs.NEW_PLAYLIST) {
            newPlaylist(trackid);
        } else if (menuItem.getItemId() == MusicUtils.Defs.PLAYLIST_SELECTED) {
            addToPlaylist(menuItem, trackid);
        }
    }

    public void playTrack(CursorRecyclerViewAdapter<?> l, int position)
    {
        // Nothing is played when there is no adapter, or when its cursor is missing or closed.
        if (l == null || l.getCursor() == null || l.getCursor().isClosed()) {
            return;
        }
        // Hands the whole cursor to the player, starting at position, so the rest of the list
        // follows in order.
        mServiceController.playAll(mContext, l.getCursor(), position);
    }

    public void setPlayQueuePosition(int newPosition) {
        mServiceController.setQueuePosition(newPosition);
    }

    /**
     * Plays a single track as a one-element list started at index 0.
     */
    public void playTrack(long id) {
        long [] list = new long[1];
        list[0] = id;
        mServiceController.playAll(mContext, list, 0);
    }

    public void addToQueue(long id) {
        long [] list = new long[1];
        list[0] = id;
        // Appends the one track to the current play queue.
        mServiceController.addToCurrentPlaylist(mContext, list);
    }

    public void setRingtone(long id) {
        MusicUtils.setRingtone(mContext, id);
    }

    public void newPlaylist(long trackid) {
        // The track id is kept in a field because the play list name dialog answers later through
        // onActivityResult with request code NEW_PLAYLIST.
        mTrackForPlaylist = trackid;
        PlaylistNameDialog.createPlaylist(getFragmentManager(), this, MusicUtils.Defs.NEW_PLAYLIST);
    }

    public void addToPlaylist(MenuItem menuItem, long id) {
        long [] list = new long[1];
        list[0] = id;
        // Each play list item carries its play list id as the "playlist" extra of its intent; 0 is
        // read when the extra is missing.
        long playlist = menuItem.getIntent().getLongExtra("playlist", 0);
        MusicUtils.addToPlaylist(mContext, list, playlist);
    }

    public void removeFromPlaylist(long playlistMemberId) {
        // Deletes by the play list member row id, not the track id, under the members URI of
        // mPlaylistId on the external volume.
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", mPlaylistId);
        getActivity().getContentResolver().delete(ContentUris.withAppendedId(uri, playlistMemberId), null, null);
    }

    public void deleteTrack(long id, String name) {
        long[] list = new long[1];
        list[0] = id;
        // The track name fills in delete_song_desc. The confirm dialog does the deleting and
        // receives a one-element id array.
        String desc = mContext.getString(R.string.delete_song_desc, name);
        DeleteConfirmDialog.showDeleteDialog(this, desc, list);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // The request code passed to PlaylistNameDialog.createPlaylist in newPlaylist.
            case MusicUtils.Defs.NEW_PLAYLIST:
                // The new play list's URI comes back as the intent data, and its last path segment
                // is parsed as the play list id. For example, a URI ending in /42 adds the stored
                // track to play list 42.
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        long[] list = new long[1];
                        list[0] = mTrackForPlaylist;
                        MusicUtils.addToPlaylist(mContext, list, Long.parseLong(uri.getLastPathSegment()));
                    }
                }
                break;
        }
    }
}
