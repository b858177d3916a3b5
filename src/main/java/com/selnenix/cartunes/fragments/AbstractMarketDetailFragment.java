/*
 * Base for store item detail screens. A static factory picks the concrete fragment by item kind
 * and passes the item in the arguments bundle; onCreate reads it back and registers a billing
 * listener with the app's billing manager. Buy buttons record either a SKU to buy or one to
 * subscribe, then submitPurchaseRequest sends it at once or connects first and lets the listener
 * send it after a successful connection. Inventory refreshes and finished purchases reload the
 * item from the catalog and call the subclass's refreshUI. A pager adapter shows theme
 * screenshots, and a toggle switches the window in and out of immersive full screen.
 */
package com.selnenix.cartunes.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.plugins.PluginManager;
import com.selnenix.cartunes.store.BillingManager;
import com.selnenix.cartunes.store.BillingManager.BillingListener;
import com.selnenix.cartunes.store.BillingManager.ConnectionStatus;
import com.selnenix.cartunes.store.IabResult;
import com.selnenix.cartunes.store.Purchase;
import com.selnenix.cartunes.store.StoreCatalogDefinition.Plugin;
import com.selnenix.cartunes.store.StoreCatalogDefinition.Theme;
import com.selnenix.cartunes.store.StoreItem;
import com.selnenix.cartunes.themes.ThemeManager;

import java.util.List;

public abstract class AbstractMarketDetailFragment extends Fragment 
{	
	protected CarTunesApp mCarTunesApp;
	protected BillingManager mBillingManager;
	
	StoreItem mStoreItem;
	String mSkuToSubscribe;
	String mSkuToBuy;
	boolean needsPurchaseRequest = false;		// Log into store and then make a purchase
	/**
	 * Only hideSystemUI and showSystemUI change this, so toggleFullScreen knows which way to
	 * switch; it is not read back from the window.
	 */
	boolean isImmersive = false;				// Immersive active
	
	BillingListener mBillingListener = new BillingListener() {
		@Override
		public void onConnectionStatusChange(IabResult result)
		{
			CarTunesApp.log(LogLevel.INFO, "AbstractMarketDetailFragment.onConnectionStatusChange()");
			
			// On failure the pending purchase flag stays set, so a later successful connection
			// still sends the request.
			if (result.isFailure()) {
				refreshUI();
				mBillingManager.showConnectionError(getActivity());
			} 
			else {
				if (needsPurchaseRequest) {
					submitPurchaseRequest();
				}
			}
		}
		@Override
		public void onInventoryRefresh()
		{
			CarTunesApp.log(LogLevel.INFO, "AbstractMarketDetailFragment.onInventoryRefresh()");
			refreshItem();
			refreshUI();
		}
		@Override
		public void onInventoryRefreshFailed(String message, int response)
		{
			CarTunesApp.showMessage(getActivity(), R.string.title, R.string.store_connect_error);
		}
		@Override
		public void onPurchaseFinished(IabResult result, Purchase purchase)
		{
			CarTunesApp.log(LogLevel.INFO, "AbstractMarketDetailFragment.onPurchaseFinished(result=" + result + ", " +
				            "purchase=" + purchase + ")");
			
			// On success the item is reloaded from the catalog before refreshUI, so the new
			// ownership state shows.
			if (result.isFailure()) {
				CarTunesApp.showMessage(getActivity(), result.getMessage(), result.getDescription());
			} 
			else {
				refreshItem();
				refreshUI();
			}
		}
	};
	
	/**
	 * One clickable screenshot page per theme, all sharing one click listener, each filling the
	 * full pager width.
	 */
	static class ThemePagerAdapter extends PagerAdapter
	{
		Context mContext;
		List<StoreItem> mThemes;
		View.OnClickListener mClickListener;
		
		ThemePagerAdapter(Context context, List<StoreItem> themes, View.OnClickListener clickListener)
		{
			mContext = context;
			mThemes = themes;
			mClickListener = clickListener;
		}
	
