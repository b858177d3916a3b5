/*
 * Shows the themes of one theme set or combo pack as horizontal cards. refreshInventoryData picks
 * the catalog list by the definition's item type. Each bind tells the holder three things: whether
 * to show a status label, whether the theme is the current one, and the billing connection status.
 * Clicks go to the shared handler.
 */
package com.selnenix.cartunes.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.store.StoreCatalogDefinition;
import com.selnenix.cartunes.store.StoreItem;

public class InventoryThemeAdapter extends AbstractInventoryAdapter<InventoryThemeViewHolder> 
{
	/**
	 * Constructor
	 * 
	 * @param app
	 *            application
	 * @param clickHandler
	 *            listener for clicks
	 * @param itemDefinition
	 *            theme set or combo pack whose themes are shown
	 */
	public InventoryThemeAdapter(CarTunesApp app,
			AbstractInventoryAdapter.InventoryClickHandler clickHandler, StoreCatalogDefinition.ItemDefinition itemDefinition) 
	{
		super(app, clickHandler);
		
		mItemDefinition = itemDefinition;

		// Called after mItemDefinition is set, because both the list choice and the casts depend
		// on it.
		refreshInventoryData();
	}
	
	StoreCatalogDefinition.ItemDefinition mItemDefinition = null;
	
	/** {@inheritDoc} */
	@Override
	public void onBindViewHolder(InventoryThemeViewHolder viewHolder, int position) 
	{
		StoreItem item = mItems.get(position);
		String sku = item.getSku();
		// Only theme sets show price or status labels; the themes of a combo pack show the image
		// alone.
		boolean showLabel = mItemDefinition.getItemType() == StoreCatalogDefinition.ItemType.ThemeSet;
		// The current-theme check is made by SKU against the theme manager, so the highlight moves
		// once a new theme is applied and the list is rebound.
		viewHolder.setData(position, item, mDisplayOptions, showLabel, mThemeManager.isCurrentTheme(sku), mBillingManager.getStatus());
	}
	
	/** {@inheritDoc} */
	@Override
	public InventoryThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.market_cardview_theme_horizontal, parent, false);
		return new InventoryThemeViewHolder(v, mClickHandler);
	}

	/** {@inheritDoc} */
	@Override
	public void refreshInventoryData() 
	{
		// The casts depend on the item type matching the definition's class. For any other type,
		// mItems keeps its earlier value.
		if (mItemDefinition.getItemType() == StoreCatalogDefinition.ItemType.ThemeSet)
		{
			mItems = mBillingManager.getCatalog().getThemeCatalog((StoreCatalogDefinition.ThemeSet) mItemDefinition);
		}
		else if (mItemDefinition.getItemType() == StoreCatalogDefinition.ItemType.ComboPack)
		{
			mItems = mBillingManager.getCatalog().getIncludedThemes((StoreCatalogDefinition.ComboPack) mItemDefinition);
		}
		notifyDataSetChanged();
	}
}
