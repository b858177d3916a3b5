/*
 * Shows the current track, album and artist as stroked labels that open track lists when tapped.
 * setText copies the display strings and the artist and album ids from a TrackInfo, and
 * showWelcomeText swaps in welcome text and sets both ids to -1, which the click listeners treat
 * as nothing to open. Tapping the artist opens that artist's track list, while tapping the album
 * or the track title opens the album's list. A tap is ignored while the tapped label or the track
 * label reports a drag, so releasing a drag does not navigate.
 */
package com.selnenix.cartunes.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.TrackListActivity;
import com.selnenix.cartunes.data.TrackInfo;

public class TrackInfoView extends LinearLayout {
    private StrokedTextView mArtistName;
    private StrokedTextView mAlbumName;
    private StrokedTextView mTrackName;
    /**
     * Ids of the artist and album now shown; a negative value means there is no list to open, as
     * after showWelcomeText.
     */
    private long albumid;
    private long artistid;
    public TrackInfoView(Context context) {
        this(context, null);
    }

    public TrackInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.track_info, this, true);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mArtistName = (StrokedTextView) findViewById(R.id.artistname);
        mAlbumName = (StrokedTextView) findViewById(R.id.albumname);
        mTrackName = (StrokedTextView) findViewById(R.id.trackname);

        mArtistName.setOnClickListener(mArtistListener);
        mAlbumName.setOnClickListener(mAlbumListener);
        mTrackName.setOnClickListener(mAlbumListener);
    }

    /*
     * Shows a welcome text in place of track info; the labels are not clickable.
     */
    public void showWelcomeText() {
        String welcome = getResources().getString(R.string.welcome_text);
        // Only the first welcome line is upper-cased; the album label is emptied and hidden here,
        // and setText makes it visible again.
        mTrackName.setText(welcome.toUpperCase());
        mArtistName.setText(R.string.welcome_text2);
        mAlbumName.setText("");
        mAlbumName.setVisibility(View.GONE);
        artistid = -1;
        albumid = -1;
    }
    public void setText(TrackInfo trackInfo) {
        mArtistName.setText(trackInfo.getArtistDisplayName());
        mAlbumName.setText(trackInfo.getAlbumDisplayName());
        mTrackName.setText(trackInfo.getTrackName());
        mAlbumName.setVisibility(View.VISIBLE);
        
        // Storing the ids re-enables the listeners, provided the TrackInfo values are zero or
        // more.
        artistid = trackInfo.getArtistId();
        albumid = trackInfo.getAlbumId();
    }
    private View.OnClickListener mArtistListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
                // The track label is checked as well, so a tap does nothing while the track title
                // is being dragged.
                if (artistid >= 0 && !mArtistName.isDraggingLabel() && !mTrackName.isDraggingLabel()) {
                    TrackListActivity.showArtistTrackList(getContext(), mArtistName.getText().toString(), artistid);
                }
            }
    };
    
    private View.OnClickListener mAlbumListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
                if (albumid >= 0 && !mAlbumName.isDraggingLabel() && !mTrackName.isDraggingLabel()) {
                    // The artist and album names passed on are the labels' current text, not
                    // values read from the TrackInfo.
                    TrackListActivity.showAlbumTrackList(getContext(), mArtistName.getText().toString(), mAlbumName.getText().toString(), albumid);
                }
            }
    };
}
