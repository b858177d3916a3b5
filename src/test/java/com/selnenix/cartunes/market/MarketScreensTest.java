/*
 * Drives the store screens, MarketActivity and MarketDetailActivity, under Robolectric against the
 * app's own BillingManager. startApp settles billing before each test. openDetail builds a detail
 * screen from the catalog's item for a SKU and settles again, so views are read only after
 * connecting and inventory fetching have stopped. The tests cover the catalog rows, applying a
 * theme and the restart that follows, a purchase that does not go through, a pack's contents, and
 * the status line while connecting and offline.
 */
package com.selnenix.cartunes.market;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.MarketActivity;
import com.selnenix.cartunes.activities.MarketDetailActivity;
import com.selnenix.cartunes.store.BillingManager;
import com.selnenix.cartunes.store.BillingManager.ConnectionStatus;
import com.selnenix.cartunes.store.StoreCatalogDefinition.ComboPack;
import com.selnenix.cartunes.store.StoreCatalogDefinition.ItemDefinition;
import com.selnenix.cartunes.store.StoreCatalogDefinition.Plugin;
import com.selnenix.cartunes.store.StoreCatalogDefinition.Theme;
import com.selnenix.cartunes.themes.ThemeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static com.selnenix.cartunes.plugins.PluginTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store screens through the app's own BillingManager, bound to the host's billing stand-in:
 * it knows no prices, holds no purchases, and answers every buy as not bought.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketScreensTest
{
	/**
	 * Taken from the running application in startApp before each test.
	 */
	CarTunesApp app;
	BillingManager billing;

	@Before
	public void startApp()
	{
		app = (CarTunesApp) RuntimeEnvironment.getApplication();
		billing = app.getBillingManager();
		// Settling here means every test starts after a finished connection and inventory fetch.
		settle();
	}

	// Runs the main looper until the manager is neither connecting nor fetching
	void settle()
	{
		// Both conditions are needed, because a finished connection may still be fetching
		// inventory.
		waitFor(() -> billing.getStatus() != ConnectionStatus.Connecting && !billing.isFetchingInventory());
	}

	Activity openDetail(ItemDefinition item)
	{
		// The extra is the catalog's item for the SKU, so the screen sees the owned and price
		// state that BillingManager holds.
		return openDetail(new Intent(app, MarketDetailActivity.class)
				.putExtra("item", billing.getCatalog().getItem(item.getSku())));
	}

	Activity openDetail(Intent intent)
	{
		// setup takes the activity through create, start and resume; settle then waits for any
		// billing work the screen started.
		Activity activity = Robolectric.buildActivity(MarketDetailActivity.class, intent).setup().get();
		settle();
		return activity;
	}

	static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity activity, int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Returns null for a position the RecyclerView has not laid out; the tests ask only for early
	 * positions.
	 */
	static RecyclerView.ViewHolder card(View row, int position)
	{
		return ((RecyclerView) row.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(position);
	}

	static int count(View row)
	{
		return ((RecyclerView) row.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
	}

	@Test
	public void marketListsTheCatalogAndARowOpensItsDetail()
	{
		Activity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
		settle();

		assertEquals("Store", ((Toolbar) market.findViewById(R.id.my_toolbar)).getTitle().toString());
		// The other store app (com.selnenix.cartunes) is not installed: the app itself is not it
		assertEquals(View.GONE, market.findViewById(R.id.proUsersMessage).getVisibility());
		View packs = market.findViewById(R.id.packsRow);
		// One card per ComboPack value; the first card is Classic, with the blueberry accent image
		// as its background.
		assertEquals(ComboPack.values().length, count(packs));
		View classic = card(packs, 0).itemView;
		assertEquals("Classic", ((TextView) classic.findViewById(R.id.textLine1)).getText().toString());
		assertEquals(R.drawable.theme_accent_image_blueberry,
				shadowOf(((ImageView) classic.findViewById(R.id.background)).getDrawable()).getCreatedFromResId());
		View plugins = market.findViewById(R.id.pluginsRow);
		assertEquals(Plugin.values().length, count(plugins));
		// One row per theme set up to the hidden one, each with its themes
		ViewGroup themeSets = (ViewGroup) market.findViewById(R.id.marketRowContainer);
		// Seven theme set rows are expected; the first, Basic White, holds seven themes and its
		// first card is marked as the current theme.
		assertEquals(7, themeSets.getChildCount());
		View basicWhite = themeSets.getChildAt(0);
		assertEquals("Basic White", ((TextView) basicWhite.findViewById(R.id.title)).getText().toString());
		assertEquals(7, count(basicWhite));
		assertEquals(app.getString(R.string.theme_current),
				((TextView) card(basicWhite, 0).itemView.findViewById(R.id.textHighlighted)).getText().toString());

		// Clicking the second plugin card starts the detail screen, and the started intent is
		// opened through openDetail to check that its title is Crossfade.
		card(plugins, 1).itemView.performClick();
		Intent opened = shadowOf(market).getNextStartedActivity();
		assertEquals(MarketDetailActivity.class.getName(), opened.getComponent().getClassName());
		Activity detail = openDetail(opened);
		assertEquals("Crossfade", text(detail, R.id.main_title));
	}
	@Test
	public void freeThemeAppliesAndTheScreenRestartsWithIt()
	{
		// Starting from Dark_Blue makes applying White_Blue an actual change of theme.
		ThemeManager.getInstance().setTheme(Theme.Dark_Blue);
		Activity detail = openDetail(Theme.White_Blue);
		assertEquals(app.getString(R.string.market_apply_theme), text(detail, R.id.button));
		assertFalse(shown(detail, R.id.themePackButton));

		// Applying finishes the screen and starts it again, so the new theme is checked on the
		// restarted activity.
		detail.findViewById(R.id.button).performClick();

		assertTrue(detail.isFinishing());
		assertTrue(ThemeManager.getInstance().isCurrentTheme(Theme.White_Blue.getSku()));
		Activity restarted = openDetail(shadowOf(detail).getNextStartedActivity());
		// getThemeResId is not public on Activity, so it is called through reflection.
		assertEquals(R.style.Theme_CarTunes_White_Blue, (int) ReflectionHelpers.callInstanceMethod(restarted, "getThemeResId"));
		assertEquals(app.getString(R.string.theme_current), text(restarted, R.id.statusText));
	}

	@Test
	public void paidThemeOffersBuyingAndTheStandInLeavesItLocked()
	{
		Activity detail = openDetail(Theme.Zebra);
		// The theme's licence text follows its set
		assertEquals(app.getString(R.string.market_theme_set, "Animal Print") + "\n\n" + app.getString(R.string.license_zebra_stripes),
				text(detail, R.id.descriptionText));
		assertEquals(app.getString(R.string.market_buy_theme), text(detail, R.id.button));
		assertEquals(app.getString(R.string.market_buy_theme_set, "Animal Print"), text(detail, R.id.themePackButton));

		detail.findViewById(R.id.button).performClick();
		// settle lets the purchase flow's answer arrive before the dialog and the button are read.
		settle();

		assertEquals(app.getString(R.string.market_item_not_found),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Nothing became owned, so the button still offers the theme for sale and the current
		// theme is unchanged.
		assertFalse(billing.getCatalog().getItem(Theme.Zebra.getSku()).isOwned());
		assertFalse(billing.getCatalog().hasAnyPurchase());
		assertEquals(app.getString(R.string.market_buy_theme), text(detail, R.id.button));
		assertFalse(ThemeManager.getInstance().isCurrentTheme(Theme.Zebra.getSku()));
	}

	@Test
	public void packDetailListsWhatItIncludes()
	{
		Activity detail = openDetail(ComboPack.Silver);

		assertEquals("Silver", text(detail, R.id.main_title));
		// The list gives the theme count first, then one bulleted line per included plugin.
		assertEquals("\u2022 12 themes\n\u2022 Equalizer\n\u2022 Crossfade\n\u2022 Sleep Timer\n\u2022 Last FM Scrobble"
				+ "\n\u2022 Album Art Download\n\u2022 Ad Removal", text(detail, R.id.descriptionText));
		assertEquals(12, count(detail.findViewById(R.id.themesRow)));
		// The stand-in knows no price for it
		assertEquals(app.getString(R.string.market_item_not_found), text(detail, R.id.statusText));
		// With no price known, the buy button is hidden.
		assertFalse(shown(detail, R.id.button));
	}

	@Test
	public void pluginDetailShowsTheStoreState()
	{
		// The controller is kept so the screen can be paused and resumed after each change to the
		// billing state.
		ActivityController<MarketDetailActivity> controller = Robolectric.buildActivity(MarketDetailActivity.class,
				new Intent(app, MarketDetailActivity.class).putExtra("item", billing.getCatalog().getItem(Plugin.Sleep_Timer.getSku())));
		Activity detail = controller.setup().get();
		settle();
		assertEquals(app.getString(R.string.market_item_not_found), text(detail, R.id.descriptionText));
		assertEquals(app.getString(R.string.market_item_not_found), text(detail, R.id.statusText));

		// Reconnecting without settling leaves the manager connecting, which the screen shows
		// after the pause and resume.
		billing.disconnect();
		billing.connect(false);
		controller.pause().resume();
		assertEquals(app.getString(R.string.connecting), text(detail, R.id.statusText));
		settle();

		// Offline: the billing service cannot be bound
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		// With binding refused, a disconnect followed by a catalog refresh leaves the store
		// offline; the next resume shows this and hides the buy button.
		billing.disconnect();
		billing.refreshCatalog();
		controller.pause().resume();
		assertEquals(app.getString(R.string.store_offline), text(detail, R.id.statusText));
		assertFalse(shown(detail, R.id.button));
	}
}