		@Override
		public Object instantiateItem(ViewGroup collection, int position)
		{
			StoreItem theme = mThemes.get(position);
			
			View screenshotLayout = LayoutInflater
				.from(mContext)
                .inflate(R.layout.market_theme_screenshot, collection, false);
			screenshotLayout.setOnClickListener(mClickListener);
			
			ImageView imageView = (ImageView) screenshotLayout.findViewById(R.id.itemImage);
			imageView.setImageResource(theme.getImageResourceId());
			
			// The page must be added to the container here, and the view itself is returned as the
			// page key, which is why isViewFromObject compares by identity.
			collection.addView(screenshotLayout);
			return screenshotLayout;
		}
	
		@Override
	    public void destroyItem(ViewGroup collection, int position, Object view)
		{
	        collection.removeView((View) view);
	    }
	
		@Override
	    public int getCount()
		{
	        return mThemes.size();
	    }
	
		@Override
	    public boolean isViewFromObject(View view, Object object)
		{
	        return view == object;
	    }
	
		@Override
	    public CharSequence getPageTitle(int position)
		{
			StoreItem theme = mThemes.get(position);
	        return theme.getName();
	    }
		
		@Override
		public float getPageWidth(int position) {
			return 1f;
		}
		
		public List<StoreItem> getThemes()
		{
			return mThemes;
		}
	}
	
	public static AbstractMarketDetailFragment newInstance(StoreItem storeItem)
	{
		AbstractMarketDetailFragment fragment;
		
		// Kinds are checked theme, then combo pack, then plugin, so the first match wins; any
		// other item throws. Storing the item as a serializable argument lets onCreate recover it
		// when the fragment is recreated.
		if (storeItem.isTheme()) {
			fragment = new MarketThemeFragment();
		} 
		else if (storeItem.isComboPack()) {
			fragment = new MarketPackageFragment();
		}
		else if (storeItem.isPlugin()) {
			fragment = new MarketPluginFragment();
		}
		else {
			throw new RuntimeException("Unknown store item type");
		}
		
		Bundle args = new Bundle();
		args.putSerializable("item", storeItem);
		fragment.setArguments(args);
		fragment.setRetainInstance(false);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mCarTunesApp = (CarTunesApp) this.getContext().getApplicationContext();
		mBillingManager = mCarTunesApp.getBillingManager();
		// The listener registered here is removed in onDestroy, so callbacks can arrive while the
		// fragment is stopped.
		mBillingManager.registerListener(mBillingListener);
		mStoreItem = (StoreItem)getArguments().getSerializable("item");
		CarTunesApp.log(LogLevel.VERBOSE, getClass().getSimpleName() + ".onCreate()");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		CarTunesApp.log(LogLevel.VERBOSE, getClass().getSimpleName() + ".onStop()");
		// Billing is dropped on every stop, so a purchase after returning goes through the connect
		// path in submitPurchaseRequest.
		mBillingManager.disconnect();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		CarTunesApp.log(LogLevel.VERBOSE, getClass().getSimpleName() + ".onDestroy()");
		mBillingManager.unregisterListener(mBillingListener);			
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading the item before refreshUI picks up ownership changes made while the fragment
		// was not resumed.
		refreshItem();
		refreshUI();
		// Should catalog be auto-refreshed?
		if (mBillingManager.getCatalog().needsRefresh(15)) {
			// The results of this refresh arrive through onInventoryRefresh, which reloads the
			// item and the UI again.
			mBillingManager.refreshCatalog();
		}
	}

	private void submitPurchaseRequest()
	{
		// When connected, the pending flag is cleared and the buy SKU takes precedence over the
		// subscribe SKU; both click handlers set exactly one of them. Otherwise the flag is set
		// and a connect starts, and onConnectionStatusChange resubmits on success.
		if (mBillingManager.getStatus() == ConnectionStatus.Connected) {
			needsPurchaseRequest = false;
			if (mSkuToBuy != null) {
				mBillingManager.buy(getActivity(), mSkuToBuy);
			} 
			else if (mSkuToSubscribe != null) {
				mBillingManager.subscribe(getActivity(), mSkuToSubscribe);
			}
		} 
		else {
			needsPurchaseRequest = true;
			mBillingManager.connect(false);
		}
	}

