package com.selnenix.cartunes.ads;

import static com.selnenix.cartunes.plugins.PluginTestSupport.buy;
import static com.selnenix.cartunes.plugins.PluginTestSupport.refreshCatalog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.MainActivity;
import com.selnenix.cartunes.store.StoreCatalogDefinition.Plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerAdManagerTest
{
    /**
     * Without ad removal the player's banner asks for an ad once the purchases are known, and
     * steps aside when no ad comes.
     */
    @Test
    public void playerBannerRequestsAnAdAndHidesWhenNoneComes()
    {
        // Purchases are known before the screen opens, and the banner asks for an ad only once
        // they are.
        refreshCatalog();
        AdView adView = openPlayerBanner();
        assertEquals(View.VISIBLE, adView.getVisibility());
        // isLoading is true only once the banner has sent its ad request.
        assertTrue(adView.isLoading());

        // The ad service's answer reaches the banner through the listener it registered.
        adView.getAdListener().onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        assertEquals(View.GONE, adView.getVisibility());
    }

    /** With ad removal owned no ad is requested and the banner stays hidden. */
    @Test
    public void adRemovalOwnedRequestsNoAd()
    {
        buy(Plugin.Ad_Removal);
        AdView adView = openPlayerBanner();
        assertEquals(View.GONE, adView.getVisibility());
        assertFalse(adView.isLoading());
    }

    /**
     * Runs MainActivity through its full start (create, start, resume, visible) and returns its
     * banner.
     */
    private static AdView openPlayerBanner()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (AdView) activity.findViewById(R.id.adView);
    }
}
