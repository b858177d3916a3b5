/*
 * Holds the single playback engine that the service builds and that other code reaches through
 * getInstance. createInstance publishes a weak reference, then initialize builds the decoder and
 * then the play state, now-playing list, controller, shuffle mode, storage manager and
 * notification controller, and finally tells the plugin manager. Queue, position and shuffle state
 * are written to the "Music" preferences by saveState and saveQueueList, and reloadState reads
 * them back only when the stored card id matches the current one. While playing, onStateChanged
 * keeps a repeating notification-progress task alive, and destroy tears everything down in a fixed
 * order before clearing the static instance.
 */
package com.selnenix.cartunes.engine;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.ads.InterstitialAdManager;
import com.selnenix.cartunes.plugins.CrossfadePlugin;
import com.selnenix.cartunes.plugins.LastFmPlugin;
import com.selnenix.cartunes.remotecontrol.NotificationController;
import com.selnenix.cartunes.store.BillingManager;
import com.selnenix.cartunes.store.StoreCatalogDefinition;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The MediaPlaybackEngine is an interface and manager
 * for the state of the music playback service. It provides facilities
 * for controlling playback, plugins (like Crossfade), interacting with
 * external storage, accessing/modifying playback list, and sending
 * notifications to the UI.
 *
 */
public class MediaPlaybackEngine {

    /**
     * The service registers its content observer on this static Uri, and initialize sets it again
     * each time an engine starts.
     */
    public static Uri STORAGE_LOCATION = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * Held weakly, so getInstance returns null after destroy or once the engine has been garbage
     * collected.
     */
    static WeakReference<MediaPlaybackEngine> INSTANCE;

    MediaPlaybackService mService;
    CarTunesApp mContext;

