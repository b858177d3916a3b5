/*
 * Shows the in-app store: a row of combo packs, a row of plugins and one row per theme set, plus a
 * loading message and a first-purchase promo. A BillingManager listener is registered in
 * onViewCreated and removed in onDestroy. It reacts to connection changes and inventory refreshes
 * by refreshing the rows, the promo and the loading message. The catalog is refreshed when
 * needsRefresh(20) reports it is due; otherwise the promo is set from the cached catalog straight
 * away.
 */
package com.selnenix.cartunes.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.store.BillingManager;
import com.selnenix.cartunes.store.IabResult;
import com.selnenix.cartunes.store.Purchase;
import com.selnenix.cartunes.store.StoreCatalogDefinition;
import com.selnenix.cartunes.view.MarketRow;

import java.util.ArrayList;
import java.util.List;

public class MarketFragment extends Fragment
{
	CarTunesApp mApplicationContext;
	
	View mMessageContainer;
	TextView mMessageContent;
	View mFirstPurchaseMessage;

	/**
	 * Rows that get refreshInventoryData on each inventory refresh, in the order packs, plugins,
	 * then theme sets.
	 */
	List<MarketRow> rows = new ArrayList<MarketRow>();

	BillingManager mBillingManager;
	
	BillingManager.BillingListener mBillingListener = new BillingManager.BillingListener() {

		@Override
        public void onPurchaseFinished(IabResult result, Purchase purchase)
        {

        }

		@Override
		public void onConnectionStatusChange(IabResult result)
		{
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MarketFragment.onConnectionStatusChange()");
			// refreshLoadingMessage then either replaces this error text with the loading string
			// or hides the message container.
			if (result.isFailure())
			{
				mMessageContent.setText(R.string.error);
				mBillingManager.showConnectionError(getActivity());
			}
			refreshLoadingMessage();
		}
		
		@Override
		public void onInventoryRefresh()
		{
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MarketFragment.onInventoryRefresh()");
			for (MarketRow row : rows)
				row.refreshInventoryData();
			updatePromoMessage();
			refreshLoadingMessage();
		}

		// After a failed inventory fetch, the loading message is updated to match the billing
		// status and the user is told the store could not be reached.
		@Override
		public void onInventoryRefreshFailed(String message, int errorCode)
		{
			refreshLoadingMessage();
			CarTunesApp.showMessage(getActivity(), R.string.title, R.string.store_connect_error);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MarketFragment.onCreate()");

		mApplicationContext = (CarTunesApp)getContext().getApplicationContext();
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.market_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MarketFragment.onViewCreated()");

		mMessageContainer = view.findViewById(R.id.message_container);
		mMessageContent = (TextView)view.findViewById(R.id.message_content);
		mFirstPurchaseMessage = view.findViewById(R.id.promo_message_container);

		// The listener is registered before any catalog refresh starts, so the refresh's callbacks
		// reach this fragment.
		mBillingManager = mApplicationContext.getBillingManager();
		mBillingManager.registerListener(mBillingListener);
		if (mBillingManager.getCatalog().needsRefresh(20))
			mBillingManager.refreshCatalog();
		else
			updatePromoMessage();

		View proUsersMessage = view.findViewById(R.id.proUsersMessage);
		// The pro-users note is shown only when the package checked here is installed.
		if (CarTunesApp.isAppInstalled(mApplicationContext, "com.selnenix.cartunes"))
			proUsersMessage.setVisibility(View.VISIBLE);
		else
			proUsersMessage.setVisibility(View.GONE);

		MarketRow packsRow = (MarketRow)view.findViewById(R.id.packsRow);
		packsRow.showComboPacks();

		MarketRow pluginsRow = (MarketRow)view.findViewById(R.id.pluginsRow);
		pluginsRow.showPlugins();
		
		rows.add(packsRow);
		rows.add(pluginsRow);

		ViewGroup container = (ViewGroup)view.findViewById(R.id.marketRowContainer);
		// Theme sets are added in enum order. The loop stops at the first hidden set, so every set
		// listed after it is left out even if it is not hidden.
		for (StoreCatalogDefinition.ThemeSet themeSet : StoreCatalogDefinition.ThemeSet.values())
		{
			if (themeSet.isHidden())
				break;
					
			MarketRow row = new MarketRow(getContext());
			container.addView(row);
			row.showThemeSet(themeSet);

			rows.add(row);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MarketFragment.onDestroy()");

		mBillingManager.unregisterListener(mBillingListener);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MarketFragment.onStart()");

		// Runs on each start, so the loading message matches the billing status even if the status
		// changed while the fragment was stopped.
		refreshLoadingMessage();
	}

	void refreshLoadingMessage()
	{
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MarketFragment.refreshLoadingMessage(status=%s)", mBillingManager.getStatus().toString());
		// While the status is Connecting, or inventory is still being fetched, the container shows
		// the loading text; once connected and idle, the container is hidden.
		if (mBillingManager.getStatus() == BillingManager.ConnectionStatus.Connecting || mBillingManager.isFetchingInventory())
		{
			mMessageContent.setText(R.string.loading);
			mMessageContainer.setVisibility(View.VISIBLE);
		}
		else
		{
			mMessageContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The promo stays visible until the catalog records at least one purchase.
	 */
	void updatePromoMessage()
	{
		// showing helpful message for first purchase
		if (mBillingManager.getCatalog().hasAnyPurchase())
			mFirstPurchaseMessage.setVisibility(View.GONE);
		else
			mFirstPurchaseMessage.setVisibility(View.VISIBLE);
	}
}
