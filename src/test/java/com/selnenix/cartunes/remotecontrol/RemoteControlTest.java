/*
 * Robolectric tests that send playback commands from outside the app, as Android delivers them,
 * and check the state of the singleton playback engine, the home widget and the notification.
 * Robolectric records startService calls instead of running them. deliverServiceCommands therefore
 * idles the main looper and passes each recorded intent aimed at the playback service to its
 * controller, with a rising start id. Each test begins with two library tracks and a created
 * service; tearDown stops playback before destroying the service. One helper uses reflection on
 * non-public session members to call the media session binder's media-button entry.
 */
package com.selnenix.cartunes.remotecontrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.engine.MediaPlayerConnection;
import com.selnenix.cartunes.engine.PlayState;
import com.selnenix.cartunes.host.MediaStoreStandIn;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback commands from outside the app (media buttons, Bluetooth, home widgets, the
 * notification), sent as Android sends them and handed to the running playback service.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

    CarTunesApp app;
    ServiceController<MediaPlaybackService> service;
    /**
     * Raised before each startCommand, so every delivery gets a new start id, starting at 1.
     */
    int startId;
    /**
     * Media store ids of the two tracks: Alpha (200 s), then Bravo (180 s).
     */
    long a, b;

    @Before
    public void setUp() {
        app = (CarTunesApp) RuntimeEnvironment.getApplication();
        a = MediaStoreStandIn.addTrack("/music/a.mp3", "Alpha", "Band", "First", 1, 200000);
        b = MediaStoreStandIn.addTrack("/music/b.mp3", "Bravo", "Band", "First", 2, 180000);
        // The service is created but not started; start commands arrive only through
        // deliverServiceCommands.
        service = Robolectric.buildService(MediaPlaybackService.class).create();
    }

    @After
    public void tearDown() {
        // The system stops the service once playback has stopped.
        MediaPlaybackEngine.getInstance().getController().stop();
        service.destroy();
    }

    /**
     * Delivers the start intents sent to the playback service, as Android would.
     */
    void deliverServiceCommands() {
        // Idles first, so work posted to the main thread runs and records its start requests
        // before the queue is drained.
        ShadowLooper.idleMainLooper();
        Intent intent;
        // getNextStartedService removes each recorded intent, so the loop ends once the queue is
        // empty; intents for other components are skipped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (new ComponentName(app, MediaPlaybackService.class).equals(intent.getComponent())) {
                // withIntent sets the intent the controller passes on, and startCommand calls
                // onStartCommand with flags 0 and the next id.
                service.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    static boolean isPlaying() {
        return MediaPlaybackEngine.getInstance().getPlayState().isPlaying();
    }

    static long audioId() {
        // Id of the engine's current track, compared against a and b.
        return MediaPlaybackEngine.getInstance().getNowPlaying().getTrackInfo().getTrackId();
    }

    void pressMediaButton(int keyCode) {
        // A real key press is two broadcasts, down then up; the tests check that the pair acts
        // only once.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
            app.sendBroadcast(intent);
        }
        // Both broadcasts are sent before delivery, so any start intents they cause are handled
        // together.
        deliverServiceCommands();
    }

    @Test
    public void bluetoothAndMediaButtonsControlPlayback() {
        // A car kit connecting with autostart "play" starts playback, here from the whole library.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("bluetoothAutostartSettings", "play").commit();
        // Simulates an A2DP device connecting; with autostart set to play, this leads to playback
        // starting.
        Intent connected = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        connected.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        app.sendBroadcast(connected);
        deliverServiceCommands();
        assertTrue(isPlaying());

        // One press (down and up) of play/pause toggles once.
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(isPlaying());
        pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(isPlaying());
        // No listener and no onStart; the connection is used only to read the queue position.
        MediaPlayerConnection connection = new MediaPlayerConnection(app, null);
        // Queue index 0 is the first track; the next key moves it to 1.
        assertEquals(0, connection.getQueuePosition());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(1, connection.getQueuePosition());
        // Keys that are no playback command, and unplugging, as the system sends them.
        pressMediaButton(KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(isPlaying());
        // The system sends this broadcast when audio is about to leave headphones or a headset,
        // for example on unplugging; playback must stop.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        deliverServiceCommands();
        assertFalse(isPlaying());
    }

    @Test
    public void notificationAndWidgetShowTheTrackAndTheirButtonsAct() {
        // Before any track plays, the widget shows the welcome text.
        WidgetAbstract widget = app.getWidgetManager().getWidgetBasic();
        assertEquals(app.getString(R.string.widget_welcome_text), text(widget, R.id.trackname));

        // Playback is started on the controller directly, with no start intents, and the widget
        // and notification are read straight after.
        MediaPlaybackEngine.getInstance().getController().openAndPlay(new long[] {a, b}, 0);
        assertEquals("Alpha", text(widget, R.id.trackname));
        assertEquals("Band", text(widget, R.id.artistname));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric's notification manager shadow returns the notification posted under this id.
        Notification notification = shadowOf(notifications).getNotification(NotificationController.NOTIFICATION_ID);
        assertEquals("Alpha", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The widget's play button pauses.
        widget.getRemoteViews().apply(app, null).findViewById(R.id.control_play).performClick();
        deliverServiceCommands();
        assertFalse(isPlaying());

        // The notification's next button (its third action) goes to the next track.
        notification = shadowOf(notifications).getNotification(NotificationController.NOTIFICATION_ID);
        try {
            // send() throws a checked exception if the intent was cancelled; it is rethrown as a
            // test failure.
            notification.actions[2].actionIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        deliverServiceCommands();
        // After next, the engine is on b and playing, and the widget and notification both show
        // Bravo.
        assertEquals(b, audioId());
        assertTrue(isPlaying());
        assertEquals("Bravo", text(widget, R.id.trackname));
        notification = shadowOf(notifications).getNotification(NotificationController.NOTIFICATION_ID);
        assertEquals("Bravo", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    Notification notification() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getNotification(NotificationController.NOTIFICATION_ID);
    }

    @Test
    public void swipingThePausedNotificationAwayStopsTheService() throws Exception {
        MediaPlaybackEngine.getInstance().getController().openAndPlay(new long[] {a, b}, 0);
        MediaPlaybackEngine.getInstance().getController().pause();
        // deleteIntent is what the system sends when the user swipes the notification away.
        notification().deleteIntent.send();
        ShadowLooper.idleMainLooper();
        // Passes only if the service stopped itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Hands a media key to the app's media session as Android does, through the session's binder.
     */
    static void sendToSession(int action, int keyCode) throws Exception {
        // The members are looked up as declared members so non-public ones can be reached;
        // setAccessible below allows the reads and the call.
        Method getter = PlayState.class.getDeclaredMethod("getMyMediaSession");
        Field compat = MyMediaSession.class.getDeclaredField("mSession");
        Field binder = MediaSession.class.getDeclaredField("mCbStub");
        getter.setAccessible(true);
        compat.setAccessible(true);
        binder.setAccessible(true);
        // The chain runs from the engine's play state to its MyMediaSession, then to the compat
        // session inside it, then to the framework MediaSession that session wraps.
        Object session = ((MediaSessionCompat) compat.get(getter.invoke(MediaPlaybackEngine.getInstance().getPlayState()))).getMediaSession();
        Object stub = binder.get(session);
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
        // Calls the binder's onMediaButton with package android and zeros for the ids, the route a
        // key sent to the session takes; the looper is then idled so the session callback runs.
        stub.getClass().getMethod("onMediaButton", String.class, int.class, int.class, Intent.class, int.class, ResultReceiver.class)
                .invoke(stub, "android", 0, 0, intent, 0, null);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void buttonReleaseThroughTheMediaSessionActsOnce() throws Exception {
        // With bluetoothButtonUp set, a down followed by an up sent through the session must move
        // exactly one track, from a to b.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bluetoothButtonUp", true).commit();
        MediaPlaybackEngine.getInstance().getController().openAndPlay(new long[] {a, b}, 0);
        sendToSession(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        sendToSession(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(b, audioId());
    }

    @Test
    public void untickingTheThemedNotificationDropsItsLayout() {
        MediaPlaybackEngine.getInstance().getController().openAndPlay(new long[] {a, b}, 0);
        // The custom notification is on by default, so its content view uses the app's
        // notification layout.
        assertEquals(R.layout.notification_layout, notification().contentView.getLayoutId());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useCustomNotification", false).commit();
        // Idling lets the preference change be handled and the notification reposted.
        ShadowLooper.idleMainLooper();
        assertNull(notification().contentView);
    }

    @Test
    public void theStandardNotificationIsTheSessionsMediaNotification() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useCustomNotification", false).commit();
        MediaPlaybackEngine.getInstance().getController().openAndPlay(new long[] {a, b}, 0);
        Notification notification = notification();
        // Actions 1 and 2 are the ones shown when the media notification is collapsed.
        assertEquals(Notification.MediaStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertArrayEquals(new int[] {1, 2}, notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        // The attached session token links the notification to the app's media session.
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
    }

    /**
     * The text a home screen shows in the widget's views.
     */
    String text(WidgetAbstract widget, int viewId) {
        // Each call inflates the widget's current RemoteViews again, so the text reflects the
        // latest update.
        View view = widget.getRemoteViews().apply(app, null);
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }
}
