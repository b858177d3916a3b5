package com.selnenix.cartunes.engine;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.data.TrackInfo;
import com.selnenix.cartunes.engine.PlayState.PauseType;
import com.selnenix.cartunes.engine.PlayState.PlayStatus;

import java.util.Arrays;

/**
 * Controls the state of playback, eg what track is playing, the play queue, etc
 *
 */
public class PlayStateController {

    /**
     * Kept for the system audio service lookup and for the application object used to show toasts.
     */
    Context mContext;

    MediaPlaybackEngine mMediaPlaybackEngine;

    PlayState mPlayState;

    NowPlaying mNowPlaying;

    AudioManager mAudioManager;

    /**
     * Built once in the constructor; the same instance must be passed to abandonAudioFocus or the
     * release does not match the request.
     */
    AudioManager.OnAudioFocusChangeListener mAudioFocusListener = null;

    /**
     * Cached so play, next and prev only ask the system for focus when this flag is false; a focus
     * loss or a user pause clears it.
     */
    boolean mHaveAudioFocus = false;

    public PlayStateController(Context context, MediaPlaybackEngine mediaPlaybackEngine,
        PlayState playState, NowPlaying nowPlaying) {
        mContext = context;
        mMediaPlaybackEngine = mediaPlaybackEngine;
        mPlayState = playState;
        mNowPlaying = nowPlaying;
        mAudioManager =
            (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Must run after mAudioManager is set and before any request, since requestAudioFocus
        // passes this listener.
        createAudioFocusListener();
    }

    /**
     * Releases audio focus
     */
    void destroy() {
        // remove audio focus listener
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
    }

    /**
     * Handles a media player event
     *
     * @param event The incoming event
     */
    public void handleEvent(final MediaPlayerEvent event) {
        CarTunesApp.log(LogLevel.VERBOSE, "PlayStateController: Received EVENT=" + event);
        // Skip events pass force=true so the shuffle mode advances even where a natural track end
        // would not.
        if (MediaPlayerEvent.NEXT == event) {
            next(true);
        } else if (MediaPlayerEvent.PREVIOUS == event) {
            prev();

        } else if (MediaPlayerEvent.PLAY == event) {
            // Ignored while already playing, so a repeated PLAY does not restart or re-commit the
            // transaction.
            if (!mPlayState.isPlaying()) {
                play();
            }

        } else if (MediaPlayerEvent.TOGGLE_PAUSE == event) {
            if (mPlayState.isPlaying()) {
                pause();
            } else {
                play();
            }

        } else if (MediaPlayerEvent.PAUSE == event) {
            pause();

        } else if (MediaPlayerEvent.STOP == event) {
            // STOP is a pause plus a rewind to zero; the track stays loaded, unlike stop(), which
            // sets the Stopped status.
            pause();
            seekTo(0);

        } else if (MediaPlayerEvent.VOICE_PAUSE_RESUME == event) {
            // Resumes only if a voice search pause is the one being lifted; other pause reasons
            // keep playback paused.
            doResume(PauseType.VoiceSearch);

        } else if (MediaPlayerEvent.EXIT == event) {
            pause();
            // Pausing first leaves the play state not playing before the service is told to stop.
            mMediaPlaybackEngine.stopService();
        }
    }

    /**
     * Skips the current track if playing, otherwise starts playback
     */
    void handleMediaServerDied() {
        // If the server dies mid-track, the next track is forced; if it dies while idle, play
        // reloads the current one.
        if (mPlayState.isPlaying()) {
            next(true);
        } else {
            play();
        }
    }

    /**
     * Handles when a track ends, and determines if the queue should be played normally or repeated
     */
    void handleTrackEnded() {
        CarTunesApp.log(LogLevel.VERBOSE, "PlayStateController.handleTrackEnded():"
            + " Checking scrobble data due to TRACK ENDED");

        // The finished track is scrobbled before any transition, so the data reflects the track
        // that just ended.
        mNowPlaying.scrobble();

        // Repeat-current wins over one-shot; one-shot only completes without advancing; every
        // other mode moves on with force=false.
        if (mMediaPlaybackEngine.getShuffleMode().isRepeatCurrent()) {
            playFromBeginning();
        } else if (!mMediaPlaybackEngine.getShuffleMode().isOneShot()) {
            next(false);
        } else {
            MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
            transaction.setStatus(PlayStatus.Completed);
            transaction.commit();
        }
    }

    /**
     * Guarded by the null check so a repeated call cannot replace the listener the system already
     * holds.
     */
    private void createAudioFocusListener() {
        if (mAudioFocusListener == null) {
            mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(final int focusChange) {
                    switch (focusChange) {
                        // Ducking lowers volume only; it does not pause, and AUDIOFOCUS_GAIN
                        // undoes it.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            CarTunesApp.log(LogLevel.VERBOSE,
                                "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                            mMediaPlaybackEngine.getMediaPlayer().startVolumeDuck();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            CarTunesApp.log(LogLevel.VERBOSE,
                                "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
                            // Temporary loss of audio focus - expect to get it again
                            // soon
                            pause(PauseType.TransientLossOfFocus);
                            // Tagged as a transient pause so the GAIN case can tell it apart from
                            // a user pause and resume it alone.
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            CarTunesApp.log(LogLevel.VERBOSE, "AudioFocus: received"
                                + " AUDIOFOCUS_LOSS");
                            // Clearing the flag makes the next play request focus from the system
                            // again.
                            mHaveAudioFocus = false;
                            stop();
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            CarTunesApp.log(LogLevel.VERBOSE, "AudioFocus: received"
                                + " AUDIOFOCUS_GAIN");
                            // Undoes any duck first, so a resume below starts from normal volume.
                            mMediaPlaybackEngine.getMediaPlayer().stopVolumeDuck();
                            mHaveAudioFocus = true;
                            // Resume if we only had lost focus temporarily
                            if (mPlayState.isPaused()
                                && mPlayState.removePauseType(PauseType.TransientLossOfFocus)) {
                                // Resumes only when the TransientLossOfFocus tag was present and
                                // removed; if other pause reasons remain, playback stays paused.
                                mMediaPlaybackEngine.getMediaPlayer().startAndFadeIn();
                            }
                            break;
                        default:
                            CarTunesApp.log(LogLevel.VERBOSE, "Unknown audio focus change code");
                    }
                }

            };
        }
    }

