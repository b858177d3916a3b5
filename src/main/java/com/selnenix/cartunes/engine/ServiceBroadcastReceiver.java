/*
 * Handles two broadcast actions. A widget-refresh request names a widget class, which is loaded by
 * reflection and passed to the widget manager. A kill-service request stops the playback engine's
 * service, but only while nothing is playing. Any other action is logged and does nothing.
 */
package com.selnenix.cartunes.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.remotecontrol.WidgetManager;

/**
 * Listens for events to handle broadcast service calls.
 *
 */
public class ServiceBroadcastReceiver extends BroadcastReceiver {

    public static final String KILL_SERVICE
        = "com.diabolicalsoftware.cartunes.killmusicservice";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        CarTunesApp.log(LogLevel.VERBOSE, "ServiceBroadcastReceiver.onReceive(), action="
            + intent.getAction());

        if (WidgetManager.WIDGET_UPDATE_ACTION.equals(intent.getAction())) {
            final String widgetName = intent.getStringExtra(WidgetManager.WIDGET_UPDATE_CLASS);
            try {
                // The extra is taken as a fully qualified class name; an unknown name is reported
                // through sendException instead of being thrown.
                final Class widgetClass = Class.forName(widgetName);
                CarTunesApp.getApplication(context).getWidgetManager().refreshWidgetType(widgetClass);
            } catch (ClassNotFoundException ex) {
                CarTunesApp.sendException(ex);
            }
            // Returning here keeps a widget intent from reaching the kill check below.
            return;
        }

        if (KILL_SERVICE.equals(intent.getAction())) {
            MediaPlaybackEngine engine = MediaPlaybackEngine.getInstance();
            // A null engine means there is nothing to stop.
            if (engine != null) {
                // Skipping the stop while playing keeps this broadcast from cutting off active
                // playback.
                if (!engine.getPlayState().isPlaying()) {
                    engine.stopService();
                }
            }
        }
    }
}
