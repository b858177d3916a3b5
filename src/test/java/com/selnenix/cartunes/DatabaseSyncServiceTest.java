package com.selnenix.cartunes;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;

import com.selnenix.cartunes.data.CustomDatabaseManager;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.host.MediaStoreStandIn;
import com.selnenix.cartunes.voice.DatabaseRowNormalized.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The name database that voice search looks names up in, filled from the media store by the sync
 * service that the playback service starts.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseSyncServiceTest {

    /**
     * Runs the sync that the playback service asked for when it was created, as Android would.
     */
    public static void runRequestedSync(CarTunesApp app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (new ComponentName(app, DatabaseSyncService.class).equals(intent.getComponent())) {
                Robolectric.buildService(DatabaseSyncService.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }

    static int count(CustomDatabaseManager names) {
        Cursor cursor = names.query("normalized", null, null, null, null);
        int count = cursor == null ? 0 : cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    @Test
    public void addsNewNamesFromTheMediaStoreOnce() {
        CarTunesApp app = (CarTunesApp) RuntimeEnvironment.getApplication();
        CustomDatabaseManager names = new CustomDatabaseManager(app);
        names.open();
        MediaStoreStandIn.addTrack("/music/1.mp3", "Crazy in Love", "Beyoncé", "Dangerously in Love", 1, 236000);
        MediaStoreStandIn.addTrack("/music/2.mp3", "Halo!", "BEYONCE", "I Am... Sasha Fierce", 1, 261000);

        ServiceController<MediaPlaybackService> service = Robolectric.buildService(MediaPlaybackService.class).create();
        runRequestedSync(app);
        assertEquals("Beyoncé", names.doNormalizedNameSearch("beyonce", Type.ARTIST).getName());
        assertNotNull(names.doNormalizedNameSearch("i am sasha fierce", Type.ALBUM));
        assertNotNull(names.doNormalizedNameSearch("halo", Type.TITLE));
        // One artist (both spellings normalize alike), two albums, two titles.
        assertEquals(5, count(names));

        DatabaseSyncService.run(app);
        runRequestedSync(app);
        assertEquals(5, count(names));
        service.destroy();
    }
}
