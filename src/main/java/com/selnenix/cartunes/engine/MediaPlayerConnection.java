package com.selnenix.cartunes.engine;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import com.selnenix.cartunes.MusicUtils;
import com.selnenix.cartunes.data.TrackInfo;

/**
 * What the UI holds to reach the playback service (its "service controller"): onStart() makes sure
 * the service runs and registers the listener for its news, onStop() unregisters it. The calls go
 * to the engine in this process; while no engine exists, getters answer null, false, -1 or empty
 * and commands do nothing.
 */
public class MediaPlayerConnection {

    /**
     * Implemented by the activities that host the playback and menu fragments.
     */
    public interface ServiceControllerHolder {
        MediaPlayerConnection getServiceController();
    }

    Context mContext;
    MediaPlaybackListener mListener;

    public MediaPlayerConnection(Context context, MediaPlaybackListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * The listener's onConnected() is called once the engine exists: at once if it already does.
     */
    public void onStart() {
        // Starting an already running service only delivers another start command, so calling this
        // on every onStart is harmless.
        mContext.startService(new Intent(mContext, MediaPlaybackService.class));
        // The holder must keep mListener referenced, because the event manager holds listeners
        // only weakly.
        MediaPlaybackEventManager.registerListener(mListener);
    }

    public void onStop() {
        // The service keeps running; only the news stops.
        MediaPlaybackEventManager.removeListener(mListener);
    }

    private MediaPlaybackEngine getEngine() {
        return MediaPlaybackEngine.getInstance();
    }

    private PlayStateController getController() {
        MediaPlaybackEngine engine = getEngine();
        return engine == null ? null : engine.getController();
    }

    public void doPrev() {
        // The engine is looked up on every call because it may appear or go away between calls.
        if (getController() != null) {
            getController().prev();
        }
    }

    public void doNext() {
        if (getController() != null) {
            getController().next(true);
        }
    }

    public void doPauseResume() {
        if (getController() != null) {
            getController().handleEvent(MediaPlayerEvent.TOGGLE_PAUSE);
        }
    }

    public void doPause(PlayState.PauseType pauseType) {
        if (getController() != null) {
            getController().pause(pauseType);
        }
    }

    /**
     * Resumes playback paused for a voice search.
     */
    public void doVoicePauseResume() {
        if (getController() != null) {
            getController().handleEvent(MediaPlayerEvent.VOICE_PAUSE_RESUME);
        }
    }

    public TrackInfo getTrackInfo() {
        MediaPlaybackEngine engine = getEngine();
        return engine == null ? null : engine.getNowPlaying().getTrackInfo();
    }

    public boolean isPlaying() {
        MediaPlaybackEngine engine = getEngine();
        return engine != null && engine.getPlayState().isPlaying();
    }

    public long getAudioId() {
        TrackInfo trackInfo = getTrackInfo();
        // -1 when no engine or track info exists.
        return trackInfo == null ? -1 : trackInfo.getTrackId();
    }

    public boolean isOneShot() {
        MediaPlaybackEngine engine = getEngine();
        return engine != null && engine.getShuffleMode().isOneShot();
    }

    /**
     * Position in the current track in ms, -1 when none is loaded.
     */
    public long position() {
        MediaPlaybackEngine engine = getEngine();
        return engine == null ? -1 : engine.getNowPlaying().position();
    }

    public long getDuration() {
        TrackInfo trackInfo = getTrackInfo();
        return trackInfo == null ? -1 : trackInfo.getDuration();
    }

    public void seek(int millis) {
        if (getController() != null) {
            getController().seekTo(millis);
        }
    }

    public void finishSeeking() {
        if (getController() != null) {
            getController().finishSeeking();
        }
    }

    public int getRepeatMode() {
        MediaPlaybackEngine engine = getEngine();
        return engine == null ? -1 : engine.getShuffleMode().getRepeatMode();
    }

    public int getShuffleMode() {
        MediaPlaybackEngine engine = getEngine();
        return engine == null ? -1 : engine.getShuffleMode().getShuffleMode();
    }

    public void toggleShuffle() {
        MediaPlaybackEngine engine = getEngine();
        if (engine != null) {
            engine.getShuffleMode().toggleShuffle();
            // Shuffle and repeat changes are saved at once, so they persist.
            engine.saveState();
        }
    }

    public void cycleRepeat() {
        MediaPlaybackEngine engine = getEngine();
        if (engine != null) {
            engine.getShuffleMode().cycleRepeat();
            engine.saveState();
        }
    }

    public void toggleInfinitePlaylist() {
        if (getController() != null) {
            getController().toggleInfinitePlaylist();
        }
    }

    public int getQueuePosition() {
        MediaPlaybackEngine engine = getEngine();
        return engine == null ? -1 : engine.getNowPlaying().getList().getQueuePosition();
    }

    public long[] getQueue() {
        MediaPlaybackEngine engine = getEngine();
        // Empty rather than null, so callers can loop over it without a check.
        return engine == null ? new long[0] : engine.getNowPlaying().getList().getQueue();
    }

    /**
     * @return how many entries of the track were taken out of the queue
     */
    public int removeTrack(long id) {
        // 0 when no engine exists.
        return getController() == null ? 0 : getController().removeTrack(id);
    }

    public int removeTracks(int first, int last) {
        return getController() == null ? 0 : getController().removeTracks(first, last);
    }

    public void moveQueueItem(int from, int to) {
        if (getController() != null) {
            getController().moveQueueItem(from, to);
        }
    }

    public void setQueuePosition(int position) {
        if (getController() != null) {
            getController().setQueuePosition(position);
        }
    }

    /**
     * Plays the tracks of the cursor, read at once from its audio_id column, or _id when it has
     * none; the caller may close the cursor afterwards.
     */
    public void playAll(Context context, Cursor cursor, int position) {
        // audio_id comes first because in playlist and genre member cursors _id is the member row,
        // not the track.
        int column = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        if (column < 0) {
            // Throws when the cursor has neither column.
            column = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        }
        long[] list = new long[cursor.getCount()];
        // Rewinds so the read starts at row 0 wherever an adapter left the cursor; the list is
        // sized by getCount().
        cursor.moveToPosition(-1);
        for (int i = 0; cursor.moveToNext(); i++) {
            list[i] = cursor.getLong(column);
        }
        playAll(context, list, position);
    }

    /**
     * Replaces the queue with the list and plays it from position; a negative position lets the
     * shuffle mode choose.
     */
    public void playAll(Context context, long[] list, int position) {
        if (getController() != null) {
            getController().openAndPlay(list, position);
        }
    }

    public void playRecentlyAdded(Context context) {
        playAll(context, MusicUtils.getRecentlyAdded(context, -1), 0);
    }

    public void playPlaylist(Context context, long playlistId) {
        playAll(context, MusicUtils.getSongListForPlaylist(context, playlistId, -1), 0);
    }

    public void playGenre(Context context, long genreId) {
        playAll(context, MusicUtils.getSongListForGenre(context, genreId, -1), 0);
    }

    /**
     * Appends the tracks to the end of the queue.
     */
    public void addToCurrentPlaylist(Context context, long[] list) {
        if (getController() != null) {
            // NowPlayingList.LAST appends after the last queued entry.
            getController().enqueue(list, NowPlayingList.LAST);
        }
    }
}