	abstract void refreshUI();

	// Reloads the store item from the catalog
	private void refreshItem()
	{
		// The item is replaced by the catalog's entry for the same SKU, so later checks see
		// current ownership and purchase details.
		mStoreItem = mBillingManager.getCatalog().getItem(mStoreItem.getSku());
	}
	
	View.OnClickListener mBuyButtonClick = new OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			// Free items count as owned. Owned themes are applied, owned plugins open their
			// settings, and owned auto-renewing subscriptions open the store page. Everything
			// else, including an owned subscription without auto-renew details, goes on to a
			// purchase.
			boolean isOwned = mStoreItem.isFree() || mStoreItem.isOwned();
			
			if (isOwned && mStoreItem.isTheme()) {
				// Owned Theme - select the theme
				ThemeManager.getInstance().setTheme(mStoreItem.getSku());
				restartActivity(); // Reload the store with themed activity class
			} 
			else if (isOwned && mStoreItem.isPlugin()) {
				// Owned Plugin - open its settings
				PluginManager.openSettings(getActivity(), (Plugin) mStoreItem.getItemDefinition());
			} 
			else if (isOwned && mStoreItem.isSubscription()
					&& (mStoreItem.getPurchaseDetails() != null && mStoreItem.getPurchaseDetails().isAutoRenewing())) {
				// Owned Subscription - open auto-renew subscription page
				CarTunesApp.openStorePage(mCarTunesApp);
			} 
			else {
				// Buy or subscribe
				if (mStoreItem.isSubscription()) {
					mSkuToSubscribe = mStoreItem.getSku();
					mSkuToBuy = null;
				} 
				else {
					mSkuToSubscribe = null;
					mSkuToBuy = mStoreItem.getSku();
				}
				submitPurchaseRequest();
			}
		}
	};

	// Buy the theme pack containing this theme
	View.OnClickListener mBuyThemePackButton = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// This handler casts the definition to Theme, then buys the enclosing pack's SKU as a
			// one-time purchase.
			Theme theme = (Theme)mStoreItem.getItemDefinition();
			mSkuToSubscribe = null;
			mSkuToBuy = theme.getThemePack().getSku();
			submitPurchaseRequest();
		}
	};

	// Toggles immersive system UI
	void toggleFullScreen() { 
		if (isImmersive) {
			showSystemUI();
		} 
		else {
			hideSystemUI();
		}
	}

	/**
	 * Restarts the hosting activity so a newly selected theme takes effect.
	 */
	private void restartActivity()
	{
		Activity activity = getActivity();
		if (activity != null) {
			// A new instance of the same activity class starts with this item in its extras, so it
			// reopens on the item under the new theme.
			activity.finish();
			Intent intent = new Intent();
			intent.setClass(activity, activity.getClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("item", mStoreItem);
			activity.startActivity(intent);
		}
	}

	private void hideSystemUI()
	{
	    // Set the IMMERSIVE flag.
	    Window w = getActivity().getWindow();
	    w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    // The layout flags keep the content laid out full screen while the bars are hidden, and
	    // the IMMERSIVE flag keeps them hidden while the user interacts.
	    w.getDecorView().setSystemUiVisibility(
	    		View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	    		| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	    		| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	    		| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
	    		| View.SYSTEM_UI_FLAG_FULLSCREEN 
	    		| View.SYSTEM_UI_FLAG_IMMERSIVE);
	    isImmersive = true;
		Toast toast = Toast.makeText(getContext(), R.string.theme_exit_preview, Toast.LENGTH_SHORT);
		toast.show();
	}

	private void showSystemUI()
	{
	    // Unset the IMMERSIVE flag.
	    Window w = getActivity().getWindow();
	    // Clears the window flag and resets the decor visibility, undoing both parts of
	    // hideSystemUI.
	    w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	    isImmersive = false;
	}
}
