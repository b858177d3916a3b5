/*
 * Connects the playback engine to the Android media session framework and also sends sticky
 * broadcasts that describe the current track. register() builds and activates a
 * MediaSessionCompat. Its callback forwards transport controls and media-button key events to the
 * engine's controller. register() has to run before notifyPlaybackState, notifyMetaData or
 * unregister, because those use the session without checking it. notifyPlaybackState and
 * notifyMetaData each send a broadcast through sendMetaDataBroadcast first, then push a
 * PlaybackStateCompat or MediaMetadataCompat into the session. In notifyMetaData and
 * sendMetaDataBroadcast, an empty TrackInfo fills the fields when nothing is loaded.
 */
package com.selnenix.cartunes.remotecontrol;

import static com.selnenix.cartunes.CarTunesApp.LogLevel.VERBOSE;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.activities.MainActivity;
import com.selnenix.cartunes.data.TrackInfo;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.engine.MediaPlayerEvent;
import com.selnenix.cartunes.engine.PlayState;

/**
 * Handle media session for this app
 */

public class MyMediaSession {
    /**
     * Intent actions for the sticky broadcasts. They are package-private so NotificationController
     * can send AVRCP_META_CHANGED through sendMetaDataBroadcast.
     */
    static final String AVRCP_META_CHANGED = "com.android.music.metachanged";
    static final String AVRCP_PLAYSTATE_CHANGED = "com.android.music.playstatechanged";
    static final String AVRCP_QUEUE_CHANGED = "com.android.music.queuechanged";
    static final String AVRCP_TRACK_COMPLETED = "com.android.music.playbackcomplete";

    private Context mContext;
    private MediaPlaybackEngine mMediaPlaybackEngine;
    /**
     * Stays null until register() runs. getSessionToken and the button callback check for null,
     * but the notify methods and unregister assume the session is set.
     */
    private MediaSessionCompat mSession;
    private MediaControllerCompat mController; // TODO: don't think we actually use this...

    public MyMediaSession(Context context, MediaPlaybackEngine playbackEngine) {
        // The application context is stored, not the caller's context, so the long-lived session
        // and its broadcasts do not keep a shorter-lived context alive.
        mContext = context.getApplicationContext();
        mMediaPlaybackEngine = playbackEngine;
    }

    /**
     * Returns null before register(), so a caller that reads the token too early gets null and has
     * to set it again later.
     */
    public MediaSessionCompat.Token getSessionToken() {
        return mSession == null ? null : mSession.getSessionToken();
    }

    /**
     * Creates the session and passes the MediaButtonIntentReceiver component as its media-button
     * receiver, so key presses can reach the app through that receiver as well as through the
     * callback.
     */
    public void register() {
        CarTunesApp.log(VERBOSE, "MyMediaSesson.register()");
        ComponentName remoteControlResponder = new ComponentName(mContext.getPackageName(),
                MediaButtonIntentReceiver.class.getName());

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(remoteControlResponder);

        // Clicking on the media controls will bring up this activity
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and no flags, so repeated calls to register() get the same PendingIntent
        // for MainActivity.
        PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, 0);

        mSession = new MediaSessionCompat(mContext, "CarTunes", remoteControlResponder, null);
        mSession.setCallback(mMediaSessionCallback);
        // With these two flags, media-button events and transport controls are delivered to
        // mMediaSessionCallback.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS|MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Local playback on the music stream, so volume changes through the session apply to
        // STREAM_MUSIC.
        mSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        mSession.setSessionActivity(pi);

        // Metadata is pushed before setActive(true), so the session already carries metadata
        // (empty if no track is loaded) when it becomes active.
        notifyMetaData(null);

