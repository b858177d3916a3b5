/*
 * Turns system audio broadcasts into playback-service commands. When audio becomes noisy, such as
 * a headset being unplugged, it sends PAUSE. For media-button key events, it maps the key to a
 * player event and logs it. It then sends the command on the key-down or key-up edge, as the
 * "bluetoothButtonUp" preference selects, and consumes ordered broadcasts so lower-priority
 * receivers don't also react.
 */
package com.selnenix.cartunes.remotecontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.engine.MediaPlayerEvent;

public class MediaButtonIntentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String intentAction = intent.getAction();
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction))
        {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaButtonIntentReceiver: ACTION_AUDIO_BECOMING_NOISY");
            // Sends PAUSE only when an engine instance exists or the service reports being in use,
            // so the service is not started just to pause nothing.
            if (MediaPlaybackEngine.getInstance() != null || MediaPlaybackService.isServiceInUse())
            {
                Intent nowPlayingIntent = new Intent(context, MediaPlaybackService.class);

                nowPlayingIntent.setAction(MediaPlaybackService.SERVICECMD);
                nowPlayingIntent.putExtra(MediaPlaybackService.CMDNAME, MediaPlayerEvent.PAUSE.name());
                context.startService(nowPlayingIntent);
            }
        }
        else if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction))
        {
            // The key event may be absent; that case is only logged.
            KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (key == null)
            {
                CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaButtonIntentReceiver: ACTION_MEDIA_BUTTON=null");
            }
            else
            {
                // A null command means the key has no mapping; such events are logged but neither
                // forwarded nor aborted, so other receivers still get them.
                MediaPlayerEvent command = MediaPlayerEvent.fromKeyEvent(key);

                // Stays null for any other key action and is logged that way.
                String buttonState = null;
                if (key.getAction() == KeyEvent.ACTION_DOWN)
                    buttonState = "ACTION_DOWN";
                else if (key.getAction() == KeyEvent.ACTION_UP)
                    buttonState = "ACTION_UP";
                else if (key.getAction() == KeyEvent.ACTION_MULTIPLE)
                    buttonState = "ACTION_MULTIPLE";

                CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, ">>>>>>>>>>>>> MediaButtonIntentReceiver: MEDIA_BUTTON=%s %s (raw=%d)", (command == null) ? "" : command.name(), buttonState, key.getKeyCode());

                if (command != null)
                {
                    // Each press produces a down and an up event, so acting on one edge keeps a
                    // press from firing twice. The default false acts on ACTION_DOWN and true acts
                    // on ACTION_UP. Mapped events on the other edge are still aborted below.
                    if (key.getAction() == (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bluetoothButtonUp", false) ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN))
                    {
                        Intent nowPlayingIntent = new Intent(context, MediaPlaybackService.class);

                        // build an intent for the service command
                        nowPlayingIntent.setAction(MediaPlaybackService.SERVICECMD);
                        nowPlayingIntent.putExtra(MediaPlaybackService.CMDNAME, command.name());
                        context.startService(nowPlayingIntent);
                    }
                    // abortBroadcast applies only to ordered broadcasts, and the catch keeps any
                    // exception it throws from escaping onReceive.
                    if (isOrderedBroadcast())
                    {
                        try
                        {
                            abortBroadcast();
                        }
                        catch(Exception ex)
                        {
                            // ignored
                        }
                    }
                }
            }
        }
    }
}
