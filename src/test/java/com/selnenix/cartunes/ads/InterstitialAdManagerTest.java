package com.selnenix.cartunes.ads;

import static com.selnenix.cartunes.plugins.PluginTestSupport.app;
import static com.selnenix.cartunes.plugins.PluginTestSupport.buy;
import static com.selnenix.cartunes.plugins.PluginTestSupport.refreshCatalog;
import static com.selnenix.cartunes.plugins.PluginTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.selnenix.cartunes.activities.MainActivity;
import com.selnenix.cartunes.host.BillingStandIn;
import com.selnenix.cartunes.store.StoreCatalogDefinition.Plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdManagerTest
{
    /**
     * An interstitial is loaded only after enough plays and long enough after the last one was
     * shown, and never once ad removal is owned.
     */
    @Test
    public void loadsOnlyWhenDue()
    {
        refreshCatalog();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());

        // One play short of the threshold, so no ad is due yet.
        prefs.edit().putInt("interstitialPlayCount", InterstitialAdManager.INTERSTITIAL_PLAY_COUNT - 1).commit();
        assertFalse(showIfNeeded(activity));

        // One more play reaches the threshold, so the next check loads.
        InterstitialAdManager.updatePlayCount(app());
        assertTrue(showIfNeeded(activity));

        // Showing one starts the count and the wait again.
        new InterstitialAdManager(activity).onAdOpened();
        // Even far past the play threshold, the wait started by onAdOpened keeps the ad back.
        prefs.edit().putInt("interstitialPlayCount", 100).commit();
        assertFalse(showIfNeeded(activity));

        // Resetting the last shown time puts the wait long past, so only ad removal is left to
        // stop the load.
        prefs.edit().putLong("lastInterstitialTime", 0).commit();
        buy(Plugin.Ad_Removal);
        assertFalse(showIfNeeded(activity));
    }

    /**
     * With ad removal bought, starting the app asks for no interstitial, not even before the
     * billing service has told the purchases.
     */
    @Test
    public void adRemovalOwnedAsksForNoInterstitialAtStart()
    {
        BillingStandIn.recordPurchase(Plugin.Ad_Removal.getSku());
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("interstitialPlayCount", InterstitialAdManager.INTERSTITIAL_PLAY_COUNT).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waiting until billing reports the purchase gives any early request time to reach the
        // log.
        waitFor(() -> app().getBillingManager().isOwned(Plugin.Ad_Removal));
        // Interstitial requests are seen only through the "Mint" log tag.
        assertFalse(ShadowLog.getLogsForTag("Mint").stream().anyMatch(log -> log.msg.contains("Requesting interstitial")));
    }

    /** With the catalog already loaded, starting the main screen asks once for a due ad. */
    @Test
    public void freshCatalogStartAsksForADueInterstitial()
    {
        refreshCatalog();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("interstitialPlayCount", InterstitialAdManager.INTERSTITIAL_PLAY_COUNT)
                .putLong("lastInterstitialTime", System.currentTimeMillis() - 5 * 60 * 60 * 1000).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work that start posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one: a second request from the same start fails the test.
        assertEquals(1, ShadowLog.getLogsForTag("Mint").stream().filter(log -> log.msg.contains("Requesting interstitial")).count());
    }

    /** Whether showIfNeeded asked for an ad. */
    private static boolean showIfNeeded(Activity activity)
    {
        InterstitialAdManager manager = new InterstitialAdManager(activity);
        manager.showIfNeeded();
        // The interstitial's loading state tells whether showIfNeeded sent a request.
        return manager.mInterstitial.isLoading();
    }
}
