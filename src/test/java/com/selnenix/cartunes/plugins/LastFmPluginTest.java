package com.selnenix.cartunes.plugins;

import static com.selnenix.cartunes.plugins.PluginTestSupport.app;
import static com.selnenix.cartunes.plugins.PluginTestSupport.buy;
import static com.selnenix.cartunes.plugins.PluginTestSupport.connectAndPlay;
import static com.selnenix.cartunes.plugins.PluginTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.engine.MediaPlayerConnection;
import com.selnenix.cartunes.host.LastFmStandIn;
import com.selnenix.cartunes.host.MediaStoreStandIn;
import com.selnenix.cartunes.store.StoreCatalogDefinition.Plugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LastFmPluginTest
{
    /**
     * A new instance for each test; it holds the registered user and records the API calls it
     * receives.
     */
    LastFmStandIn mLastFm;

    @Before
    public void startLastFm() throws Exception
    {
        mLastFm = new LastFmStandIn();
        mLastFm.install(app());
        // The password and session key here must match what login() saves and what the now-playing
        // check expects; any other password, as in the second test, gets no session.
        mLastFm.addUser("driver", "secret", "SESSION-1");
    }

    @After
    public void stopLastFm()
    {
        mLastFm.stop();
    }

    /**
     * The purchase refresh logs in with the saved account; then each track is
     * announced as now playing, and a track played to its end is scrobbled.
     */
    @Test
    public void playedTracksAreAnnouncedAndScrobbled() throws Exception
    {
        login("secret");
        // Login runs off the main thread, so the looper is pumped until the plugin reports a
        // session; the enable request below is refused without one.
        waitFor(() -> LastFmPlugin.isLoggedIn(app()));
        assertTrue(app().getPluginManager().setEnabled(Plugin.Last_FM_Scrobble, true, true));
        // Both tracks last 40000 ms, so idling 41 s below carries Alpha past its end.
        long a = MediaStoreStandIn.addTrack("/music/a.mp3", "Alpha", "Band", "First", 1, 40000);
        long b = MediaStoreStandIn.addTrack("/music/b.mp3", "Bravo", "Band", "First", 2, 40000);
        // The playback service must exist before connectAndPlay connects to it.
        Robolectric.buildService(MediaPlaybackService.class).create();
        MediaPlayerConnection connection = connectAndPlay(a, b);

        // awaitCall takes the method name, the zero-based index among calls with that name, and a
        // timeout in milliseconds.
        Map<String, String> nowPlaying = mLastFm.awaitCall("track.updateNowPlaying", 0, 60000);
        assertEquals("Alpha", nowPlaying.get("track"));
        assertEquals("Band", nowPlaying.get("artist"));
        assertEquals("SESSION-1", nowPlaying.get("sk"));

        // Moves the main looper clock 41 s, past Alpha's 40 s length, so the track ends and Bravo
        // starts.
        ShadowLooper.idleMainLooper(41, TimeUnit.SECONDS);
        Map<String, String> scrobble = mLastFm.awaitCall("track.scrobble", 0, 60000);
        assertEquals("Alpha", scrobble.get("track"));
        assertEquals("First", scrobble.get("album"));
        // Index 1 is the second now-playing call, the one for Bravo after Alpha finished.
        assertEquals("Bravo", mLastFm.awaitCall("track.updateNowPlaying", 1, 60000).get("track"));
        // Pausing and resuming the same track announces nothing new.
        connection.doPauseResume();
        connection.doPauseResume();
        // A short 500 ms wait; null means no third now-playing call arrived within it.
        assertNull(mLastFm.awaitCall("track.updateNowPlaying", 2, 500));
    }

    /** A login Last.fm refuses leaves no session, so scrobbling cannot be switched on. */
    @Test
    public void withoutASessionScrobblingStaysOff() throws Exception
    {
        login("wrong");
        assertNotNull(mLastFm.awaitCall("auth.getMobileSession", 0, 60000));
        // AsyncTask's shared pool is cast so getActiveCount can be read; waiting for zero active
        // workers lets the refused login finish before the session is checked.
        final ThreadPoolExecutor workers = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> workers.getActiveCount() == 0);

        assertFalse(LastFmPlugin.isLoggedIn(app()));
        // The refusal is also reported as a toast carrying the no-session message.
        assertFalse(app().getPluginManager().setEnabled(Plugin.Last_FM_Scrobble, true, true));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app().getString(R.string.scrobble_enable_no_session), toastText());
    }

    private void login(String password)
    {
        // commit() writes synchronously, so the account is stored before buy() starts the refresh
        // that logs in with it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("lastfm_username", "driver")
                .putString("lastfm_password", password).commit();
        buy(Plugin.Last_FM_Scrobble);
    }

    private static String toastText()
    {
        // The toast carries a custom view, so its message is read from the TextView with this id.
        android.view.View view = ShadowToast.getLatestToast().getView();
        return ((android.widget.TextView) view.findViewById(R.id.textView)).getText().toString();
    }
}
