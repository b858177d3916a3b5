/*
 * A compact now-playing bar that shows the current track and artist and sends previous, next and
 * pause/resume taps to a MediaPlayerConnection. The connection is passed in through
 * setServiceController, which also runs the first refresh; until then the transport buttons do
 * nothing. Playback events reach the view only between registerServiceControllerListener and
 * removeServiceControllerListener, and each event or connect callback re-reads the track and play
 * state through refresh. The bar hides itself when no track is available and dims its controls
 * whenever the connection reports it is not playing.
 */
package com.selnenix.cartunes.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.MainActivity;
import com.selnenix.cartunes.data.TrackInfo;
import com.selnenix.cartunes.engine.MediaPlaybackEventManager;
import com.selnenix.cartunes.engine.MediaPlaybackListener;
import com.selnenix.cartunes.engine.MediaPlayerConnection;
import com.selnenix.cartunes.engine.PlayState;

public class NowPlayingView extends FrameLayout {
	MediaPlayerConnection mServiceController;
	private TextView mArtistName;
	private TextView mTrackName;
	private ImageButton mPrevButton;
	private ImageButton mNextButton;
	private ImageButton mTogglePlayButton;
	/**
	 * Both callbacks ignore the event details and redraw from the connection's current state, so
	 * refresh relies on mServiceController having been set before events arrive.
	 */
	MediaPlaybackListener mServiceControllerListener = new MediaPlaybackListener() {
		@Override
		public void onConnected() {
			refresh();
		}
		@Override
		public void receive(PlayState.MediaPlaybackNotification what) {
			refresh();
		}
	};
	
	public NowPlayingView(Context context) {
		super(context, null);
	}
	/**
	 * Inflates the nowplaying layout with this frame as the attached parent, so the child views
	 * looked up in onFinishInflate are found inside this view.
	 */
	public NowPlayingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.nowplaying, this, true);
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Each transport listener checks for a connection at click time rather than at wiring
		// time, so taps made before setServiceController are silently ignored.
		mArtistName = (TextView) findViewById(R.id.artist);
		mTrackName = (TextView) findViewById(R.id.title);
		mPrevButton = (ImageButton) findViewById(R.id.prevTrack);
		mNextButton = (ImageButton) findViewById(R.id.nextTrack);
		mTogglePlayButton = (ImageButton) findViewById(R.id.togglePlay);
		View exitLink = findViewById(R.id.exitLink);
		mPrevButton.setOnClickListener( new OnClickListener() {
			@Override public void onClick(View v) {
				if (mServiceController != null ) {
					mServiceController.doPrev();
				}
			}
		});
		mNextButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				if (mServiceController != null ) {
					mServiceController.doNext();
				}
			}
		});
		mTogglePlayButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				if (mServiceController != null ) {
					mServiceController.doPauseResume();
				}
			}
		});
		exitLink.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getContext(), MainActivity.class);
				// CLEAR_TOP makes an existing MainActivity in the task come to the front by
				// finishing the activities above it, instead of stacking another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getContext().startActivity(intent);
			}
		});
	}
	/**
	 * Attaches this view to the given service controller and refreshes it.
	 */
	public void setServiceController(MediaPlayerConnection connection) {
		mServiceController = connection;
		refresh();
	}
	public void registerServiceControllerListener() {
		MediaPlaybackEventManager.registerListener(mServiceControllerListener);
	}
	public void removeServiceControllerListener() {
		MediaPlaybackEventManager.removeListener(mServiceControllerListener);
	}
	
	/**
	 * A null TrackInfo collapses the whole bar with GONE so it takes no space; otherwise the bar
	 * is shown and an empty artist name is replaced by the unknown-artist string.
	 */
	public void refresh() {
		TrackInfo trackInfo = mServiceController.getTrackInfo();
		if (trackInfo != null) {
			setVisibility(View.VISIBLE);
			mTrackName.setText(trackInfo.getTrackName());
			String artist = trackInfo.getArtistName();
			if ("".equals(artist)) {
				artist = getContext().getString(R.string.unknown_artist_name);
			}
			mArtistName.setText(artist);
		} else {
			setVisibility(View.GONE);
		}
		// Play state is applied even while the bar is hidden; for example, isPlaying false sets
		// all three buttons to 0.4 alpha, and true restores them to fully opaque.
		if (mServiceController.isPlaying()) {
			setControlAlpha(1.0f);
		} else {
			setControlAlpha(0.4f);
		}
	}
	private void setControlAlpha(float a) {
		mTogglePlayButton.setAlpha(a);
		mPrevButton.setAlpha(a);
		mNextButton.setAlpha(a);
	}
}
