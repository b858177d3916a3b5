package com.selnenix.cartunes.engine;

/**
 * Interface that all playback event handlers must implement to
 * receive notifications from the MediaPlaybackService.
 *
 * WARNING: onConnected can be called immediately on registration, when an
 * engine already exists.
 */
public interface MediaPlaybackListener {
    /**
     * The MediaPlaybackService has started and a new
     * MediaPlaybackEngine is initialized.
     */
    void onConnected();

    /**
     * Notification that something has changed within the engine
     */
    void receive(PlayState.MediaPlaybackNotification what);
}
