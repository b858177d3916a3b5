package com.selnenix.cartunes.plugins;

import static com.selnenix.cartunes.plugins.PluginTestSupport.app;
import static com.selnenix.cartunes.plugins.PluginTestSupport.buy;
import static com.selnenix.cartunes.plugins.PluginTestSupport.connectAndPlay;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.engine.MediaPlayerConnection;
import com.selnenix.cartunes.host.MediaStoreStandIn;
import com.selnenix.cartunes.store.StoreCatalogDefinition.Plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerPluginTest
{
    /**
     * The sleep timer, started for the set minutes, fades the playback out and stops it when
     * the time is up; a timer cancelled before then leaves the playback alone.
     */
    @Test
    public void stopsPlaybackWhenTheTimeIsUpUnlessCancelled()
    {
        // A timer of 2 minutes. commit makes it readable at once.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("plugin_sleep_timer_minutes", 2).commit();
        // 30 minutes long, so the track cannot end during the few minutes this test moves the
        // clock.
        long track = MediaStoreStandIn.addTrack("/music/long.mp3", "Long", "Band", "First", 1, 30 * 60 * 1000);
        buy(Plugin.Sleep_Timer);
        ServiceController<MediaPlaybackService> service = Robolectric.buildService(MediaPlaybackService.class).create();
        MediaPlayerConnection connection = connectAndPlay(track);
        PluginManager plugins = app().getPluginManager();

        assertTrue(plugins.setEnabled(Plugin.Sleep_Timer, true, true));
        minutes(1);
        // Cancelled 1 minute into the 2, and the 3 minutes after it pass the 2-minute mark, so
        // playback must go on.
        assertFalse(plugins.setEnabled(Plugin.Sleep_Timer, false, true));
        minutes(3);
        assertTrue(connection.isPlaying());

        assertTrue(plugins.setEnabled(Plugin.Sleep_Timer, true, true));
        // 1.9 minutes is 114 s, 6 s before the timer is due.
        minutes(1.9);
        assertTrue(connection.isPlaying());
        // Time is up at 2 minutes; the fade-out then takes 10 s.
        minutes(0.1 + 0.2);
        assertFalse(connection.isPlaying());
        // Once it has fired, the timer switches its plugin off.
        assertFalse(plugins.isEnabled(Plugin.Sleep_Timer));

        // A timer pending when the engine goes away is let go with it.
        assertTrue(plugins.setEnabled(Plugin.Sleep_Timer, true, true));
        // The timer is still pending here, since no time has passed.
        service.destroy();
        assertFalse(plugins.isEnabled(Plugin.Sleep_Timer));
    }

    private static void minutes(double minutes)
    {
        // The cast drops any fraction of a millisecond.
        ShadowLooper.idleMainLooper((long) (minutes * 60000), TimeUnit.MILLISECONDS);
    }
}