        mSession.setActive(true);
        mController = new MediaControllerCompat(mContext, mSession);
    }

    /**
     * A Completed status sends the track-completed broadcast; every other status sends the
     * play-state-changed broadcast. For example, Paused leads to AVRCP_PLAYSTATE_CHANGED. The same
     * set of actions is advertised in every state.
     */
    public void notifyPlaybackState(PlayState.PlayStatus playState) {
        CarTunesApp.log(VERBOSE, "MyMediaSession.setPlaybackState(): "+playState.name());

        sendMetaDataBroadcast(
                PlayState.PlayStatus.Completed == playState ? AVRCP_TRACK_COMPLETED : AVRCP_PLAYSTATE_CHANGED);

        PlaybackStateCompat.Builder pb = new PlaybackStateCompat.Builder();
        pb.setActions(
                PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SET_RATING |
                        PlaybackStateCompat.ACTION_SEEK_TO |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                        PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM);
        // A speed of 1.0f lets controllers move the shown position forward at normal rate from
        // this value. getNowPlaying() must be non-null here, because unlike the other methods this
        // one does not check it.
        pb.setState(playState.getPlaybackStateCompat(), mMediaPlaybackEngine.getNowPlaying().position(), 1.0f);

        mSession.setPlaybackState(pb.build());
    }

    /**
     * When there is no now-playing item or it has no TrackInfo, the broadcast carries an empty
     * TrackInfo, position 0 and playing "false". Otherwise it reads the live position and play
     * state from the engine.
     */
    public void sendMetaDataBroadcast(String what) {
        TrackInfo trackInfo;
        long position;
        boolean playing;
        if (mMediaPlaybackEngine.getNowPlaying() != null && mMediaPlaybackEngine.getNowPlaying().getTrackInfo() != null) {
            trackInfo = mMediaPlaybackEngine.getNowPlaying().getTrackInfo();
            position = mMediaPlaybackEngine.getNowPlaying().position();
            playing = mMediaPlaybackEngine.getPlayState().isPlaying();
        } else {
            trackInfo = new TrackInfo();
            position = 0;
            playing = false;
        }
        CarTunesApp.log(VERBOSE, "MyMediaSession.sendMetaDataBroadcast(), what=%s", what);
        Intent intent = new Intent(what);
        intent.putExtra("id", trackInfo.getTrackId());
        intent.putExtra("track", trackInfo.getTrackName());
        intent.putExtra("artist", trackInfo.getArtistDisplayName());
        intent.putExtra("album", trackInfo.getAlbumDisplayName());
        intent.putExtra("duration", trackInfo.getDuration());
        intent.putExtra("position", position);
        // The playing flag is sent as the string "true" or "false", not as a boolean extra.
        intent.putExtra("playing", playing ? "true":"false");
        // Sticky, so a receiver that registers later still gets the last intent sent for this
        // action.
        mContext.sendStickyBroadcast(intent);
    }

    /**
     * albumArt may be null; it is then stored as null under both art keys. The artist name fills
     * both the artist and album-artist keys, and the track name fills both the title and
     * display-title keys. The meta-changed broadcast goes out before the session metadata is
     * updated.
     */
    public void notifyMetaData(Bitmap albumArt) {
        TrackInfo trackInfo;
        if (mMediaPlaybackEngine.getNowPlaying() != null && mMediaPlaybackEngine.getNowPlaying().getTrackInfo() != null) {
            trackInfo = mMediaPlaybackEngine.getNowPlaying().getTrackInfo();
        } else {
            trackInfo = new TrackInfo();
        }
        CarTunesApp.log(VERBOSE,
                "MyMediaSession.setMetaData: artist=%s, album=%s, title=%s, duration=%d, disc=%d, trackNum=%d, year=%d, albumArt=%s",
                trackInfo.getArtistDisplayName(), trackInfo.getAlbumDisplayName(), trackInfo.getTrackName(),
                trackInfo.getDuration(), trackInfo.getDiscNum(), trackInfo.getTrackNum(), trackInfo.getYear(),
                (albumArt != null ? "NOT NULL" : "NULL"));

        sendMetaDataBroadcast(AVRCP_META_CHANGED);

        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
        metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, trackInfo.getArtistDisplayName())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, trackInfo.getAlbumDisplayName())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, trackInfo.getArtistDisplayName())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, trackInfo.getTrackName())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, trackInfo.getTrackName())

                .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackInfo.getTrackNum())
                .putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, trackInfo.getDiscNum())
                .putLong(MediaMetadataCompat.METADATA_KEY_YEAR, trackInfo.getYear())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, trackInfo.getDuration())
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, albumArt)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);
        // setMetadata replaces the session's whole metadata set, so a key left out here disappears
        // from controllers.
        mSession.setMetadata(metadata.build());
    }

    public void unregister() {
        // mSession keeps the released instance, so register() has to run again before any further
        // notify call.
        mSession.release();
    }

    /**
     * Turns session callbacks into calls on the engine's controller. The media-id, search,
     * queue-item, fast-forward, rewind, rating, command and custom-action handlers only log.
     */
    MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            CarTunesApp.log(VERBOSE, "MediaSessonCallback.onCommand="+command);
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            CarTunesApp.log(VERBOSE, "MediaSessonCallback.onMediaButtonEvent()");
            boolean handled = false;
            // Returning false lets the default session handling take a key with no MediaPlayerEvent
            // mapping; the ignored edge of a mapped key is consumed, so it does not act again there.
            if (mSession != null && Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonIntent.getAction())) {
                // If the intent carries no KeyEvent, handled stays false and the default session
                // handling gets the intent.
                KeyEvent ev = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (ev != null) {
                    // A key that MediaPlayerEvent.fromKeyEvent does not map gives null and is left
                    // unhandled.
                    MediaPlayerEvent event = MediaPlayerEvent.fromKeyEvent(ev);
                    if (event != null) {
                        int action = ev.getAction();
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
                        // The preference picks which edge of a key press acts. The default false
                        // fires on ACTION_DOWN, so a normal press calls handleEvent once on down
                        // and the matching up is consumed without acting.
                        boolean bluetoothButtonUp = settings.getBoolean("bluetoothButtonUp", false);
                        if (action == (bluetoothButtonUp ? KeyEvent.ACTION_UP: KeyEvent.ACTION_DOWN)) {
                            mMediaPlaybackEngine.getController().handleEvent(event);
                        }
                        handled = true;
                    }
                }
            }
            return handled;
        }

        @Override
        public void onPlay() {
            CarTunesApp.log(VERBOSE, "MediaSessionCallback.onPlay()");
            mMediaPlaybackEngine.getController().play();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            CarTunesApp.log(VERBOSE, "MediaSessionCallback.onPlayFromMediaId()");
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            CarTunesApp.log(VERBOSE, "MediaSessionCallback.onPlayFromSearch()");
        }

        @Override
        public void onSkipToQueueItem(long id) {
            CarTunesApp.log(VERBOSE, "MediaSessionCallback.onSkipToQueueItem()");
        }

        @Override
        public void onPause() {
            CarTunesApp.log(VERBOSE, "MediaSessionCallback.onPause()");
            mMediaPlaybackEngine.getController().pause();
        }

        @Override
        public void onSkipToNext() {
            CarTunesApp.log(VERBOSE, "MediaSessionCallback.onSkipToNext()");
            // Skip-to-next from the session goes through next(true); skip-to-previous calls prev()
            // with no argument.
            mMediaPlaybackEngine.getController().next(true);
        }

        @Override
        public void onSkipToPrevious() {
            CarTunesApp.log(VERBOSE, "MediaSessionCallback.onSkipToPrevious()");
            mMediaPlaybackEngine.getController().prev();
        }

        @Override
        public void onFastForward() {
            CarTunesApp.log(VERBOSE, "MediaSessionCallback.onFastForward()");
        }

        @Override
        public void onRewind() {
            CarTunesApp.log(VERBOSE, "MediaSessionCallback.onRewind()");
        }

        @Override
        public void onStop() {
            CarTunesApp.log(VERBOSE, "MediaSessionCallback.onStop()");
            mMediaPlaybackEngine.getController().stop();
        }

        @Override
        public void onSeekTo(long pos) {
            CarTunesApp.log(VERBOSE, "MediaSessionCallback.onSeekTo(), pos="+pos);
            // The long position is narrowed to int, so values above Integer.MAX_VALUE would wrap.
            mMediaPlaybackEngine.getController().seekTo((int) pos);
        }

        @Override
        public void onSetRating(RatingCompat rating) {
            CarTunesApp.log(VERBOSE, "MediaSessionCallback.onSetRating()");
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            CarTunesApp.log(VERBOSE, "MediaSessionCallback.onCustomAction(), action="+action);
        }
    };
}