    PlayStateController mController;
    ExternalStorageManager mExternalStorageManager;
    NotificationController mNotificationController;
    NowPlaying mNowPlaying;
    PlayState mPlayState;
    DecoderManagerAbstract mPlayer;
    ShuffleMode mShuffle;
    /**
     * Handed to each new decoder's initAudioSessionId and replaced by its result, so the value
     * carries across decoder rebuilds.
     */
    int mAudioSessionId;
    private ScheduledFuture mScheduleHandler;
    /**
     * Runs progressUpdater off the main thread; destroy shuts it down, so onStateChanged must not
     * schedule on it after that.
     */
    private ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the scheduler thread, not on the main thread.
            mNotificationController.updateNotificationProgress();
        }
    };

    /**
     * Constructor
     */
    MediaPlaybackEngine(CarTunesApp application, MediaPlaybackService service) {
        mContext = application;
        mService = service;
    }

    /**
     * The decoder is built first so that mPlayer already exists when the components below are
     * constructed.
     */
    private void initialize() {
        // instance variables
        initDecoder();
        STORAGE_LOCATION = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // initialize all components the engine needs to operate
        mPlayState = new PlayState(mContext, this);
        mNowPlaying = new NowPlaying(mContext, this);
        // The controller gets the same PlayState and NowPlaying objects that the engine holds, so
        // all of them act on shared state.
        mController = new PlayStateController(mContext, this, mPlayState, mNowPlaying);
        mShuffle = new ShuffleMode(mContext, mNowPlaying);
        mExternalStorageManager = new ExternalStorageManager(mContext);
        // Needs the media session from mPlayState, which is why PlayState must be built before
        // this line.
        mNotificationController = new NotificationController(mContext, this,
                mPlayState.getMyMediaSession());

        // Plugins are told last, once every component they might query has been built.
        mContext.getPluginManager().onEngineStarted(this);
    }

    /**
     * Can be called again to rebuild the decoder; the old one is destroyed first. The custom
     * decoder is chosen only if the preference is set and the API level is Jelly Bean or higher,
     * so the preference set on API 15 still gives the native decoder.
     */
    void initDecoder() {
        if (mPlayer != null) {
            mPlayer.destroy();
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean useCustomDecoder = preferences.getBoolean("useCustomDecoder", false);
        if (useCustomDecoder && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mPlayer = new DecoderManagerCustom(mContext, this);
        }
        else {
            mPlayer = new DecoderManagerNative(mContext, this);

        }
        mAudioSessionId = mPlayer.initAudioSessionId(mAudioSessionId);
    }

    /**
     * Initialize the engine. Called by the MediaPlaybackService
     * when it is created.
     */
    static MediaPlaybackEngine createInstance(CarTunesApp application, MediaPlaybackService service) {
        MediaPlaybackEngine engine = new MediaPlaybackEngine(application, service);
        // INSTANCE is published before initialize, so getInstance already returns this engine
        // while its components are still null.
        INSTANCE = new WeakReference<MediaPlaybackEngine>(engine);
        engine.initialize();

        return engine;
    }

    /**
     * Returns the MediaPlaybackEngine instance, or null if none exists.
     */
    public static MediaPlaybackEngine getInstance() {
        if (INSTANCE != null) {
            return INSTANCE.get();
        }

        return null;
    }

    /**
     * Returns the playback state machine
     *
     * @see PlayState
     */
    public PlayState getPlayState() {
        return mPlayState;
    }

    /**
     * Returns the playback controller
     *
     * @see PlayStateController
     */
    public PlayStateController getController() {
        return mController;
    }

    /**
     * Returns the now playing instance
     *
     * @see NowPlaying
     */
    public NowPlaying getNowPlaying() {
        return mNowPlaying;
    }

    /**
     * Returns the shuffle mode
     *
     * @see ShuffleMode
     */
    public ShuffleMode getShuffleMode() {
        return mShuffle;
    }

    MediaPlaybackService getService() {
        return mService;
    }

    DecoderManagerAbstract getMediaPlayer() {
        return mPlayer;
    }

    /**
     * Returns the crossfade listener
     */
    public CrossfadePlugin.CrossfadeListener getCrossfadeListener() {
        // Returns the current decoder, so callers holding the old listener are stale after
        // initDecoder rebuilds it.
        return mPlayer;
    }

    /**
     * Returns the audio session id
     */
    public int getAudioSessionId() {
        return mAudioSessionId;
    }

    /**
     * Returns true when the service should be running in the foreground, meaning it should
     * run uninterrupted while the music is played.
     */
    public boolean isForeground() {
        // Live registered listeners count as use, so a bound UI keeps the service in the
        // foreground even while it is paused.
        return mPlayState.isPlaying() || mPlayState.isTemporaryPaused()
                || MediaPlaybackService.isServiceInUse();
    }

    public void startForeground(int id, Notification notification) {
        if (mService != null) {
            mService.startForeground(id, notification);
        }
    }

    void stopService() {
        if (mService != null) {
            mService.stopSelf();
        }
    }

    public void moveServiceToIdle(boolean removeNotification) {
        if (mService != null) {
            // schedule a delayed stop. Stop self after a pause to
            // see if there's anything else to do.
            mService.scheduleDelayedStopHandler();

            mService.stopForeground(removeNotification);
        }
    }

    /**
     * Returns the notification controller
     */
    public NotificationController getNotificationController() {
        return mNotificationController;
    }

    /**
     * Called by the event manager after each listener registration or removal.
     */
    void onListenersUpdated() {
        // update the system notification
        mNotificationController.submitNotification();

        if (mService != null) {
            mService.onListenersUpdated();
        }
    }

    /**
     * Destroy the engine.
     */
    void destroy() {
        // Saved first, while the player is still alive, so its seek position can be read.
        saveState();
        mExternalStorageManager.destroy();
        mNowPlaying.destroy();
        mController.destroy();

        mContext.getPluginManager().onEngineDestroyed();

        // the player is destroyed after the plugins
        mPlayer.destroy();

        mPlayState.destroy();
        // Stops the progress updates, which would otherwise go on posting the notification.
        scheduler.shutdownNow();

        // After this line getInstance returns null.
        INSTANCE.clear();
        INSTANCE = null;
    }

    void saveState() {
        // In one-shot shuffle nothing is written, so the previously saved state stays in place.
        if (!mShuffle.isOneShot()) {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackEngine.saveState(), " +
                            "playlistIndex=" + mNowPlaying.getList().getQueuePosition() +
                            ", seekPos=" + (mPlayer.isInitialized() ? mPlayer.position() : -1));

            SharedPreferences preferences = mContext.getSharedPreferences("Music",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = preferences.edit();
            prefsEditor.putInt("queuePos", mNowPlaying.getList().getQueuePosition());
            // If the player is not initialized, seekPos is left out and the older stored value
            // remains.
            if (mPlayer.isInitialized()) {
                prefsEditor.putInt("seekPos", mPlayer.position());
            }

            mShuffle.save(prefsEditor);
            // apply writes to disk asynchronously.
            prefsEditor.apply();
        }
    }

    void saveQueueList() {
        if (!mShuffle.isOneShot()) {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackEngine.saveQueueList(), cardId=" +
                    mExternalStorageManager.getCardId());

            SharedPreferences preferences = mContext.getSharedPreferences("Music",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = preferences.edit();

            StringBuilder q = new StringBuilder();
            StringBuilder h = new StringBuilder();
            // Fills the queue and history builders; the card id stored with them ties the saved
            // queue to the current storage card.
            mNowPlaying.getList().serialize(q, h);
            prefsEditor.putString("queue", q.toString());
            prefsEditor.putString("history", h.toString());
            prefsEditor.putInt("cardid", mExternalStorageManager.getCardId());
            prefsEditor.apply();
        }
    }

    void reloadState() {
        // first clear the playlist
        NowPlayingList nowPlayingList = mNowPlaying.getList();
        // Cleared up front, so a card mismatch leaves the list empty.
        nowPlayingList.clear();

        SharedPreferences preferences = mContext.getSharedPreferences("Music", Context.MODE_PRIVATE);
        int cardId = mExternalStorageManager.getCardId();
        if (preferences.contains("cardid")) {
            // When the key is missing, cardId keeps the current id and the check passes. For
            // example, a current id of 5 with no stored key restores the queue, but a stored id of
            // 7 skips it.
            cardId = preferences.getInt("cardid", ~cardId); // Bitwise complement to always fail check
        }

        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackEngine.reloadState(), cardId=" + cardId);
        if (cardId != mExternalStorageManager.getCardId()) {
            // Saved state is from a different sdcard - don't restore
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackEngine.reloadState(): invalid cardId=" + cardId +
                    " expected=" + mExternalStorageManager.getCardId());
        }
        else {
            MediaPlayerTransaction transaction = new MediaPlayerTransaction(this);
            // Both flags stop the commit from writing back the state that is being restored.
            transaction.setSkipSaveState();
            transaction.setSkipSaveQueue();
            String q = preferences.getString("queue", "");
            String h = preferences.getString("history", "");
            nowPlayingList.deserialize(q, h);
            // Shuffle state is reloaded before the position check, so it stays reloaded even if
            // the list is cleared below.
            mShuffle.reload(preferences);

            int pos = preferences.getInt("queuePos", 0);
            // Example: with 10 entries, positions 0 to 9 are accepted, and a stored pos of 10
            // takes the else branch.
            if (pos >= 0 && pos < nowPlayingList.size()) {
                transaction.setQueuePosition(pos);

                // restore seek position
                int seekPos = preferences.getInt("seekPos", 0);
                transaction.setSeekPosition(seekPos);

                CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackEngine: restored queue, pos=%d, seekPos=%d", pos,
                        seekPos);
                // Only this branch commits; an invalid position leaves the transaction unused.
                transaction.commit();
            }
            else {
                CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackEngine.reloadState(): invalid pos=" + pos +
                        " for list size=" + nowPlayingList.size());

                nowPlayingList.clear();
            }
        }
    }

    /**
     * Returns 0 when no seek position has been saved.
     */
    int getSavedSeekPos() {
        SharedPreferences preferences = mContext.getSharedPreferences("Music", Context.MODE_PRIVATE);
        return preferences.getInt("seekPos", 0);
    }

    void onStateChanged() {
        boolean playing = mPlayState.isPlaying();
        // Starts only when no live task exists, so repeated calls while playing do not stack
        // timers. Ticks come at 1, 4, 7 and so on seconds after play starts.
        if (playing && (mScheduleHandler == null || mScheduleHandler.isCancelled()))
        {
            // initial delay of 1 second, then every 3 seconds
            mScheduleHandler = scheduler.scheduleAtFixedRate(progressUpdater, 1, 3, TimeUnit.SECONDS);
        }
        else if (!playing && mScheduleHandler != null && !mScheduleHandler.isCancelled())
        {
            // Passing true may interrupt an update that is in progress, and clearing the handle
            // lets the next play start a new task.
            mScheduleHandler.cancel(true);
            mScheduleHandler = null;
        }

        // Sent on every state change, not only on track changes.
        LastFmPlugin.updateNowPlaying(mContext, mNowPlaying.getTrackInfo());

        // With no current track, the service goes idle and its notification is removed.
        if (mNowPlaying.getTrackInfo() == null) {
            moveServiceToIdle(true);
        }

        // update widget state
        mContext.getWidgetManager().refreshAllWidgets();

        mContext.getBillingManager();
        // The play count is updated only when the ad-removal plugin is not owned.
        if (!BillingManager.isOwned(mContext, StoreCatalogDefinition.Plugin.Ad_Removal)) {
            InterstitialAdManager.updatePlayCount(mContext);
        }
    }
}