    /**
     * @return true if got audio focus, false if not
     */
    private boolean requestAudioFocus() {
        // True when focus is already held, so no system call is made; false only when the system
        // refuses.
        boolean ret = true;
        if (!mHaveAudioFocus) {
            int status =
                mAudioManager.requestAudioFocus(mAudioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                CarTunesApp.log(LogLevel.VERBOSE,
                    "PlayStateController.requestAudioFocus():"
                        + " AUDIOFOCUS_REQUEST_GRANTED");
                mHaveAudioFocus = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Starts playback of a ready track at the current position
     */
    public void play() {
        CarTunesApp.log(LogLevel.VERBOSE,
            "PlayStateController.play(), initialized="
                + mMediaPlaybackEngine.getMediaPlayer().isInitialized());

        // With no focus, play does nothing at all; no state changes and no transaction is
        // committed.
        if (!requestAudioFocus()) {
            return;
        }

        final NowPlayingList nowPlayingList = mNowPlaying.getList();
        final MediaPlayerTransaction transaction =
            new MediaPlayerTransaction(mMediaPlaybackEngine);

        // If nothing is prepared then prepare something...
        if (!mMediaPlaybackEngine.getMediaPlayer().isInitialized()
            && nowPlayingList.isEmpty()) {
            // With nothing loaded and an empty queue, shuffle mode 2 is switched on so the
            // infinite playlist can fill the queue in this transaction.
            mMediaPlaybackEngine.getShuffleMode().setShuffleMode(
                transaction, ShuffleMode.SHUFFLE_INFINITE);

            // Still empty afterwards means nothing was found; the transaction is dropped
            // uncommitted.
            if (nowPlayingList.isEmpty()) {
                return; // Nothing found to play
            }

            // If we already have a queue position, load the track at that position
        } else if (!mMediaPlaybackEngine.getMediaPlayer().isInitialized()
            && nowPlayingList.getQueuePosition() >= 0) {
            // Reload the last seek position if playback is stopped
            transaction.setSeekPosition(mMediaPlaybackEngine.getSavedSeekPos());
        }

        // If the queue position is not set then set to start
        if (nowPlayingList.getQueuePosition() < 0) {
            // A negative position means no track is selected; index 0 is used so Playing has
            // something to start.
            transaction.setQueuePosition(0);
        }

        transaction.setStatus(PlayStatus.Playing);
        transaction.commit();
    }

    /**
     * Plays the current track from the beginning
     */
    void playFromBeginning() {
        CarTunesApp.log(LogLevel.VERBOSE,
            "PlayStateController.playFromBeginning()");
        MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
        transaction.setSeekPosition(0);
        transaction.setStatus(PlayStatus.Playing);
        transaction.commit();
    }

    /**
     * Stops playback
     */
    public void stop() {
        CarTunesApp.log(LogLevel.VERBOSE, "PlayStateController.stop()");
        final MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
        transaction.setStatus(PlayStatus.Stopped);
        transaction.commit();
    }

    /**
     * Calls stop() prior to re-creating the decoder
     */
    public void swapDecoder() {
        // The decoder is rebuilt only on JELLY_BEAN and later; on older releases this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Playback is stopped before the decoder is replaced so it is not swapped while in
            // use.
            stop();
            mMediaPlaybackEngine.initDecoder();
        }
    }

    /**
     * Stops playback and empties the play queue
     *
     * @param saveState If false, the state and queue are not saved and one shot mode is enabled
     */
    public void clearQueue(boolean saveState) {
        CarTunesApp.log(LogLevel.VERBOSE,
            "PlayStateController.clearQueue()");

        stop();
        mNowPlaying.getList().clear();

        final MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
        // -1 marks no selected track, which play() later turns into 0.
        transaction.setQueuePosition(-1);
        transaction.setQueueListChanged();

        if (!saveState) {
            transaction.setSkipSaveState();
            transaction.setSkipSaveQueue();
            // One-shot mode is set so the next track end completes instead of advancing through an
            // empty queue.
            mMediaPlaybackEngine.getShuffleMode().setOneShotMode(true);
        }
        transaction.commit();
    }


    /**
     * Convenience method assuming user event
     */
    public void pause() {
        pause(PauseType.User);
    }

    /**
     * Pauses playback
     */
    public void pause(final PauseType type) {
        CarTunesApp.log(LogLevel.VERBOSE, "PlayStateController.pause()");

        if (PauseType.User == type) {
            // A user pause drops the focus flag so the next play asks the system again rather than
            // relying on stale focus.
            mHaveAudioFocus = false;
        }

        // When not playing, no pause is recorded, so a pause type cannot be stacked on a stopped
        // player.
        if (mPlayState.isPlaying()) {
            MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
            transaction.setPaused(type);
            transaction.commit();
        }
    }

    /**
     * Passes the sleep request to the media player
     */
    public void sleep() {
        mMediaPlaybackEngine.getMediaPlayer().sleep();
    }

    /**
     * Goes to the previous track, or restarts the current one if past the first two seconds
     */
    public void prev() {
        if (!requestAudioFocus()) {
            return;
        }

        if (mNowPlaying.getList().isEmpty()) {
            CarTunesApp.log(LogLevel.VERBOSE, "PlayStateController:"
                + " No play queue");
        } else {
            CarTunesApp.log(LogLevel.VERBOSE,
                "PlayStateController.prev()");
        }

        if (mMediaPlaybackEngine.getShuffleMode().isOneShot()
            || mNowPlaying.position() > 2000) {
            playFromBeginning();
        } else {
            MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
            mMediaPlaybackEngine.getShuffleMode().selectPreviousTrack(transaction);
            transaction.setStatus(PlayStatus.Playing);
            transaction.commit();
        }
    }

    /**
     * Advances to the next track
     */
    public void next(boolean force) {
        if (!requestAudioFocus()) {
            return;
        }

        // An empty queue only logs; unlike prev, nothing is played.
        if (mNowPlaying.getList().isEmpty()) {
            CarTunesApp.log(LogLevel.VERBOSE, "PlayStateController.next():"
                + " No play queue");
        } else {
            CarTunesApp.log(LogLevel.VERBOSE,
                "PlayStateController.next()");
            if (mMediaPlaybackEngine.getShuffleMode().isOneShot()) {
                playFromBeginning();
            } else {
                MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
                mMediaPlaybackEngine.getShuffleMode().selectNextTrack(transaction, force);
                transaction.commit();
            }
        }
    }

    /* Set the queue position and go there */
    public void setQueuePosition(int i) {
        MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
        transaction.setQueuePosition(i);
        transaction.setStatus(PlayStatus.Playing);
        transaction.commit();

        // In infinite mode (2), picking a track moves the queue, so a second transaction refills
        // the list after the first one is applied.
        if (mMediaPlaybackEngine.getShuffleMode().getShuffleMode() == ShuffleMode.SHUFFLE_INFINITE) {
            MediaPlayerTransaction nextTransaction =
                new MediaPlayerTransaction(mMediaPlaybackEngine);
            mMediaPlaybackEngine.getShuffleMode().updateInfinitePlaylist(nextTransaction);
            nextTransaction.commit();
        }
    }

    /**
     * Seeks to a position within the current track
     *
     * @param millis Position in millis within the track
     */
    public void seekTo(int millis) {
        final MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
        transaction.setSeekPosition(millis);
        // Seeks skip saving state; finishSeeking saves once when the drag ends.
        transaction.setSkipSaveState();
        transaction.commit();
    }

    /**
     * Ends a seek gesture in the player and then saves the final position.
     */
    public void finishSeeking() {
        mMediaPlaybackEngine.getMediaPlayer().finishSeeking();
        mMediaPlaybackEngine.saveState();
    }

    /**
     * Resumes playback if paused and the given pause type could be removed
     *
     * @param pauseType The type of pause to be cleared
     */
    public void doResume(final PauseType pauseType) {
        if (mPlayState.isPaused()) {
            if (mPlayState.removePauseType(pauseType)) {
                play();
            }
        }
    }

    /**
     * Plays a list of tracks
     *
     * @param list The list of IDs of tracks to be played
     * @param position The queue position to start at, or negative to pick one
     */
    public void openAndPlay(final long[] list, int position) {
        final MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
        final ShuffleMode shuffleMode = mMediaPlaybackEngine.getShuffleMode();
        // Opening an explicit list always leaves infinite mode first so the list is not extended
        // automatically.
        shuffleMode.disableInfinitePlaylist();

        final NowPlayingList nowPlayingList = mMediaPlaybackEngine.getNowPlaying().getList();
        // When the same IDs are passed again, the queue is kept and only the position changes.
        final boolean sameList = Arrays.equals(list, nowPlayingList.getQueue());
        if (!sameList) {
            nowPlayingList.clear();
            nowPlayingList.addToPlayList(transaction, list, 0);
        }

        if (position >= 0) {
            transaction.setQueuePosition(position);

        } else if (shuffleMode.getShuffleMode() == ShuffleMode.SHUFFLE_NORMAL) {
            // Shuffle mode 1 with no position given starts at a random index chosen by the shuffle
            // mode.
            transaction.setQueuePosition(shuffleMode.getRandom());

        } else {
            transaction.setQueuePosition(0);
        }

        transaction.setStatus(PlayStatus.Playing);
        transaction.commit();
    }

    /**
     * Opens local content and starts play
     *
     * @param uri The URI containing the content to open
     */
    public void openAndPlay(final Uri uri) {
        if (uri == null) {
            CarTunesApp.log(LogLevel.DEBUG, "PlayStateController.openAndPlay(uri=null)");
            return;
        }

        final String scheme = uri.getScheme();
        final String authority = uri.getAuthority();
        final String host = uri.getHost();
        // media store content is local
        boolean isRemote = !(ContentResolver.SCHEME_CONTENT.equals(scheme) &&
                (("media".equals(authority)) || "media".equals(host)));

        CarTunesApp.log(LogLevel.DEBUG, "PlayStateController.openAndPlay("
            + "uri=%s, scheme=%s, authority=%s, host=%s, isRemote=%b)",
            uri.toString(), scheme, authority, host, isRemote);

        if (isRemote) {
            mMediaPlaybackEngine.getNowPlaying().getList().clear();
        }

        stop();

        mNowPlaying.openLocalFile(uri);

        // A single opened file plays once and then completes instead of advancing.
        mMediaPlaybackEngine.getShuffleMode().setOneShotMode(true);
        if (requestAudioFocus()) {
            MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
            transaction.setStatus(PlayStatus.Playing);
            transaction.setQueueListChanged();
            // Append track to the play queue
            TrackInfo newTrackInfo = mNowPlaying.getTrackInfo();
            if (newTrackInfo != null) {
                // Only tracks with a non-negative ID are inserted into the queue at the current
                // position; others play without being queued.
                if (newTrackInfo.getTrackId() >= 0) {
                    final long[] trackIds = new long[1];
                    trackIds[0] = newTrackInfo.getTrackId();
                    final int position
                        = mMediaPlaybackEngine.getNowPlaying().getList().getQueuePosition();
                    mMediaPlaybackEngine.getNowPlaying().getList().
                        addToPlayList(transaction, trackIds, position);
                }
            }
            transaction.commit();
        }
    }

    /**
     * Appends a list of tracks to the current playback
     *
     * @param list The list of tracks to append
     * @param action NEXT to insert after the current track, NOW to append and play now, otherwise append
     */
    public void enqueue(final long[] list, final int action) {
        final NowPlayingList nowPlayingList = mNowPlaying.getList();
        final MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
        if (action == NowPlayingList.NEXT) {
            // NEXT inserts just after the current track; with no selection (-1) the offset is
            // 0, the front of the queue.
            int offset = nowPlayingList.getQueuePosition() + 1;
            nowPlayingList.addToPlayList(transaction, list, offset);
        } else {
            int offset = nowPlayingList.size();
            nowPlayingList.addToPlayList(transaction, list, offset);
        }

        // play added tracks
        if (action == NowPlayingList.NOW) {
            // Points at the first added track; for example, 5 tracks after adding 2 gives position
            // 3.
            transaction.setQueuePosition(nowPlayingList.size() - list.length);
        } else if (nowPlayingList.getQueuePosition() < 0) {
            transaction.setQueuePosition(0);
        }

        transaction.setPlayNewQueuePosition(true);
        transaction.commit();
    }

    /**
     * Removes the track with the given ID from the playlist.
     *
     * @param id The id to be removed
     * @return how many instances of the track were removed
     */
    public int removeTrack(final long id) {
        MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
        int numRemoved =
            mMediaPlaybackEngine.getNowPlaying().getList().removeTrack(transaction, id);
        transaction.setPlayNewQueuePosition(true);
        mMediaPlaybackEngine.getShuffleMode().updateInfinitePlaylist(transaction);
        transaction.commit();
        return numRemoved;
    }

    /**
     * Removes the range of tracks specified from the play list.
     *
     * @param first The first file to be removed
     * @param last The last file to be removed
     * @return the number of tracks deleted
     */
    public int removeTracks(final int first, final int last) {
        final MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
        int numRemoved =
            mMediaPlaybackEngine.getNowPlaying().getList().removeTracks(transaction, first, last);
        transaction.setPlayNewQueuePosition(true);
        mMediaPlaybackEngine.getShuffleMode().updateInfinitePlaylist(transaction);
        transaction.commit();
        return numRemoved;
    }

    /**
     * Moves an entry in the playlist from one position to another.
     *
     * @param from The entry to be moved
     * @param to The new position of the entry
     */
    public void moveQueueItem(final int from, final int to) {
        final NowPlayingList list = mMediaPlaybackEngine.getNowPlaying().getList();
        // No transaction is passed here, so the queue is saved directly in the next step.
        list.moveQueueItem(null, from, to);
        mMediaPlaybackEngine.saveQueueList();
    }

    /**
     * Toggles the playbacks "infinity".
     */
    public void toggleInfinitePlaylist() {
        CarTunesApp.log(LogLevel.VERBOSE, "PlayStateController.toggleInfinitePlaylist()");

        ShuffleMode shuffleMode = mMediaPlaybackEngine.getShuffleMode();
        MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
        if (shuffleMode.getShuffleMode() == ShuffleMode.SHUFFLE_INFINITE) {
            // Turning infinite mode off restores the mode used before it was turned on.
            shuffleMode.setShuffleMode(transaction, shuffleMode.getPrevShuffleMode());
            CarTunesApp.getApplication(mContext).showToast(R.string.infinite_playlist_off);
        } else {
            shuffleMode.setShuffleMode(transaction, ShuffleMode.SHUFFLE_INFINITE);
            CarTunesApp.getApplication(mContext).showToast(R.string.infinite_playlist_on);
            // Only turning the mode on starts playback; turning it off leaves the status as it is.
            transaction.setStatus(PlayStatus.Playing);
        }
        transaction.commit();
    }

    public void enableInfinitePlaylist() {
        CarTunesApp.log(LogLevel.VERBOSE, "PlayStateController.enableInfinitePlaylist()");

        final MediaPlayerTransaction transaction = new MediaPlayerTransaction(mMediaPlaybackEngine);
        mMediaPlaybackEngine.getShuffleMode().setShuffleMode(transaction, ShuffleMode.SHUFFLE_INFINITE);
        transaction.setStatus(PlayStatus.Playing);
        transaction.commit();

        CarTunesApp.getApplication(mContext).showToast(R.string.infinite_playlist_on);
    }

}
