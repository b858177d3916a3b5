package com.selnenix.cartunes.engine;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.plugins.PluginTestSupport;
import com.selnenix.cartunes.store.StoreCatalogDefinition;

import com.selnenix.cartunes.host.MediaStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback service as the UI drives it through its MediaPlayerConnection, on tracks in the
 * MediaStore stand-in, with Robolectric's MediaPlayer as the audio output.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    Application app;
    ServiceController<MediaPlaybackService> service;
    long a, b, c;
    /**
     * Names of the events received, in order.
     */
    List<String> heard = new ArrayList<>();
    MediaPlaybackListener listener = new MediaPlaybackListener() {
        @Override
        public void onConnected() {
            heard.add("connected");
        }

        @Override
        public void receive(PlayState.MediaPlaybackNotification what) {
            heard.add(what.name());
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Durations in ms: Alpha 200 s, Bravo 180 s, Charlie 150 s.
        a = MediaStoreStandIn.addTrack("/music/a.mp3", "Alpha", "Band", "First", 1, 200000);
        b = MediaStoreStandIn.addTrack("/music/b.mp3", "Bravo", "Band", "First", 2, 180000);
        c = MediaStoreStandIn.addTrack("/music/c.mp3", "Charlie", "Other", "Second", 1, 150000);
    }

    void startService() {
        // Created but not started; the tests control when it stops and comes back.
        service = Robolectric.buildService(MediaPlaybackService.class).create();
    }

    @After
    public void tearDown() {
        // The system stops the service once playback has stopped.
        MediaPlaybackEngine.getInstance().getController().stop();
        service.destroy();
    }

    static MediaPlayer player() {
        // Holds only while the native decoder is in use; the custom decoder test does not call
        // this.
        return ((DecoderManagerNative) MediaPlaybackEngine.getInstance().getMediaPlayer()).mMediaPlayer;
    }

    static void play(long seconds) {
        // Advances the main looper clock; the Robolectric MediaPlayer's position moves with it.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void playsAQueueAndResumesItInANewEngine() {
        startService();
        MediaPlayerConnection connection = new MediaPlayerConnection(app, listener);
        connection.onStart();
        // onConnected arrives during onStart itself, before any playback.
        assertEquals("[connected]", heard.toString());

        connection.playAll(app, new long[] {a, b, c}, 0);
        assertTrue(connection.isPlaying());
        assertEquals(a, connection.getAudioId());
        assertEquals("Alpha", connection.getTrackInfo().getTrackName());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        assertTrue(heard.contains("META_CHANGED") && heard.contains("PLAYSTATE_CHANGED"));
        // 5 s of play moves the position to 5000 ms.
        play(5);
        assertEquals(5000, connection.position());

        connection.doPauseResume();
        assertFalse(connection.isPlaying());
        // While paused the clock runs on but the position stays at 5000 ms.
        play(5);
        assertEquals(5000, connection.position());
        connection.doPauseResume();
        assertTrue(connection.isPlaying());

        connection.doNext();
        assertEquals(1, connection.getQueuePosition());
        assertEquals("Bravo", connection.getTrackInfo().getTrackName());
        assertEquals(180000, connection.getDuration());
        connection.doPrev();
        assertEquals(a, connection.getAudioId());
        connection.doNext();
        connection.seek(30000);
        // Runs the posted seek before seeking is finished.
        play(0);
        connection.finishSeeking();
        assertEquals(30000, connection.position());
        connection.doPauseResume();

        // A new engine starts where the old one stopped: same queue and track, paused at the seek.
        service.destroy();
        startService();
        assertArrayEquals(new long[] {a, b, c}, connection.getQueue());
        assertEquals(b, connection.getAudioId());
        assertFalse(connection.isPlaying());
        connection.doPauseResume();
        assertTrue(connection.isPlaying());
        play(1);
        // 30000 ms from the seek plus 1 s of play gives 31000.
        assertEquals(31000, connection.position());
    }

    /**
     * Lets the current track play to its end.
     */
    static void endTrack(MediaPlayerConnection connection) {
        // Whole seconds left, plus one to pass the end the integer division cuts off: 200000 ms
        // long at 5000 ms gives 195 + 1 = 196 s.
        play((connection.getDuration() - connection.position()) / 1000 + 1);
    }

    @Test
    public void shuffleAndRepeatModesChooseTheNextTrack() {
        startService();
        MediaPlayerConnection connection = new MediaPlayerConnection(app, listener);
        connection.onStart();

        // No shuffle, no repeat: the queue plays in order once.
        connection.playAll(app, new long[] {a, b, c}, 1);
        endTrack(connection);
        assertEquals(c, connection.getAudioId());
        endTrack(connection);
        assertFalse(connection.isPlaying());
        assertTrue(heard.contains("PLAYBACK_COMPLETE"));

        // Repeat all wraps to the start; repeat current plays the same track again.
        connection.cycleRepeat();
        assertEquals(ShuffleMode.REPEAT_ALL, connection.getRepeatMode());
        // Starting at Charlie makes the wrap to Alpha visible.
        connection.playAll(app, new long[] {a, b, c}, 2);
        endTrack(connection);
        assertEquals(a, connection.getAudioId());
        connection.cycleRepeat();
        assertEquals(ShuffleMode.REPEAT_CURRENT, connection.getRepeatMode());
        endTrack(connection);
        assertEquals(a, connection.getAudioId());
        assertTrue(connection.isPlaying());

        // Normal shuffle plays every track once in some order, then stops.
        connection.cycleRepeat();
        connection.toggleShuffle();
        assertEquals(ShuffleMode.SHUFFLE_NORMAL, connection.getShuffleMode());
        connection.playAll(app, new long[] {c, b, a}, 0);
        List<Long> played = new ArrayList<>();
        played.add(connection.getAudioId());
        endTrack(connection);
        played.add(connection.getAudioId());
        endTrack(connection);
        played.add(connection.getAudioId());
        assertTrue(played.containsAll(Arrays.asList(a, b, c)));
        endTrack(connection);
        assertFalse(connection.isPlaying());

        // Infinite shuffle fills the queue from the whole library and tops it up on each next.
        connection.toggleInfinitePlaylist();
        assertEquals(ShuffleMode.SHUFFLE_INFINITE, connection.getShuffleMode());
        assertTrue(connection.isPlaying());
        int size = connection.getQueue().length;
        // Longer than the three-track library, so tracks may repeat in it.
        assertTrue(size > 3);
        endTrack(connection);
        assertEquals(1, connection.getQueuePosition());
        // Each track change adds one track to the queue.
        assertEquals(size + 1, connection.getQueue().length);
        for (long id : connection.getQueue()) {
            assertTrue(id == a || id == b || id == c);
        }
    }

    @Test
    public void queueEditsKeepOrMoveTheCurrentTrack() {
        startService();
        MediaPlayerConnection connection = new MediaPlayerConnection(app, listener);
        // Adding to an empty queue starts playing the first added track.
        connection.addToCurrentPlaylist(app, new long[] {a, b});
        assertTrue(connection.isPlaying());
        assertEquals(a, connection.getAudioId());
        connection.addToCurrentPlaylist(app, new long[] {c});
        assertArrayEquals(new long[] {a, b, c}, connection.getQueue());
        assertEquals(a, connection.getAudioId());

        // Moving keeps the current track, wherever it goes.
        connection.moveQueueItem(0, 2);
        assertArrayEquals(new long[] {b, c, a}, connection.getQueue());
        assertEquals(2, connection.getQueuePosition());
        // Removing the current track plays another one.
        assertEquals(1, connection.removeTrack(a));
        assertArrayEquals(new long[] {b, c}, connection.getQueue());
        assertEquals(b, connection.getAudioId());
        assertTrue(connection.isPlaying());
    }

    /**
     * Plays a shuffled queue of five tracks up to its third, and returns the tracks in the order
     * heard.
     */
    List<Long> shuffleThreeOfFive(MediaPlayerConnection connection) {
        // Five tracks, so the order heard differs from the queue order often enough to matter.
        long d = MediaStoreStandIn.addTrack("/music/d.mp3", "Delta", "Other", "Second", 2, 160000);
        long e = MediaStoreStandIn.addTrack("/music/e.mp3", "Echo", "Other", "Second", 3, 150000);
        // From no shuffle, one toggle gives normal shuffle.
        connection.toggleShuffle();
        connection.playAll(app, new long[] {a, b, c, d, e}, 0);
        // This local list shadows the event list field.
        List<Long> heard = new ArrayList<>();
        heard.add(connection.getAudioId());
        for (int i = 0; i < 2; i++) {
            connection.doNext();
            heard.add(connection.getAudioId());
        }
        return heard;
    }

    @Test
    public void previousInShuffleWalksBackTheOrderHeard() {
        startService();
        MediaPlayerConnection connection = new MediaPlayerConnection(app, listener);
        List<Long> heard = shuffleThreeOfFive(connection);
        // Previous follows the order heard, not the queue order.
        connection.doPrev();
        assertEquals((long) heard.get(1), connection.getAudioId());
        connection.doPrev();
        assertEquals((long) heard.get(0), connection.getAudioId());
    }

    @Test
    public void aRecreatedEngineKeepsTheShufflePass() {
        startService();
        MediaPlayerConnection connection = new MediaPlayerConnection(app, listener);
        List<Long> heard = shuffleThreeOfFive(connection);
        // Paused before the destroy, so the new engine restores a paused state.
        connection.doPauseResume();

        service.destroy();
        startService();
        connection.doPauseResume();
        // The restored track is the third one heard.
        assertEquals((long) heard.get(2), connection.getAudioId());
        // The two tracks not heard yet play, then the pass is complete.
        for (int i = 0; i < 2; i++) {
            endTrack(connection);
            // Each track in the rest of the pass is one not heard before.
            assertFalse(heard.contains(connection.getAudioId()));
            heard.add(connection.getAudioId());
        }
        // Five of five heard: the pass ends and playback stops.
        endTrack(connection);
        assertFalse(connection.isPlaying());
    }

    @Test
    public void aListenerMayLeaveFromItsOwnCallback() {
        startService();
        MediaPlaybackListener leaving = new MediaPlaybackListener() {
            @Override
            public void onConnected() {}

            @Override
            public void receive(PlayState.MediaPlaybackNotification what) {
                // Removes itself while the event is still being dispatched.
                MediaPlaybackEventManager.removeListener(this);
            }
        };
        // This listener registers first and the leaving one after it, so removal happens
        // mid-dispatch.
        MediaPlayerConnection connection = new MediaPlayerConnection(app, listener);
        connection.onStart();
        MediaPlaybackEventManager.registerListener(leaving);
        connection.playAll(app, new long[] {a}, 0);
        // The event goes on to every listener, and is not lost.
        assertTrue(heard.contains("META_CHANGED") && heard.contains("PLAYSTATE_CHANGED"));
    }

    /**
     * With the custom decoder (MediaExtractor finds no track here), and the crossfade plugin on.
     */
    @Test
    public void customDecoderStopsOnAnUnreadableTrackAndFadesOutAtACrossfade() {
        // Crossfade window 8000 ms before the end, fade out over 4000 ms.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useCustomDecoder", true)
                .putString("transition_type", "Crossfade").putInt("crossfade_start", 8000)
                .putInt("fade_out_duration", 4000).commit();
        PluginTestSupport.buy(StoreCatalogDefinition.Plugin.Crossfade);
        startService();
        ((CarTunesApp) app).getPluginManager().setEnabled(StoreCatalogDefinition.Plugin.Crossfade, true, true);
        MediaPlayerConnection connection = new MediaPlayerConnection(app, listener);
        connection.playAll(app, new long[] {a, b}, 0);
        DecoderManagerCustom manager = (DecoderManagerCustom) MediaPlaybackEngine.getInstance().getMediaPlayer();
        final CustomDecoder first = manager.mMediaPlayer;
        // The custom decoder stops at once on these tracks; progress is then driven by hand.
        PluginTestSupport.waitFor(() -> !first.isPlaying());

        // 5 s before Alpha's end Bravo comes in, and Alpha fades out over 4 s.
        manager.mDecoderListener.onProgress(195000, 200000);
        assertEquals(b, connection.getAudioId());
        play(2);
        // 2 of the 4 s fade have passed, so the volume is near 0.5.
        assertEquals(0.5f, first.mVolume, 0.05f);
        play(3);
        // After 5 s, past the 4 s fade, the old player is released.
        assertEquals(null, manager.mPrevMediaPlayer);
    }

    @Test
    public void badTracksStopPlaybackAndUnknownCommandsLeaveItAsItWas() {
        startService();
        MediaPlayerConnection connection = new MediaPlayerConnection(app, listener);
        long broken = MediaStoreStandIn.addTrack("/music/broken.mp3", "Broken", "Band", "First", 3, 100000);
        // Setting this path as the data source throws an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/music/broken.mp3"), new IOException("unreadable"));
        connection.playAll(app, new long[] {broken, a}, 0);
        // A failed open stops playback instead of skipping to the next track.
        assertFalse(connection.isPlaying());
        // Runs the posted toast.
        play(0);
        TextView message = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView);
        assertEquals(app.getString(R.string.file_open_error), message.getText().toString());

        // Met later in a queue, it stops playback too: PLAY tries it again, and Next goes on.
        connection.playAll(app, new long[] {a, broken, b}, 0);
        connection.doNext();
        assertFalse(connection.isPlaying());
        Intent play = new Intent(MediaPlaybackService.SERVICECMD);
        play.putExtra(MediaPlaybackService.CMDNAME, "PLAY");
        service.withIntent(play).startCommand(0, 1);
        play(0);
        // Three failed opens: the first playAll, Next onto the broken track, and the PLAY retry.
        assertEquals(3, ShadowToast.shownToastCount());
        connection.doNext();
        assertTrue(connection.isPlaying());
        assertEquals(b, connection.getAudioId());

        connection.playAll(app, new long[] {a, b}, 0);
        // The start that MediaPlayerConnection sends, and commands the service does not know.
        service.withIntent(new Intent(app, MediaPlaybackService.class)).startCommand(0, 1);
        Intent unknown = new Intent(MediaPlaybackService.SERVICECMD);
        unknown.putExtra(MediaPlaybackService.CMDNAME, "REWIND");
        service.withIntent(unknown).startCommand(0, 2);
        // An intent with an action the service does not handle.
        service.withIntent(new Intent("com.example.OTHER")).startCommand(0, 3);
        assertTrue(connection.isPlaying());
        assertEquals(a, connection.getAudioId());
    }
}
