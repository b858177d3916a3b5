/*
 * Shows search results from one merged cursor in which each row is an artist, an album or a track,
 * told apart by the value in its mime type column. swapCursor caches every column index before the
 * base adapter gets the cursor. onBindViewHolder reads the row, puts the unknown artist or album
 * string in place of missing names, builds an AlbumSongIdWrapper and branches on row kind to fill
 * text, art and the play indicator. The inner ViewHolder records which kind it holds. Its clicks
 * use the adapter's three menu fragments and application context to show a matching popup, open a
 * track list or play the track.
 */
package com.selnenix.cartunes.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.MusicUtils;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.activities.TrackListActivity;
import com.selnenix.cartunes.albumart.AlbumArtUtils;
import com.selnenix.cartunes.engine.MediaPlayerConnection;
import com.selnenix.cartunes.fragments.AlbumMenuFragment;
import com.selnenix.cartunes.fragments.ArtistMenuFragment;
import com.selnenix.cartunes.fragments.TrackMenuFragment;
import com.selnenix.cartunes.view.GenericLibraryViewHolder;

/**
 * Custom cursor adapter that reads a merged cursor of albums, artists, and song.
 * Displays 2 line summary of the matching item, along with thumbnail if present.
 */
public class SearchResultsCursorAdapter extends
        CursorRecyclerViewAdapter<SearchResultsCursorAdapter.ViewHolder> {


    private Context mApplicationContext;

    // Context menus
    private ArtistMenuFragment mArtistMenuFragment;
    /**
     * One menu fragment per result kind, created once here and shared by all holders through the
     * inner ViewHolder class.
     */
    private AlbumMenuFragment mAlbumMenuFragment;
    private TrackMenuFragment mTrackMenuFragment;

    boolean mIsListView;

    /**
     * Localized fallbacks, read once, that stand in for null or empty artist and album names when
     * a row is bound.
     */
    final private String mUnknownAlbum;
    final private String mUnknownArtist;

    /**
     * Supplies the current track and playing state for refreshPlayIndicator; it may be null or
     * hold no controller.
     */
    MediaPlayerConnection.ServiceControllerHolder mServiceControllerHolder;
    private Animation mBlinkAnimation;

    public SearchResultsCursorAdapter(AppCompatActivity activity, MediaPlayerConnection.ServiceControllerHolder serviceController,
                                      boolean isListView) {
        // No cursor yet; swapCursor supplies one and fills the column indices.
        super(activity.getApplicationContext(), null);

        mServiceControllerHolder = serviceController;
        mApplicationContext = activity.getApplicationContext();
        mArtistMenuFragment = ArtistMenuFragment.newInstance(activity);
        mAlbumMenuFragment = AlbumMenuFragment.newInstance(activity);
        mTrackMenuFragment = TrackMenuFragment.newInstance(activity, null);

        mIsListView = isListView;

        mUnknownAlbum = mApplicationContext.getString(R.string.unknown_album_name);
        mUnknownArtist = mApplicationContext.getString(R.string.unknown_artist_name);
        // Blink animation loaded once and passed to every holder that shows the play indicator.
        mBlinkAnimation = AnimationUtils.loadAnimation(mApplicationContext, R.anim.blink);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int viewRes = R.layout.media_library_cardview;
        if (mIsListView)
            viewRes = R.layout.media_library_list_item;

        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewRes, parent, false);
        return new ViewHolder(view);
    }

    /**
     * All indices start at -1 until a cursor is swapped in; binding only checks mBaseIdColumn
     * before reading the others.
     */
    private int mBaseIdColumn = -1;
    private int mAlbumNameColumn = -1;
    private int mArtistNameColumn = -1;
    private int mTrackNameColumn = -1;
    private int mMimeTypeColumn = -1;
    private int mData1Column = -1;
    private int mData2Column = -1;

    @Override
    public Cursor swapCursor(Cursor c) {
        // Indices are refreshed before the base class takes the cursor, so binding reads columns
        // of the new cursor; null keeps the old indices.
        getColumnIndices(c);
        return super.swapCursor(c);
    }

    private void getColumnIndices(Cursor cursor) {
        if (cursor != null) {
            mBaseIdColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
            mAlbumNameColumn = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM);
            mArtistNameColumn = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST);
            mTrackNameColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
            mMimeTypeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);

            // Generic columns of the merged cursor; on artist rows they are read as the album
            // count and the song count.
            mData1Column = cursor.getColumnIndex("data1");
            mData2Column = cursor.getColumnIndex("data2");
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor, int position) {

        // Skips binding when there is no id column or the cursor is already closed.
        if ((mBaseIdColumn >= 0) && !cursor.isClosed()) {
            long id = cursor.getLong(mBaseIdColumn);
            String artistName = cursor.getString(mArtistNameColumn);
            String albumName = cursor.getString(mAlbumNameColumn);
            String trackName = cursor.getString(mTrackNameColumn);

            boolean isUnknownArtist = false;
            // Null and "" are both treated as missing. For example, an artist "" shows the unknown
            // artist string, and the flag set here tells makeAlbumsSongsLabel that the artist is
            // unknown.
            if (artistName == null || artistName.equals("")) {
                artistName = mUnknownArtist;
                isUnknownArtist = true;
            }

            if (albumName == null || albumName.equals("")) {
                albumName = mUnknownAlbum;
            }

            // Built from the names after substitution, so art lookup and later clicks see the
            // unknown strings rather than empty names.
            AlbumArtUtils.AlbumSongIdWrapper idWrapper = new AlbumArtUtils.AlbumSongIdWrapper(artistName, albumName);

            // Artist is tested first, then album; any other mime value, including null, is bound
            // as a track.
            if (isArtist(cursor)) {
                int numalbums = cursor.getInt(mData1Column);
                int numsongs = cursor.getInt(mData2Column);
                String songs_albums = MusicUtils.makeAlbumsSongsLabel(mApplicationContext, numalbums, numsongs, isUnknownArtist);

                viewHolder.setItem(MediaLibraryActivity.Type.Artist, idWrapper, id);
                viewHolder.setText(artistName, songs_albums);
                viewHolder.getAlbumArtView().setAlbumArt(MediaLibraryActivity.Type.Artist, id, idWrapper);

                // Playing indicator for artist is nothing
                viewHolder.hidePlayIndicator();
            } else if (isAlbum(cursor)) {
                // Album rows put the row id in the wrapper's album id, and track rows put it in
                // the song id, so the art lookup knows which id it has.
                idWrapper.albumid = id;

                viewHolder.setItem(MediaLibraryActivity.Type.Album, idWrapper, id);
                viewHolder.setText(albumName, artistName);

                viewHolder.getAlbumArtView().setAlbumArt(MediaLibraryActivity.Type.Album, id, idWrapper);
                // Artist and album rows hide the indicator, since a recycled holder may still show
                // it from a track row.
                viewHolder.hidePlayIndicator();
            } else {
                idWrapper.songid = id;
                // setTrack clears the wrapper, so track clicks rely on mName and mId alone.
                viewHolder.setTrack(trackName, id);
                viewHolder.getAlbumArtView().setAlbumArt(MediaLibraryActivity.Type.Track, id, idWrapper);
                viewHolder.setText(trackName, artistName + " - " + albumName);
                refreshPlayIndicator(viewHolder);
            }
        }
    }

    /**
     * Marks the holder as playing only when its id equals the current track id. If there is no
     * holder or no controller, nothing changes and the holder keeps its last indicator state.
     */
    public void refreshPlayIndicator(ViewHolder vh) {
        if (mServiceControllerHolder != null && mServiceControllerHolder.getServiceController() != null) {
            TrackInfo trackInfo = mServiceControllerHolder.getServiceController().getTrackInfo();

            if (trackInfo != null && vh.getId() == trackInfo.getTrackId()) {
                vh.showPlayIndicator(mBlinkAnimation, mServiceControllerHolder.getServiceController().isPlaying());
            } else {
                vh.hidePlayIndicator();
            }
        }
    }

    @Override
    public boolean showSectionTitle() {
        // Search results are shown without section titles, so getSectionTitle always returns null.
        return false;
    }

    @Override
    public String getSectionTitle(Cursor cursor) {
        return null;
    }

    private boolean isArtist(Cursor cursor) {
        // Calling equals on the literal keeps a null mime type from throwing; such a row simply is
        // not an artist.
        return "artist".equals(cursor.getString(mMimeTypeColumn));
    }

    private boolean isAlbum(Cursor cursor) {
        return "album".equals(cursor.getString(mMimeTypeColumn));
    }

    /**
     * A non-static inner class, so it can reach the adapter's menu fragments and application
     * context directly.
     */
    public class ViewHolder extends GenericLibraryViewHolder {

        MediaLibraryActivity.Type mType;
        AlbumArtUtils.AlbumSongIdWrapper mSongWrapper;
        String mName;
        long mId;

        public ViewHolder(View v) {
            super(v);
        }

        @Override
        public void clickedPopupMenu(View v) {
            if (mType == MediaLibraryActivity.Type.Artist) {
                mArtistMenuFragment.showPopupMenu(v, mSongWrapper.artistName, mId);
            } else if (mType == MediaLibraryActivity.Type.Album) {
                mAlbumMenuFragment.showPopupMenu(v, mSongWrapper.albumName, mId);
            } else if (mType == MediaLibraryActivity.Type.Track) {
                // -1L fills the argument that TrackListViewHolder fills with a playlist member id,
                // and -1 is also the value it uses for rows that are not playlist members.
                mTrackMenuFragment.showPopupMenu(v, mName, mId, -1L);
            }
        }

        @Override
        public void clickedView(View v) {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "SearchResultsCursorAdapter" +
                    ".clickedView(), mType=" + mType + ", mId=" + mId);

            InputMethodManager imm = (InputMethodManager) mApplicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The on-screen keyboard is hidden for this view's window before any navigation or
            // playback starts.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            if (mType == MediaLibraryActivity.Type.Artist) {
                TrackListActivity.showArtistTrackList(mApplicationContext, mSongWrapper.artistName, mId);
            } else if (mType == MediaLibraryActivity.Type.Album) {
                TrackListActivity.showAlbumTrackList(mApplicationContext, mSongWrapper.artistName,
                        mSongWrapper.albumName, mId);
            } else if (mType == MediaLibraryActivity.Type.Track) {
                mTrackMenuFragment.playTrack(mId);
            }
        }

        public void setItem(MediaLibraryActivity.Type type, AlbumArtUtils.AlbumSongIdWrapper wrapper, long id) {
            mType = type;
            mSongWrapper = wrapper;
            mId = id;
            // Clears the track name so a recycled holder that last held a track carries no stale
            // name into an artist or album row.
            mName = null;
        }

        public void setTrack(String name, long id) {
            mType = MediaLibraryActivity.Type.Track;
            mSongWrapper = null;
            mName = name;
            mId = id;
        }

        public long getId() {
            return mId;
        }
    }
}
