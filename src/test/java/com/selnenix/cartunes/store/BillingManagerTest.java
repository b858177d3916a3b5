package com.selnenix.cartunes.store;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.host.BillingStandIn;
import com.selnenix.cartunes.store.BillingManager.ConnectionStatus;
import com.selnenix.cartunes.store.StoreCatalogDefinition.ComboPack;
import com.selnenix.cartunes.store.StoreCatalogDefinition.Plugin;
import com.selnenix.cartunes.store.StoreCatalogDefinition.Theme;
import com.selnenix.cartunes.store.StoreCatalogDefinition.ThemeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.selnenix.cartunes.plugins.PluginTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store through the app's own billing manager, bound at start to the host's billing stand-in
 * (which answers unpaid unless a test records a purchase).
 */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest
{
	/**
	 * The intent action the manager binds with; tests use it to make binding fail or to swap in a
	 * different service.
	 */
	static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

	CarTunesApp app;
	BillingManager billing;
	StoreCatalog catalog;
	/**
	 * Events in arrival order; each test asserts the whole list, so an extra or reordered callback
	 * fails it.
	 */
	List<String> heard = new ArrayList<String>();

	BillingManager.BillingListener listener = new BillingManager.BillingListener() {
		@Override
		public void onConnectionStatusChange(IabResult result) { hear("status " + (result.isFailure() ? "failure" : "ok")); }
		@Override
		public void onInventoryRefresh() { hear("refresh"); }
		@Override
		public void onInventoryRefreshFailed(String message, int response) { hear("refresh failed " + response); }
		@Override
		public void onPurchaseFinished(IabResult result, Purchase purchase)
		{
			// The purchase is printed with string concatenation, so a missing purchase appears as
			// null.
			hear("purchase " + (result.isFailure() ? "failure: " : "ok: ") + result.getDescription() + " " + purchase);
		}
	};

	void hear(String event)
	{
		// A callback that does not arrive on the main looper gets a suffix, which makes the list
		// comparisons fail.
		heard.add(Looper.myLooper() == Looper.getMainLooper() ? event : event + " (off the main thread)");
	}

	@Before
	public void startApp()
	{
		app = (CarTunesApp) RuntimeEnvironment.getApplication();
		billing = app.getBillingManager();
		catalog = billing.getCatalog();
		settle(); // the start's connect(true) and its catalog refresh
		billing.registerListener(listener);
	}

	// Runs the main looper until the manager is neither connecting nor fetching
	void settle()
	{
		// Both conditions are needed, because the inventory fetch can still be running after the
		// connection is made.
		waitFor(() -> billing.getStatus() != ConnectionStatus.Connecting && !billing.isFetchingInventory());
	}

	void refresh()
	{
		billing.refreshCatalog();
		settle();
	}

	boolean owned(StoreCatalogDefinition.ItemDefinition item)
	{
		// Ownership as the catalog records it after the last refresh, looked up by SKU.
		return catalog.getItem(item.getSku()).isOwned();
	}

	@Test
	public void refreshFillsCatalogAndTellsPluginsAndListeners()
	{
		assertEquals(ConnectionStatus.Connected, billing.getStatus());
		// needsRefresh(15) is false straight after the start-up refresh.
		assertFalse(catalog.needsRefresh(15));
		BillingStandIn.recordPurchase(Plugin.Crossfade.getSku());
		// A detail screen's onStop disconnects; the next refresh connects first
		billing.disconnect();
		// The refresh reconnects first, so the listener hears the connection status and then the
		// refresh.
		refresh();

		assertEquals(Arrays.asList("status ok", "refresh"), heard);
		for (String sku : StoreCatalogDefinition.getFullSkuList()) {
			// Every SKU reporting not free shows that billing details were filled in for the full
			// list.
			assertFalse(sku, catalog.getItem(sku).isFree()); // billing data set
		}
		assertNotNull(catalog.getItem(Plugin.Crossfade.getSku()).getPurchaseDetails());
		// PluginManager.onInventoryRefresh made the owned plugin
		assertNotNull(app.getPluginManager().getCrossfade());
	}

	@Test
	public void ownershipFollowsBoughtPacksOnly()
	{
		// White_Blue counts as owned with nothing bought, while Zebra does not.
		assertTrue(owned(Theme.White_Blue));
		assertFalse(owned(Theme.Zebra));
		assertFalse(billing.isOwned(Plugin.Sleep_Timer));
		// Both the instance and the static isOwned are checked; Ad_Removal stays unowned until a
		// pack that includes it is bought.
		assertFalse(BillingManager.isOwned(app, Plugin.Ad_Removal));

		BillingStandIn.recordPurchase(ComboPack.Silver.getSku());
		// The second argument 1 records the purchase as cancelled, which must not grant
		// Everything.
		BillingStandIn.recordPurchase(ComboPack.Everything.getSku(), 1); // cancelled
		refresh();

		for (StoreItem item : catalog.getIncludedThemes(ComboPack.Silver)) {
			assertTrue(item.getSku(), item.isOwned());
		}
		// The number of owned plugin types equals the number of plugins the Silver pack includes.
		assertEquals(catalog.getIncludedPlugins(ComboPack.Silver).size(), catalog.getOwnedPluginTypes().size());
		assertTrue(BillingManager.isOwned(app, Plugin.Ad_Removal));
		assertTrue(catalog.getItem(ComboPack.Silver.getSku()).getPurchaseDetails().isAutoRenewing());
		// Only Everything would give these
		assertFalse(owned(ComboPack.Everything));
		assertFalse(owned(Theme.Chrome_Blue));
	}

	@Test
	public void buyAndSubscribeAreAnsweredNotBought()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		billing.buy(activity, Plugin.Equalizer.getSku());
		billing.subscribe(activity, ComboPack.Infinity.getSku());
		refresh();

		// Both requests fail with the item-not-found text and a null purchase, and the refresh
		// event follows them.
		String notBought = "purchase failure: " + app.getString(R.string.market_item_not_found) + " null";
		assertEquals(Arrays.asList(notBought, notBought, "refresh"), heard);
		assertFalse(billing.isOwned(Plugin.Equalizer));
		assertFalse(owned(ComboPack.Infinity));
		assertFalse(catalog.hasAnyPurchase());
	}

	@Test
	public void withoutBillingServiceStatusIsErrorAndUserIsTold()
	{
		// Makes binding with the billing action fail, so the reconnect inside refreshCatalog
		// cannot succeed.
		shadowOf(app).declareActionUnbindable(BIND_ACTION);
		billing.disconnect();
		billing.refreshCatalog();

		// No settle is needed: the error status is set at once, and only the failed status is
		// heard, with no refresh.
		assertEquals(ConnectionStatus.Error, billing.getStatus());
		assertEquals(Arrays.asList("status failure"), heard);
		// showConnectionError needs an activity to host the alert with the connect-error text.
		billing.showConnectionError(Robolectric.buildActivity(Activity.class).setup().get());
		assertEquals(app.getString(R.string.store_connect_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void themeSetPurchaseOwnsItsThemesAndTheFreeWithPurchasePlugins()
	{
		BillingStandIn.recordPurchase(ThemeSet.Chrome.getSku());
		refresh();

		for (StoreItem item : catalog.getThemeCatalog(ThemeSet.Chrome)) {
			assertTrue(item.getSku(), item.isOwned());
		}
		// Craqueleur_Red is outside the Chrome set and stays unowned.
		assertFalse(owned(Theme.Craqueleur_Red));
		assertTrue(catalog.hasAnyPurchase());
		// A theme-set purchase grants exactly these two plugins, in this order.
		assertEquals(Arrays.asList(Plugin.Album_Art_Download, Plugin.Ad_Removal), catalog.getOwnedPluginTypes());
	}

	@Test
	public void failedRefreshKeepsWhatWasOwned()
	{
		BillingStandIn.recordPurchase(Plugin.Sleep_Timer.getSku());
		refresh();
		// From here the service dies while the purchases are read
		Intent intent = new Intent(BIND_ACTION).setPackage("com.android.vending");
		// For this intent, binding now reaches a service that reports billing as supported but
		// throws DeadObjectException from getPurchases.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", "Dying"), new IInAppBillingService.Stub() {
			// 0 is the success response code of the in-app billing API.
			public int isBillingSupported(int apiVersion, String packageName, String type) { return 0; }
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) { return null; }
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) { return null; }
			public Bundle getPurchases(int apiVersion, String packageName, String type, String token) throws RemoteException
			{
				throw new DeadObjectException();
			}
		});
		// Disconnecting makes the next refresh bind again, this time to the dying service.
		billing.disconnect();
		refresh();

		// The first refresh event comes from the earlier refresh; after it, the reconnect succeeds
		// and reading purchases fails with RESULT_ERROR.
		assertEquals(Arrays.asList("refresh", "status ok", "refresh failed " + BillingManager.RESULT_ERROR), heard);
		// The Sleep_Timer ownership from the earlier refresh survives the failed one.
		assertTrue(billing.isOwned(Plugin.Sleep_Timer));
	}
}
