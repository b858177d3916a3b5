package com.selnenix.cartunes.plugins;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.engine.MediaPlaybackListener;
import com.selnenix.cartunes.engine.MediaPlayerConnection;
import com.selnenix.cartunes.engine.PlayState;
import com.selnenix.cartunes.host.BillingStandIn;
import com.selnenix.cartunes.store.BillingManager;
import com.selnenix.cartunes.store.IabResult;
import com.selnenix.cartunes.store.Purchase;
import com.selnenix.cartunes.store.StoreCatalogDefinition;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: buying through the billing stand-in, and letting the main thread run while
 * worker threads (billing, Last.fm, image loading, list loaders) finish.
 */
public class PluginTestSupport
{
    /**
     * What waitFor polls; it is called on the test thread between looper runs.
     */
    public interface Condition
    {
        boolean holds();
    }

    public static CarTunesApp app()
    {
        return (CarTunesApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Connects to the running playback service as the UI does, and plays the tracks from the first.
     */
    public static MediaPlayerConnection connectAndPlay(long... tracks)
    {
        // The listener ignores every callback; the tests ask the connection directly.
        MediaPlayerConnection connection = new MediaPlayerConnection(app(), new MediaPlaybackListener()
        {
            @Override
            public void onConnected() {}
            @Override
            public void receive(PlayState.MediaPlaybackNotification what) {}
        });
        connection.onStart();
        // 0 is the index in tracks to start from.
        connection.playAll(app(), tracks, 0);
        return connection;
    }

    /**
     * Records the purchases in the billing stand-in, then refreshes the catalog through the app's
     * BillingManager, which hands the owned plugins to its PluginManager.
     */
    public static void buy(StoreCatalogDefinition.Plugin... plugins)
    {
        for (StoreCatalogDefinition.Plugin plugin : plugins)
        {
            // All purchases are recorded first, so a single refresh sees every one of them.
            BillingStandIn.recordPurchase(plugin.getSku());
        }
        refreshCatalog();
    }

    public static void refreshCatalog()
    {
        BillingManager billing = app().getBillingManager();
        // A one-element array, because the anonymous listener cannot assign a captured local.
        final boolean[] done = new boolean[1];
        BillingManager.BillingListener listener = new BillingManager.BillingListener()
        {
            @Override
            public void onConnectionStatusChange(IabResult result) {}
            @Override
            public void onInventoryRefresh() { done[0] = true; }
            // A failed refresh also ends the wait. The caller then sees the old inventory instead
            // of a timeout.
            @Override
            public void onInventoryRefreshFailed(String message, int response) { done[0] = true; }
            @Override
            public void onPurchaseFinished(IabResult result, Purchase purchase) {}
        };
        // Registered before the refresh starts, so a quick callback cannot be missed.
        billing.registerListener(listener);
        billing.refreshCatalog();
        waitFor(() -> done[0]);
        // Removed again, so listeners do not pile up across refreshes.
        billing.unregisterListener(listener);
    }

    /**
     * Runs the main looper, without moving its clock, until the condition holds (60 s at most: the
     * worker threads may be slow on a loaded two-core machine).
     */
    public static void waitFor(Condition condition)
    {
        // Wall-clock time, because idle() never moves the looper's clock.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs only the tasks already due on the main looper, which is where the worker
            // threads post their results.
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                // Gives the worker threads time to run between polls.
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }
}
