/*
 * Row holder for track lists. The constructor finds the header, track number, duration and header
 * art views, sets padding from the view type and hides the popup control when there is no menu
 * fragment. The two setTrack overloads record the row's position, audio id, playlist member id and
 * names. Row clicks go to the owning adapter's handleRowClick, and popup clicks go to the menu
 * fragment with those stored values.
 */
package com.selnenix.cartunes.data;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.albumart.AlbumArtLazyView;
import com.selnenix.cartunes.fragments.TrackMenuFragment;
import com.selnenix.cartunes.view.GenericLibraryViewHolder;

public class TrackListViewHolder extends GenericLibraryViewHolder {

    /**
     * The owning adapter; clickedView hands the row back to it.
     */
    AbstractTrackCursorAdapter mAdapter;
    int mViewType;

    TrackMenuFragment mMenuFragment;

    int mPosition;
    long mAudioId;
    /**
     * -1 unless the row was bound through the playlist overload of setTrack.
     */
    long mPlaylistMemberId;
    String mTrackName;
    String mArtistName;

    // UI elements
    TextView mHeaderTextView;
    TextView mTrackNumView;
    TextView mDuration;
    AlbumArtLazyView mHeaderAlbumArt;

    public TrackListViewHolder(AbstractTrackCursorAdapter adapter,
                               TrackMenuFragment menuFragment,
                               Resources r,
                               int viewType,
                               View v) {
        super(v);

        this.mAdapter = adapter;
        this.mMenuFragment = menuFragment;
        this.mViewType = viewType;

        mHeaderTextView = (TextView) v.findViewById(R.id.header_title);
        mTrackNumView = (TextView) v.findViewById(R.id.tracknum);
        mDuration = (TextView) v.findViewById(R.id.duration);
        mHeaderAlbumArt = (AlbumArtLazyView) v.findViewById(R.id.header_albumart);

        // The duration view is made visible unconditionally, so every layout used with this holder
        // must contain R.id.duration; header art, by contrast, may be absent.
        mDuration.setVisibility(View.VISIBLE);
        if (mHeaderAlbumArt != null)
            mHeaderAlbumArt.useThemeAccentImage();

        // Header rows get separator padding on top, and the last header also at the bottom. The
        // last simple row gets it at the bottom only. Other view types keep the layout's padding.
        if (viewType == AbstractTrackCursorAdapter.HEADER_NORMAL_VIEW_TYPE){
            int v_padding = (int) r.getDimension(R.dimen.media_library_artist_album_separator);
            v.setPadding(v.getPaddingLeft(), v_padding, v.getPaddingRight(), v.getPaddingBottom());
        } else if (viewType == AbstractTrackCursorAdapter.HEADER_LAST_VIEW_TYPE){
            int v_padding = (int) r.getDimension(R.dimen.media_library_artist_album_separator);
            v.setPadding(v.getPaddingLeft(), v_padding, v.getPaddingRight(), v_padding);
        } else if (viewType == AbstractTrackCursorAdapter.SIMPLE_LAST_VIEW_TYPE){
            int v_padding = (int) r.getDimension(R.dimen.media_library_artist_album_separator);
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v_padding);
        }

        // clickedPopupMenu calls mMenuFragment directly, so the popup control is hidden when there
        // is no fragment.
        if (menuFragment == null) {
            hidePopupMenu();

        }
    }

    /**
     * Two-line variant: the second title is kept as the artist name, and the playlist member id is
     * reset to -1.
     */
    public void setTrack(String title1, String title2, int position, long audioId) {
        setText(title1, title2);
        mPosition = position;
        mAudioId = audioId;
        mPlaylistMemberId = -1;
        mTrackName = title1;
        mArtistName = title2;
    }

    /**
     * Playlist variant: a single line of text plus the member id. mArtistName is not written here,
     * so it keeps whatever an earlier bind set.
     */
    public void setTrack(String trackName, int position, long audioId, long playlistMemberId) {
        setText(trackName);
        mPosition = position;
        mAudioId = audioId;
        mPlaylistMemberId = playlistMemberId;
        mTrackName = trackName;
    }

    public String getTrackName() { return mTrackName; }

    public String getArtistName() { return mArtistName; }

    public void setHeaderText(String title) {
        mHeaderTextView.setText(title);
    }

    public int getViewType() {
        return mViewType;
    }

    public int getListPosition() {
        return mPosition;
    }

    public long getAudioId() {
        return mAudioId;
    }

    @Override
    public void clickedPopupMenu(View v) {
        mMenuFragment.showPopupMenu(v, mTrackName, mAudioId, mPlaylistMemberId);
    }

    @Override
    public void clickedView(View v) {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "TrackListViewHolder" +
                ".clickedView(): %d", mPosition);
        // The adapter decides what a row click does; TrackCursorAdapter plays from mPosition.
        mAdapter.handleRowClick(this);
    }
}
