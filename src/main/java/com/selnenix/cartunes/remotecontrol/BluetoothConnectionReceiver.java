/*
 * Acts on A2DP connection-state broadcasts. On connect it reads the "bluetoothAutostartSettings"
 * preference. "play" sends a PLAY command to the playback service, while "launch" and
 * "launch_play" both open the main activity with the "cartunes.autoplay.action" action. Any other
 * value, including the default "off", does nothing. Disconnects are only logged.
 */
package com.selnenix.cartunes.remotecontrol;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.activities.MainActivity;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.engine.MediaPlayerEvent;

/**
 * This class is responsible for starting the music engine in response to connections
 * with external devices like bluetooth headsets and car kits
 */
public class BluetoothConnectionReceiver extends BroadcastReceiver
{
    /**
     * The A2DP and profile constants used here need API level 11; the annotation marks that level
     * for lint.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED))
        {
            // A missing state extra gives -1, which matches neither branch.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
            if (BluetoothProfile.STATE_CONNECTED == state)
            {
                CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "BluetoothConnectionReceiver=CONNECTED");

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String setting = prefs.getString("bluetoothAutostartSettings", "off");

                if ("play".equals(setting))
                {
                    // The service command carries the SERVICECMD action and the event's enum name
                    // under CMDNAME, the same shape the media-button receiver sends.
                    Intent nowPlayingIntent = new Intent(context, MediaPlaybackService.class);

                    nowPlayingIntent.setAction(MediaPlaybackService.SERVICECMD);
                    nowPlayingIntent.putExtra(MediaPlaybackService.CMDNAME, MediaPlayerEvent.PLAY.name());
                    context.startService(nowPlayingIntent);
                }
                else if ("launch".equals(setting) ||
                         "launch_play".equals(setting))
                {
                    Intent nowPlayingIntent = new Intent(context, MainActivity.class);
                    // NEW_TASK is required to start an activity from a receiver's context, which
                    // is not an activity.
                    nowPlayingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    nowPlayingIntent.setAction("cartunes.autoplay.action");
                    context.startActivity(nowPlayingIntent);
                }
            }
            else if (state == BluetoothProfile.STATE_DISCONNECTED)
            {
                CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "BluetoothConnectionReceiver=DISCONNECTED");
            }
        }
    }
}
