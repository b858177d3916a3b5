/*
 * Shows store catalog items of a single item type as cards. The list comes from the billing
 * manager's catalog, loaded once in the constructor and again on every refreshInventoryData call.
 * Each card is an InventoryItemViewHolder wired to the shared click handler.
 */
package com.selnenix.cartunes.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.store.StoreCatalogDefinition;
import com.selnenix.cartunes.store.StoreItem;

public class InventoryItemAdapter extends	AbstractInventoryAdapter<InventoryItemViewHolder> 
{
	/**
	 * Constructor
	 * 
	 * @param app
	 *            application
	 * @param clickHandler
	 *            listener for clicks
	 * @param itemType
	 *            type of the catalog items to show
	 */
	public InventoryItemAdapter(CarTunesApp app,
			AbstractInventoryAdapter.InventoryClickHandler clickHandler, StoreCatalogDefinition.ItemType itemType) 
	{
		super(app, clickHandler);
		
		mItemType = itemType;

		// Runs after mItemType is assigned, because the catalog lookup is filtered by it.
		refreshInventoryData();
	}
	
	StoreCatalogDefinition.ItemType mItemType = null;
	
	/** {@inheritDoc} */
	@Override
	public void onBindViewHolder(InventoryItemViewHolder viewHolder, int position) {
		StoreItem item = mItems.get(position);
		// Passes the adapter position along with the item, so the holder can report both back
		// through the click handler.
		viewHolder.setData(mContext.getResources(), position, item, mDisplayOptions);
	}

	/** {@inheritDoc} */
	@Override
	public InventoryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.market_cardview_item, parent, false);
		return new InventoryItemViewHolder(v, mClickHandler);
	}
	
	/** {@inheritDoc} */
	@Override
	public void refreshInventoryData() {
		// Replaces the whole list and redraws every row instead of sending per-item change
		// notices.
		mItems = mBillingManager.getCatalog().getItemCatalog(mItemType);
		notifyDataSetChanged();
	}
}
