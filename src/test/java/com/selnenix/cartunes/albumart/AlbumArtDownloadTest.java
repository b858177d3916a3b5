/*
 * Checks the album art download plugin end to end. A LastFmStandIn installed before each test
 * answers album lookups, MediaStoreStandIn supplies tracks, and buy unlocks the plugin. Each test
 * drives AlbumArtManager directly or through an AlbumArtLazyView, then waits on the manager's
 * queue, its URL download task or the view's drawable. It then checks what AlbumArtDatabaseManager
 * recorded for the artist and album pair. A new lookup server is created and installed in start
 * and stopped in stop, so no test shares one with another.
 */
package com.selnenix.cartunes.albumart;

import static com.selnenix.cartunes.plugins.PluginTestSupport.app;
import static com.selnenix.cartunes.plugins.PluginTestSupport.buy;
import static com.selnenix.cartunes.plugins.PluginTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;

import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.host.LastFmStandIn;
import com.selnenix.cartunes.host.MediaStoreStandIn;
import com.selnenix.cartunes.store.StoreCatalogDefinition.Plugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

/**
 * Native graphics mode makes Bitmap compress, decode and getPixel work on real pixel data, which
 * every red-pixel check here relies on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumArtDownloadTest
{
    /**
     * Serves Last.fm calls for one test; it is created in start and stopped in stop.
     */
    LastFmStandIn mLastFm;

    @Before
    public void start() throws Exception
    {
        mLastFm = new LastFmStandIn();
        mLastFm.install(app());
    }

    @After
    public void stop()
    {
        mLastFm.stop();
    }

    /**
     * Bought while the app runs, the plugin looks up missing art at once; switched off in its
     * settings, it looks up no more.
     */
    @Test
    public void purchaseAndSwitchTakeEffectAtOnce()
    {
        final AlbumArtManager manager = AlbumArtManager.getInstance(app());
        // The listener comes from a real AlbumArtLazyView, so lookup results are delivered the way
        // the app's views receive them.
        AlbumArtListener listener = new AlbumArtLazyView(app()).mAlbumArtLookupListener;
        buy(Plugin.Album_Art_Download);
        manager.fetchUrlAndDisplay(listener, "Band", "First");
        // A non-empty queue right after the call shows the lookup was queued at once, with no
        // restart after the purchase just made.
        assertFalse(manager.queue.isEmpty());
        waitFor(() -> manager.queue.isEmpty());

        // Switching the plugin off through PluginManager must stop new lookups immediately, so the
        // next fetch leaves the queue empty.
        app().getPluginManager().setEnabled(Plugin.Album_Art_Download, false, true);
        manager.fetchUrlAndDisplay(listener, "Band", "Second");
        assertTrue(manager.queue.isEmpty());
    }

    /**
     * A lookup with no artist name is asked once and settled; an image address with an escaped
     * character is taken as Last.fm gives it.
     */
    @Test
    public void lookupsWithoutArtistOrWithEscapedAddressSettle() throws Exception
    {
        final AlbumArtManager manager = AlbumArtManager.getInstance(app());
        AlbumArtListener listener = new AlbumArtLazyView(app()).mAlbumArtLookupListener;
        // The fourth argument is the image address the server reports for this album, here ending
        // in an escaped space, %20.
        mLastFm.addAlbum("Band", "Live", redPng(), "?name=Live%20Set");
        buy(Plugin.Album_Art_Download);
        // A lookup with a null artist must still be settled: the queue drains, and awaitCall then
        // returns null, so no further album.getInfo call follows.
        manager.fetchUrlAndDisplay(listener, null, "Demos");
        waitFor(() -> manager.queue.isEmpty());
        assertNull(mLastFm.awaitCall("album.getInfo", 1, 1000));

        manager.fetchUrlAndDisplay(listener, "Band", "Live");
        // The wait also covers mAlbumArtUrlDownloadTask, since an empty queue alone does not show
        // that the lookup has finished.
        waitFor(() -> manager.queue.isEmpty() && manager.mAlbumArtUrlDownloadTask == null);
        // The stored address keeps %20 exactly as Last.fm gave it, without decoding it.
        assertTrue(AlbumArtDatabaseManager.getInstance(app()).getAlbumArtRow("Band", "Live").getLastFmUrl().endsWith("?name=Live%20Set"));
    }

    /**
     * A list row bound again to the same item, or to an item without art info and back, shows
     * the art found for it.
     */
    @Test
    public void reboundRowsShowTheirArt() throws Exception
    {
        mLastFm.addAlbum("Band", "First", redPng());
        long track = MediaStoreStandIn.addTrack("/music/a.mp3", "Alpha", "Band", "First", 1, 200000);
        buy(Plugin.Album_Art_Download);
        final AlbumArtLazyView view = new AlbumArtLazyView(app());
        // The wrapper carries the artist and album names the lookup uses for this track.
        AlbumArtUtils.AlbumSongIdWrapper wrapper = new AlbumArtUtils.AlbumSongIdWrapper(-1, track, "Band", "First");
        view.setAlbumArt(MediaLibraryActivity.Type.Track, track, wrapper);
        waitFor(() -> showsRed(view));
        // The row is bound to another id with no art info, then back to the track, which must show
        // the red cover again.
        view.setAlbumArt(MediaLibraryActivity.Type.Track, track + 1, null);
        view.setAlbumArt(MediaLibraryActivity.Type.Track, track, wrapper);
        waitFor(() -> showsRed(view));

        // As the artists list binds its row.
        Cursor cursor = app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media.ARTIST_ID}, MediaStore.Audio.Media._ID + "=" + track, null, null);
        // The artist id is read from the media store, so the row is bound with the same id the
        // artists list would pass.
        cursor.moveToFirst();
        long artist = cursor.getLong(0);
        cursor.close();
        view.setAlbumArt(MediaLibraryActivity.Type.Artist, artist);
        waitFor(() -> showsRed(view));
        // A second bind to the same artist is checked with no wait, so the art must stay in place
        // rather than be cleared and reloaded.
        view.setAlbumArt(MediaLibraryActivity.Type.Artist, artist);
        assertTrue(showsRed(view));
    }

    private static boolean showsRed(AlbumArtLazyView view)
    {
        // Reads the centre pixel of the 8 by 8 cover; any drawable that is not a BitmapDrawable
        // counts as not red.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(4, 4) == Color.RED;
    }

    private static byte[] redPng()
    {
        // Builds a solid red 8 by 8 PNG for the lookup server to hand out as an album cover.
        Bitmap cover = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        cover.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /**
     * A track whose album has no art gets the cover Last.fm knows, which is
     * remembered and shown; an album Last.fm does not know is remembered as not found.
     */
    @Test
    public void missingArtIsDownloadedRememberedAndShown() throws Exception
    {
        Bitmap cover = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        cover.compress(Bitmap.CompressFormat.PNG, 100, png);
        mLastFm.addAlbum("Band", "First", png.toByteArray());
        long known = MediaStoreStandIn.addTrack("/music/a.mp3", "Alpha", "Band", "First", 1, 200000);
        long unknown = MediaStoreStandIn.addTrack("/music/b.mp3", "Bravo", "Band", "Demos", 1, 200000);
        buy(Plugin.Album_Art_Download);

        final AlbumArtLazyView view = new AlbumArtLazyView(app());
        // As the search results list asks for a track's art.
        view.setAlbumArt(MediaLibraryActivity.Type.Track, known, new AlbumArtUtils.AlbumSongIdWrapper(-1, known, "Band", "First"));
        // A width of 8 tells the downloaded cover apart from whatever the view showed before it.
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 8);
        assertEquals(Color.RED, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(4, 4));
        DatabaseRowAlbumArt row = AlbumArtDatabaseManager.getInstance(app()).getAlbumArtRow("Band", "First");
        assertTrue(row.getLastFmUrl().endsWith(".png"));
        assertTrue(row.isRecent());

        view.setAlbumArt(MediaLibraryActivity.Type.Track, unknown, new AlbumArtUtils.AlbumSongIdWrapper(-1, unknown, "Band", "Demos"));
        // An album Last.fm does not know still gets a row once its lookup ends, so waiting for the
        // row also waits for the lookup.
        waitFor(() -> AlbumArtDatabaseManager.getInstance(app()).getAlbumArtRow("Band", "Demos") != null);
        row = AlbumArtDatabaseManager.getInstance(app()).getAlbumArtRow("Band", "Demos");
        // A null address records the miss, and isRecent is still true for it.
        assertNull(row.getLastFmUrl());
        assertTrue(row.isRecent());
        // With no wait, awaitCall still finds the album.getInfo call made for this second lookup.
        assertNotNull(mLastFm.awaitCall("album.getInfo", 1, 0));
    }
}
