package com.selnenix.cartunes.engine;

import com.selnenix.cartunes.CarTunesApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Manager that sends notifications to all registered MediaPlaybackListener
 * instances.
 *
 */
public class MediaPlaybackEventManager {

    static List<WeakReference<MediaPlaybackListener>> LISTENERS =
            new ArrayList<WeakReference<MediaPlaybackListener>>();

    /**
     * Counts only referents that are still alive; cleared references stay in the list until
     * removeListener() prunes them.
     */
    static synchronized int getListenerCount() {
        if (LISTENERS.size() == 0) {
            return 0;
        }

        int count = 0;

        for (WeakReference<MediaPlaybackListener> w : LISTENERS) {
            if (w.get() != null) {
                count += 1;
            }
        }

        return count;
    }

    /**
     * Registration, removal, send() and notifyConnected() share the lock; the latter two iterate
     * over a copy, so a listener may register or unregister from within its callback.
     */
    public static synchronized void registerListener(MediaPlaybackListener listener) {
        if (listener != null) {
            MediaPlaybackEventManager.LISTENERS.add(
                    new WeakReference<MediaPlaybackListener>(listener));

            // if an engine already exists and the service is running in the background,
            // immediately trigger the ready hooks
            if (MediaPlaybackEngine.getInstance() != null) {
                // Called while the lock is held and before the service is notified.
                listener.onConnected();
            }

            // notify service that listeners status has changed
            notifyServiceOfListeners();
        }
    }

    public static synchronized void removeListener(MediaPlaybackListener listener) {
        if (listener != null) {
            Iterator<WeakReference<MediaPlaybackListener>> iterator = LISTENERS.iterator();
            while (iterator.hasNext()) {
                WeakReference<MediaPlaybackListener> w = iterator.next();
                // Cleared references are pruned during any removal, as well as every entry equal
                // to the listener.
                if (w.get() == null || listener.equals(w.get())) {
                    // remove garbage collected receivers as well
                    iterator.remove();
                }
            }

            // notify service that listeners status has changed
            notifyServiceOfListeners();
        }
    }

    /**
     * Fire an event message to all receivers
     */
    static synchronized void send(PlayState.MediaPlaybackNotification what) {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackEventManager.send(): " + what.name());
        for (WeakReference<MediaPlaybackListener> weakRef : new ArrayList<WeakReference<MediaPlaybackListener>>(LISTENERS)) {
            MediaPlaybackListener listener = weakRef.get();
            if (listener != null) {
                listener.receive(what);
            }
        }
    }

    static synchronized void notifyConnected() {
        for (WeakReference<MediaPlaybackListener> weakRef : new ArrayList<WeakReference<MediaPlaybackListener>>(LISTENERS)) {
            MediaPlaybackListener listener = weakRef.get();
            if (listener != null) {
                listener.onConnected();
            }
        }
    }

    private static void notifyServiceOfListeners() {
        MediaPlaybackEngine engine = MediaPlaybackEngine.getInstance();
        if (engine != null) {
            engine.onListenersUpdated();
        }

    }
}
