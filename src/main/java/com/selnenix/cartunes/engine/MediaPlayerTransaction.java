package com.selnenix.cartunes.engine;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.data.TrackInfo;
import com.selnenix.cartunes.engine.PlayState.MediaPlaybackNotification;
import com.selnenix.cartunes.engine.PlayState.PauseType;
import com.selnenix.cartunes.engine.PlayState.PlayStatus;

/**
 * Collects the changes of one playback step (queue position, play status, seek, queue edits) and
 * applies them together in commit(), then saves the state and tells the listeners. Nothing changes
 * until commit() is called.
 */
class MediaPlayerTransaction {

    private final MediaPlaybackEngine mMediaPlaybackEngine;
    /**
     * Tells "no position given" apart from -1, which means no current track.
     */
    private boolean mHasQueuePosition = false;
    private int mQueuePosition;
    private PlayStatus mStatus;
    private PauseType mPauseType;
    /**
     * -1 means no seek was asked for.
     */
    private int mSeekPosition = -1;
    private boolean mQueueListChanged = false;
    private boolean mSkipSaveState = false;
    private boolean mSkipSaveQueue = false;
    private boolean mPlayNewQueuePosition = false;

    MediaPlayerTransaction(MediaPlaybackEngine mediaPlaybackEngine) {
        mMediaPlaybackEngine = mediaPlaybackEngine;
    }

    /**
     * -1 means no current track.
     */
    void setQueuePosition(int queuePosition) {
        mHasQueuePosition = true;
        mQueuePosition = queuePosition;
    }

    /**
     * The last status set wins.
     */
    void setStatus(PlayStatus status) {
        mStatus = status;
    }

    void setPaused(PauseType type) {
        mStatus = PlayStatus.Paused;
        mPauseType = type;
    }

    void setSeekPosition(int millis) {
        mSeekPosition = millis;
    }

    void setQueueListChanged() {
        mQueueListChanged = true;
    }

    void setSkipSaveState() {
        mSkipSaveState = true;
    }

    void setSkipSaveQueue() {
        mSkipSaveQueue = true;
    }

    /**
     * When set, a move to another track starts playing it.
     */
    void setPlayNewQueuePosition(boolean playNewQueuePosition) {
        mPlayNewQueuePosition = playNewQueuePosition;
    }

    /**
     * Order: queue position, player status, seek, save, then notify. The fields are never reset,
     * so a second commit applies the same changes again.
     */
    void commit() {
        CarTunesApp.log(LogLevel.VERBOSE, "MediaPlayerTransaction.commit(), queuePosition=%s, status=%s, seek=%d",
                mHasQueuePosition ? String.valueOf(mQueuePosition) : "-", mStatus, mSeekPosition);
        NowPlaying nowPlaying = mMediaPlaybackEngine.getNowPlaying();
        DecoderManagerAbstract player = mMediaPlaybackEngine.getMediaPlayer();
        PlayState playState = mMediaPlaybackEngine.getPlayState();

        boolean trackChanged = false;
        if (mHasQueuePosition) {
            NowPlayingList list = nowPlaying.getList();
            // Stepping back through the history (popHistory unmarks the current item) or restoring
            // a queue keeps the orders heard.
            if (list.isPlayed(mQueuePosition) && !list.isPlayed(list.getQueuePosition())) {
                list.setQueuePosition(mQueuePosition);
            }
            long audioId = list.setNowPlayingPosition(mQueuePosition);
            trackChanged = nowPlaying.setCurrentTrack(audioId);
        }
        // A move starts playback only when no status was set. An explicit status, even Paused,
        // wins.
        if (trackChanged && mPlayNewQueuePosition && mStatus == null) {
            mStatus = PlayStatus.Playing;
        }

        boolean seekDone = false;
        if (mStatus == PlayStatus.Playing) {
            TrackInfo trackInfo = nowPlaying.getTrackInfo();
            // The source is reopened on a track change, or when the player holds no initialized
            // source.
            if (trackInfo != null && (trackChanged || !player.isInitialized())) {
                player.setDataSource(trackInfo.getPath());
            }
            // A track that could not be opened is not played.
            if (player.isInitialized()) {
                // The seek comes before start, so playback begins at the asked position.
                if (mSeekPosition >= 0) {
                    player.seek(mSeekPosition);
                    seekDone = true;
                }
                player.start();
                playState.setStatus(PlayStatus.Playing);
            } else {
                playState.setStatus(PlayStatus.Stopped);
            }
        } else if (mStatus == PlayStatus.Paused) {
            player.pause();
            // A pause with no type counts as a user pause.
            playState.setPaused(mPauseType == null ? PauseType.User : mPauseType);
        } else if (mStatus == PlayStatus.Stopped) {
            player.stop();
            playState.setStatus(PlayStatus.Stopped);
        } else if (mStatus == PlayStatus.Completed) {
            playState.setStatus(PlayStatus.Completed);
        }
        // A seek without Playing still applies. seekDone keeps a seek from running twice.
        if (mSeekPosition >= 0 && !seekDone) {
            player.seek(mSeekPosition);
        }

        // The queue is saved with each move too, as it holds the order each track was heard in.
        if ((mQueueListChanged || mHasQueuePosition) && !mSkipSaveQueue) {
            mMediaPlaybackEngine.saveQueueList();
        }
        if (!mSkipSaveState) {
            mMediaPlaybackEngine.saveState();
        }

        // Listeners are told only after saving.
        if (mQueueListChanged) {
            MediaPlaybackEventManager.send(MediaPlaybackNotification.QUEUE_CHANGED);
        }
        if (trackChanged) {
            MediaPlaybackEventManager.send(MediaPlaybackNotification.META_CHANGED);
        }
        // Completed sends PLAYBACK_COMPLETE instead of PLAYSTATE_CHANGED. With no status set,
        // neither is sent.
        if (mStatus != null) {
            MediaPlaybackEventManager.send(mStatus == PlayStatus.Completed
                    ? MediaPlaybackNotification.PLAYBACK_COMPLETE : MediaPlaybackNotification.PLAYSTATE_CHANGED);
        }
        // This runs on every commit, even one that changed nothing.
        mMediaPlaybackEngine.onStateChanged();
    }
}
