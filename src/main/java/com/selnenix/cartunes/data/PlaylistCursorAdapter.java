/*
 * Binds a MediaStore playlist cursor to card or list rows, plus two fixed header rows for recently
 * added tracks and podcasts. swapCursor caches the name and id column indices before handing the
 * cursor to the base adapter, so onBindViewHolder and getSectionTitle can read each row by index.
 * Each ViewHolder keeps the type, id and title given to setPlaylist. Its clicks use that state,
 * together with the one PlaylistMenuFragment the adapter creates and shares with every holder, to
 * show a popup menu or open a track list.
 */
package com.selnenix.cartunes.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnenix.cartunes.MusicUtils;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.activities.TrackListActivity;
import com.selnenix.cartunes.fragments.PlaylistMenuFragment;
import com.selnenix.cartunes.view.GenericLibraryViewHolder;

/**
 * Adapter for playlist data.
 */
public class PlaylistCursorAdapter extends CursorRecyclerViewAdapter<PlaylistCursorAdapter.ViewHolder>
        implements MusicUtils.Defs {
    /**
     * Fixed ids for the two header rows; onBindViewHolderHeader and the header ViewHolder's album
     * art both receive these numbers in place of a real playlist id.
     */
    private static long RECENT_PLAYLIST_ID = 800;
    private static long PODCAST_PLAYLIST_ID = 820;

    private AppCompatActivity mActivity;
    private Context mApplicationContext;
    private PlaylistMenuFragment mMenuFragment;

    private int mNameColumn = -1;
    private int mIdColumn = -1;

    boolean mIsListView;

    public PlaylistCursorAdapter(AppCompatActivity activity, boolean isListView) {
        // The base adapter starts without a cursor and receives RECENT_PLAYLIST_ID as its third
        // argument; onBindViewHolderHeader later matches header ids against it.
        super(activity.getApplicationContext(), null, RECENT_PLAYLIST_ID);
        mActivity = activity;
        mApplicationContext = activity.getApplicationContext();
        mMenuFragment = PlaylistMenuFragment.newInstance(mActivity);

        mIsListView = isListView;
    }

    @Override
    public PlaylistCursorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The card layout is the default; list mode switches to the multi-art list item.
        int viewRes = R.layout.media_library_cardview;
        if (mIsListView)
            viewRes = R.layout.media_library_list_item_multiart;

        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewRes, parent, false);
        return new ViewHolder(mMenuFragment, view);
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // Indices must be refreshed before the base class sees the new cursor, so binding never
        // reads columns cached from the previous one; a null cursor keeps the old indices.
        getColumnIndices(c);
        return super.swapCursor(c);
    }

    private void getColumnIndices(Cursor cursor) {
        if (cursor != null) {
            mNameColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
            mIdColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
        }
    }

    @Override
    public void onBindViewHolderHeader(ViewHolder viewHolder, long headerId) {
        if (headerId == RECENT_PLAYLIST_ID) {
            String recentsTitle = mApplicationContext.getString(R.string.recentlyadded);
            viewHolder.setPlaylist(MediaLibraryActivity.Type.RecentlyAdded, RECENT_PLAYLIST_ID, recentsTitle);
        } else if (headerId == PODCAST_PLAYLIST_ID) {
            String podcastTitle = mApplicationContext.getString(R.string.podcasts_title);
            viewHolder.setPlaylist(MediaLibraryActivity.Type.Podcasts, PODCAST_PLAYLIST_ID, podcastTitle);
        } else {
            // Any header id other than the two known ones gets blank text, and its holder's type,
            // id and title stay as they were.
            viewHolder.setText("");
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor, int position) {

        // Until a cursor with a NAME column has been swapped in, mNameColumn stays -1 and the row
        // is left unbound, as it is for a closed cursor.
        if ((mNameColumn >= 0) && !cursor.isClosed()) {
            String playlistName = cursor.getString(mNameColumn);
            long playlistid = cursor.getLong(mIdColumn);
            viewHolder.setPlaylist(MediaLibraryActivity.Type.Playlist, playlistid, playlistName);
        }
    }

    @Override
    public String getSectionTitle(Cursor cursor) {
        // Returns null when there is no name column or the cursor is closed; otherwise the
        // playlist name is the section title.
        if ((mNameColumn < 0) || (cursor.isClosed())) {
            return null;
        }

        return cursor.getString(mNameColumn);
    }

    /**
     * A static nested class, so it gets the menu fragment through its constructor instead of from
     * the adapter.
     */
    public static class ViewHolder extends GenericLibraryViewHolder {

        MediaLibraryActivity.Type mListType;
        PlaylistMenuFragment mMenuFragment;
        String mPlaylistTitle;
        long mPlaylistId;

        public ViewHolder(PlaylistMenuFragment menuFragment, View v) {
            super(v);
            mMenuFragment = menuFragment;
        }

        /**
         * Stores the values that the click handlers read back, then shows the title and loads
         * album art for this type and id.
         */
        public void setPlaylist(MediaLibraryActivity.Type type, long id, String title) {
            mPlaylistTitle = title;
            mPlaylistId = id;
            mListType = type;
            setText(title);
            getAlbumArtView().setAlbumArt(type, id);
        }

        public long getPlaylistId() {
            return mPlaylistId;
        }

        public String getPlaylistTitle() {
            return mPlaylistTitle;
        }

        @Override
        public void clickedPopupMenu(View v) {
            mMenuFragment.showPopupMenu(v, mListType, mPlaylistTitle, mPlaylistId);
        }

        @Override
        public void clickedView(View v) {
            // Only RecentlyAdded has its own entry point. Every other type, including the podcasts
            // header, opens the track list as Type.Playlist with the stored title and id.
            if (mListType == MediaLibraryActivity.Type.RecentlyAdded) {
                TrackListActivity.showRecentlyAdded(mMenuFragment.getActivity());
            } else {
                TrackListActivity.startTrackListActivity(mMenuFragment.getActivity(), MediaLibraryActivity.Type.Playlist,
                        getPlaylistTitle(), getPlaylistId());
            }
        }
    }
}
