package com.selnenix.cartunes.engine;

import android.view.KeyEvent;

/**
 * Playback commands that reach the service from outside the UI: media buttons, widgets, the
 * notification and Bluetooth. Each one travels either by name (the CMDNAME extra of a SERVICECMD
 * intent) or as its own intent action.
 */
public enum MediaPlayerEvent {
    NEXT,
    PREVIOUS,
    PLAY,
    TOGGLE_PAUSE,
    PAUSE,
    STOP,
    VOICE_PAUSE_RESUME,
    EXIT;

    /**
     * fromAction strips this prefix to get the name back, so an action is this prefix plus the
     * constant's name. Renaming a constant changes its action.
     */
    private static final String ACTION_PREFIX = "com.selnenix.cartunes.mediaplayerevent.";

    /**
     * The intent action that carries this event, distinct for each event.
     */
    public String getIntentAction() {
        return ACTION_PREFIX + name();
    }

    /**
     * Returns null for null or an action that is not an event's.
     */
    public static MediaPlayerEvent fromAction(String action) {
        if (action != null && action.startsWith(ACTION_PREFIX)) {
            // For example, the prefix followed by "PLAY" gives PLAY.
            return fromName(action.substring(ACTION_PREFIX.length()));
        }
        return null;
    }

    /**
     * Returns null for null or an unknown name.
     */
    public static MediaPlayerEvent fromName(String name) {
        // A scan rather than valueOf: valueOf throws on null or an unknown name, but this returns
        // null.
        for (MediaPlayerEvent event : values()) {
            if (event.name().equals(name)) {
                return event;
            }
        }
        return null;
    }

    /**
     * Maps a media key to its event; null for keys that are no playback command.
     */
    public static MediaPlayerEvent fromKeyEvent(KeyEvent key) {
        // Only the key code is read, not whether the key went down or up. The key must not be
        // null.
        switch (key.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return NEXT;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return PREVIOUS;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            // A headset's single button toggles, like play/pause.
            case KeyEvent.KEYCODE_HEADSETHOOK:
                return TOGGLE_PAUSE;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return PLAY;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return PAUSE;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return STOP;
            default:
                return null;
        }
    }
}
