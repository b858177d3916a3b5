/*
 * Tests drive the VoiceSearch activity as a user would. setUp adds three tracks to the media
 * store, creates the playback service, runs the requested database sync and registers a speech
 * recognizer so the recognize intent resolves. say() launches the activity from a voice command,
 * checks that it asked for speech recognition, feeds the phrases back as a successful result and
 * runs the main looper. Each test then checks the engine's play state and queue, the latest toast
 * and whether the activity is finishing. tearDown stops playback before it destroys the service.
 */
package com.selnenix.cartunes.voice;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.DatabaseSyncServiceTest;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.VoiceSearch;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.engine.MediaPlayerConnection;
import com.selnenix.cartunes.host.MediaStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Voice search as a person uses it: the VoiceSearch activity opens the recognizer, and the phrases
 * it returns are looked up in the media store and the name database.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest {

    CarTunesApp app;
    ServiceController<MediaPlaybackService> service;
    /**
     * Media store ids returned by addTrack, used to check the queue in
     * playArtistPlaysThatArtistsTracks.
     */
    long crazy, halo, other;

    @Before
    public void setUp() {
        app = (CarTunesApp) RuntimeEnvironment.getApplication();
        other = MediaStoreStandIn.addTrack("/music/0.mp3", "Love Song", "Other Band", "Songs", 1, 200000);
        halo = MediaStoreStandIn.addTrack("/music/2.mp3", "Halo", "Beyoncé", "I Am... Sasha Fierce", 1, 261000);
        // Halo is added before Crazy in Love, yet the playArtist test expects the queue as crazy
        // then halo.
        crazy = MediaStoreStandIn.addTrack("/music/1.mp3", "Crazy in Love", "Beyoncé", "Dangerously in Love", 1, 236000);
        service = Robolectric.buildService(MediaPlaybackService.class).create();
        // Runs after the tracks and the service exist, so the sync sees all three tracks.
        DatabaseSyncServiceTest.runRequestedSync(app);
        // The device has a speech recognizer.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new android.content.pm.ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.recognizer";
        recognizer.activityInfo.name = "Recognizer";
        // The recognizer's package and class names matter only in that some activity resolves the
        // intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
    }

    @After
    public void tearDown() {
        // The system stops the service once playback has stopped.
        MediaPlaybackEngine.getInstance().getController().stop();
        service.destroy();
    }

    /**
     * Starts voice search from a voice command and answers the recognizer with the phrases.
     */
    VoiceSearch say(String... phrases) {
        // setup() takes the activity through create, start and resume, so by the time it returns
        // it has already asked for the recognizer.
        VoiceSearch activity = Robolectric.buildActivity(VoiceSearch.class,
                new Intent(Intent.ACTION_VOICE_COMMAND)).setup().get();
        // getNextStartedActivityForResult gives null if the activity started nothing for a result,
        // and the next line then fails with an exception.
        Intent recognizer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        Intent results = new Intent();
        results.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(phrases)));
        // The shadow matches this intent to its request code and passes RESULT_OK and the phrase
        // list to onActivityResult.
        shadowOf(activity).receiveResult(recognizer, Activity.RESULT_OK, results);
        // Runs the work the activity posted, so the lookup and any playback finish before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void playArtistPlaysThatArtistsTracks() {
        // The recognizer spells the name without its accent; the name database knows it.
        VoiceSearch activity = say("Play artist Beyonce", "play artist be on say");
        assertTrue(MediaPlaybackEngine.getInstance().getPlayState().isPlaying());
        // Only the two Beyoncé tracks are queued; the Other Band track is left out.
        assertArrayEquals(new long[] {crazy, halo}, new MediaPlayerConnection(app, null).getQueue());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPhraseWithNoMatchShowsTheNoResultsMessage() {
        // No track, artist or album matches these words.
        VoiceSearch activity = say("play artist zzyzx quux");
        assertFalse(MediaPlaybackEngine.getInstance().getPlayState().isPlaying());
        // The toast uses a custom view, so its text is read from the view's R.id.textView; with no
        // toast shown, getLatestToast gives null.
        TextView message = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView);
        assertEquals(app.getString(R.string.voice_search_no_results), message.getText().toString());
        // On no results the activity stays open, unlike the playArtist case, where it finishes.
        assertFalse(activity.isFinishing());
    }
}
