package com.selnenix.cartunes.plugins;

import static com.selnenix.cartunes.plugins.PluginTestSupport.app;
import static com.selnenix.cartunes.plugins.PluginTestSupport.buy;
import static com.selnenix.cartunes.plugins.PluginTestSupport.connectAndPlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CrossfadePluginTest
{
    /**
     * Written by playTwoWithCrossfade, so the tests can compare the connection's audio id with
     * each track's id.
     */
    static long a, b;

    /**
     * With transition_type Crossfade the next track starts crossfade_start
     * before the end, fading in over fade_in_duration while the ending one fades out over
     * fade_out_duration.
     */
    @Test
    public void endingTrackFadesOutWhileTheNextFadesIn()
    {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Set before any player exists, so every player's shadow is recorded in creation order and
        // the last entry is always the newest player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MediaPlayerConnection connection = playTwoWithCrossfade();
        ShadowMediaPlayer ending = players.get(players.size() - 1);

        // 11.9 s is just before the crossfade point at 20 − 8 = 12 s, so Alpha is still alone and
        // at full volume.
        play(11900);
        assertEquals(a, connection.getAudioId());
        assertEquals(1f, ending.getLeftVolume(), 0.001f);

        // 12 s in, 8 s before its end, Bravo starts; 2 s later it is at full volume, Alpha at half.
        play(2100);
        assertEquals(b, connection.getAudioId());
        ShadowMediaPlayer next = players.get(players.size() - 1);
        assertNotEquals(ending, next);
        assertEquals(State.STARTED, ending.getState());
        // 14 s is 2 s into the 4 s fade-out that began at 12 s: 1 − 2/4 = 0.5.
        assertEquals(0.5f, ending.getLeftVolume(), 0.05f);
        assertEquals(State.STARTED, next.getState());
        assertEquals(1f, next.getLeftVolume(), 0.001f);

        // After the 4 s fade-out Alpha is let go.
        play(2200);
        assertNotEquals(State.STARTED, ending.getState());
        assertEquals(State.STARTED, next.getState());
    }

    /**
     * A pause while the next track fades in holds: the fade-in goes no further.
     */
    @Test
    public void pauseDuringTheFadeInHolds()
    {
        MediaPlayerConnection connection = playTwoWithCrossfade();
        // 12.5 s is 0.5 s into Bravo's 2 s fade-in; the 3 s after the pause would reach past its
        // end if the pause did not hold.
        play(12500);
        connection.doPauseResume();
        play(3000);
        assertFalse(connection.isPlaying());
    }

    /**
     * Alpha and Bravo, 20 s each, play with the crossfade plugin bought and on: starting 8 s
     * before the end, 2 s of fade-in and 4 s of fade-out.
     */
    static MediaPlayerConnection playTwoWithCrossfade()
    {
        // commit writes synchronously, so the service created below already finds these settings.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("transition_type", "Crossfade")
                .putInt("crossfade_start", 8000).putInt("fade_out_duration", 4000).putInt("fade_in_duration", 2000).commit();
        a = MediaStoreStandIn.addTrack("/music/a.mp3", "Alpha", "Band", "First", 1, 20000);
        b = MediaStoreStandIn.addTrack("/music/b.mp3", "Bravo", "Band", "First", 2, 20000);
        buy(Plugin.Crossfade);
        Robolectric.buildService(MediaPlaybackService.class).create();
        assertTrue(app().getPluginManager().setEnabled(Plugin.Crossfade, true, true));
        MediaPlayerConnection connection = connectAndPlay(a, b);
        return connection;
    }

    private static void play(long millis)
    {
        // Moves the main looper's clock forward and runs everything that falls due on the way;
        // this is the playback time the tests step through.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
