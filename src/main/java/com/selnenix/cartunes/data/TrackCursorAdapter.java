/*
 * Track list adapter for recent, playlist and podcast queries. A row click asks the inherited menu
 * fragment to play from that row's list position. The play indicator is shown only on the holder
 * whose audio id matches the service controller's current track.
 */
package com.selnenix.cartunes.data;

import android.content.Context;

import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.engine.MediaPlayerConnection;
import com.selnenix.cartunes.fragments.TrackMenuFragment;

/**
 * Adapter for track (recent, playlist, podcast) queries.
 */
public class TrackCursorAdapter extends AbstractTrackCursorAdapter {


    /**
     * May be null; refreshPlayIndicator then leaves holders unchanged.
     */
    MediaPlayerConnection.ServiceControllerHolder mServiceControllerHolder;

    public TrackCursorAdapter(Context context,
                              MediaPlayerConnection.ServiceControllerHolder serviceControllerHolder,
                              TrackMenuFragment menufragment,
                              MediaLibraryActivity.Type listType) {
        super(context, menufragment, listType);

        this.mServiceControllerHolder = serviceControllerHolder;
    }

    @Override
    public void handleRowClick(TrackListViewHolder vh) {
        // Passes this adapter along with the row's position within the list, not the track's audio
        // id.
        mMenuFragment.playTrack(this, vh.getListPosition());
    }

    @Override
    public void refreshPlayIndicator(TrackListViewHolder vh) {
        if (mServiceControllerHolder != null && mServiceControllerHolder.getServiceController() != null) {
            TrackInfo trackInfo = mServiceControllerHolder.getServiceController().getTrackInfo();

            // Compares by audio id rather than by position. If there is no current track info, or
            // the ids differ, the indicator is hidden.
            if (trackInfo != null && vh.getAudioId() == trackInfo.getTrackId()) {
                vh.showPlayIndicator(mBlinkAnimation, mServiceControllerHolder.getServiceController().isPlaying());
            } else {
                vh.hidePlayIndicator();
            }
        }
    }
}
