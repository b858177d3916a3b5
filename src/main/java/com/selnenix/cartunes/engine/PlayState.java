/*
 * Tracks whether playback is playing, paused, completed or stopped, along with the set of reasons
 * for the current pause, and passes each status change to a MyMediaSession. The session is created
 * and registered in the constructor and unregistered by destroy. Pause reasons build up only while
 * paused: any other status clears them.
 */
package com.selnenix.cartunes.engine;

import android.content.Context;
import android.media.session.PlaybackState;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.remotecontrol.MyMediaSession;

import java.util.HashSet;
import java.util.Set;

public class PlayState {
    /**
     * Held in a set, so pausing twice for the same reason records it once.
     */
    Set<PauseType> activePauseTypes = new HashSet<>();
    PlayStatus status;
    Context mContext;
    MediaPlaybackEngine mMediaPlaybackEngine;
    MyMediaSession mMyMediaSession;

    public PlayState(Context context, MediaPlaybackEngine mediaPlaybackEngine) {
        mContext = context;
        mMediaPlaybackEngine = mediaPlaybackEngine;
        mMyMediaSession = new MyMediaSession(context, mediaPlaybackEngine);
        mMyMediaSession.register();
    }

    void destroy() {
        mMyMediaSession.unregister();
    }

    MyMediaSession getMyMediaSession() {
        return mMyMediaSession;
    }

    public boolean isPlaying() {
        return status == PlayStatus.Playing;
    }

    public boolean isTransientLossOfFocus() {
        return isPaused() && activePauseTypes.contains(PauseType.TransientLossOfFocus);
    }

    public boolean isTemporaryPaused() {
        // A pause counts as temporary when no user pause is among its reasons, for example a pause
        // caused only by loss of focus.
        return isPaused() && !activePauseTypes.contains(PauseType.User);
    }

    public boolean isPaused() {
        return status == PlayStatus.Paused;
    }

    void setStatus(PlayStatus newStatus) {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlayState.setStatus(), oldStatus=%s, newStatus=%s", status, newStatus);
        status = newStatus;
        if (status != PlayStatus.Paused) {
            clearPauseType();
        }
        mMyMediaSession.notifyPlaybackState(status);
    }

    void setPaused(PauseType type) {
        // The status is set before the reason is added. Because the new status is Paused,
        // setStatus leaves the existing reasons in place, so reasons accumulate across pauses. The
        // session is notified before the new reason is recorded.
        setStatus(PlayStatus.Paused);
        activePauseTypes.add(type);
    }

    boolean removePauseType(PauseType type) {
        // Returns true only if the reason was present.
        return activePauseTypes.remove(type);
    }

    void clearPauseType() {
        activePauseTypes.clear();
    }

    public enum MediaPlaybackNotification {
        PLAYSTATE_CHANGED,
        META_CHANGED,
        QUEUE_CHANGED,
        PLAYBACK_COMPLETE
    }

    public enum PauseType {
        User,
        VoiceSearch,
        TransientLossOfFocus
    }

    public enum PlayStatus {
        Playing(PlaybackState.STATE_PLAYING),
        Paused(PlaybackState.STATE_PAUSED),
        /**
         * Completed and Stopped both report the same platform state, so the session cannot tell
         * them apart.
         */
        Completed(PlaybackState.STATE_STOPPED),
        Stopped(PlaybackState.STATE_STOPPED);

        int playbackStateCompat;

        PlayStatus(int playbackStateCompat) {
            this.playbackStateCompat = playbackStateCompat;
        }

        public int getPlaybackStateCompat() {
            return playbackStateCompat;
        }
    }
}
